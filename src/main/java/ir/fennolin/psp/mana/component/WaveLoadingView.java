/*
 * An endless linear ValueAnimator from 0 to 1 sets waveShift on each update and invalidates the
 * view. onDraw then rebuilds a circle path and a sine-wave path, draws the wave fill clipped to
 * the circle, and adds the border and the centred title. The animator starts when the view is
 * attached to a window and is cancelled when it is detached. Setters for colours, title and
 * progress each invalidate so the next frame reflects them.
 */
package ir.fennolin.psp.mana.component;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A circle filled with a moving wave up to the progress value (0-100), with a title at its centre.
 */
public class WaveLoadingView extends View {

    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path wavePath = new Path();
    private final Path circlePath = new Path();
    /**
     * The animated value is the wave's phase as a fraction of one wavelength.
     */
    private final ValueAnimator waveAnimator = ValueAnimator.ofFloat(0f, 1f);
    private String centerTitle;
    private int progressValue;
    private float waveShift;

    public WaveLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        borderPaint.setColor(Color.WHITE);
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        // Going through the setter converts the 9 from sp to pixels, the same as later calls do.
        setCenterTitleSize(9f);
        // One wavelength passes per animation time.
        waveAnimator.setDuration(1000);
        waveAnimator.setRepeatCount(ValueAnimator.INFINITE);
        waveAnimator.setInterpolator(new LinearInterpolator());
        waveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // getAnimatedValue returns a boxed Float, so the cast unboxes it.
                waveShift = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    public String getCenterTitle() {
        return centerTitle;
    }

    public void setCenterTitle(String centerTitle) {
        this.centerTitle = centerTitle;
        invalidate();
    }

    /**
     * size is in sp.
     */
    public void setCenterTitleSize(float size) {
        titlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
        invalidate();
    }

    public void setCenterTitleTypeFace(Typeface typeface) {
        titlePaint.setTypeface(typeface);
        invalidate();
    }

    public void setWaveColor(int color) {
        wavePaint.setColor(color);
        invalidate();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    public void setProgressValue(int progressValue) {
        // Values outside 0 to 100 are clamped: 150 becomes 100 and -5 becomes 0.
        this.progressValue = Math.max(0, Math.min(progressValue, 100));
        invalidate();
    }

    public void setAnimationTime(int milliseconds) {
        // A longer duration slows the wave; for example 2000 ms moves one wavelength every two
        // seconds.
        waveAnimator.setDuration(milliseconds);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Running only while attached keeps a view that is off screen from animating.
        waveAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        waveAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float stroke = borderPaint.getStrokeWidth();
        // Insetting by half the stroke keeps the whole border inside the view; for example a 200
        // by 150 view with a 4 px stroke gives radius 75 - 2 = 73.
        float radius = Math.min(width, height) / 2f - stroke / 2f;
        circlePath.reset();
        circlePath.addCircle(width / 2f, height / 2f, radius, Path.Direction.CW);

        // The wave's mean level rises from the bottom (0) to the top (100).
        float level = height - height * progressValue / 100f;
        // For example, a 150 px tall view gives a 7.5 px amplitude.
        float amplitude = height / 20f;
        wavePath.reset();
        // The path starts at the bottom-left, traces the wave one pixel at a time, then closes
        // along the bottom, so the region below the wave is filled.
        wavePath.moveTo(0, height);
        for (float x = 0; x <= width; x++) {
            // x / width covers one full sine period across the view, and adding waveShift moves
            // its phase; for example progress 50 with height 150 puts the mean level at 75, with
            // the wave swinging between 67.5 and 82.5.
            wavePath.lineTo(x, level + amplitude * (float) Math.sin(2 * Math.PI * (x / width + waveShift)));
        }
        wavePath.lineTo(width, height);
        wavePath.close();

        canvas.save();
        // save and restore confine the clip to the wave fill, so the border and title are drawn
        // without it.
        canvas.clipPath(circlePath);
        canvas.drawPath(wavePath, wavePaint);
        canvas.restore();
        canvas.drawPath(circlePath, borderPaint);
        if (centerTitle != null) {
            // Ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // down by enough to centre the text vertically.
            canvas.drawText(centerTitle, width / 2f, height / 2f - (titlePaint.descent() + titlePaint.ascent()) / 2f, titlePaint);
        }
    }
}
