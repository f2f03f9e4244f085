// Stand-in for the android-spinnerwheel library's WheelVerticalView (no registry serves the library):
// an AbstractWheel whose items run top to bottom, the current one in the middle.
package antistatic.spinnerwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class WheelVerticalView extends AbstractWheel {
    public WheelVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Items keep their own height; a wheel of wrap_content height shows three.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int width = 0;
        for (int i = 0; i < getChildCount(); i++)
            width = Math.max(width, getChildAt(i).getMeasuredWidth());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(itemHeight() * 3, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childLeft = (right - left - child.getMeasuredWidth()) / 2;
            child.layout(childLeft, 0, childLeft + child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    /**
     * Item slot k is drawn (k - position) item heights below the middle and shows item k round the
     * wheel, so the items repeat endlessly.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        int itemHeight = itemHeight();
        if (itemHeight == 0)
            return;
        double middle = getHeight() / 2.0;
        long first = (long) Math.floor(position - middle / itemHeight) - 1;
        long last = (long) Math.ceil(position + middle / itemHeight) + 1;
        for (long slot = first; slot <= last; slot++) {
            View child = getChildAt((int) Math.floorMod(slot, (long) getChildCount()));
            canvas.save();
            canvas.translate(child.getLeft(), (float) (middle + (slot - position - 0.5) * itemHeight));
            child.draw(canvas);
            canvas.restore();
        }
    }

    private int itemHeight() {
        int height = 0;
        for (int i = 0; i < getChildCount(); i++)
            height = Math.max(height, getChildAt(i).getMeasuredHeight());
        return height;
    }
}
