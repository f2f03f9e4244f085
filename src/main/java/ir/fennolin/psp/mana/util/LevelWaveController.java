/*
 * Keeps a WaveLoadingView in step with the stored user score and level. It fills the wave by score
 * relative to the level maximum and counts the number up when the score rises. setupWaveView must
 * run first: on the first call it binds the view and click handler, and on later calls it picks
 * either a direct redraw or refreshScore. The static animating and animationFinished flags are
 * shared by every instance, so an animation that finished under one activity makes the next
 * refresh elsewhere redraw directly.
 */
package ir.fennolin.psp.mana.util;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.activity.MainActivity;
import ir.fennolin.psp.mana.component.WaveLoadingView;
import ir.fennolin.psp.mana.data.dto.UserStateDto;

public class LevelWaveController {

    private Activity activity;
    private WaveLoadingView waveView;
    /**
     * Set when a count-up ends or through setAnimationBlocked. refreshScore clears it after one
     * direct redraw.
     */
    private static boolean animationFinished = false;
    private static boolean animating = false;

    public LevelWaveController(Activity activity) {
        this.activity = activity;
    }

    public void setupWaveView() {
        if (waveView == null) {
            waveView = (WaveLoadingView) activity.findViewById(R.id.waveLoadingView);
            waveView.setCenterTitleTypeFace(Typeface.createFromAsset(activity.getAssets(), "fonts/IRANSansMobile(FaNum).ttf"));

            waveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FontUtils.hideKeyboard(v, activity);
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).goToCampaignPage();
                    } else {
                        Intent intent = new Intent(activity, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setAction("openLevelList");
                        activity.startActivity(intent);
                    }
                }
            });

            updateWaveView();
        } else if (animating || animationFinished) {
            updateWaveView();
        } else {
            refreshScore();
        }
    }

    public void refreshScore() {
        UserStateDto userState = UserStateStore.getUserState(activity);
        if (userState != null) {
            int currentScore = userState.getCurrentScore();
            // The previous score is read back from the displayed title, which must be numeric. An
            // empty title counts as 0.
            int oldScore = !TextUtils.isEmpty(waveView.getCenterTitle()) ? Integer.valueOf(waveView.getCenterTitle()) : 0;
            // A rising score animates, for example from title 40 to score 95 over 800 ms. An equal
            // score changes nothing, and a lower score or a set flag redraws directly and clears
            // the flag.
            if (currentScore >= oldScore && !animationFinished) {
                if (currentScore != oldScore) {
                    animateScore(oldScore, currentScore, getAnimationDuration(oldScore, currentScore));
                }
            } else {
                updateWaveView();
                animationFinished = false;
            }
        }
    }

    public static void setAnimationBlocked(boolean pending) {
        // pending true clears animationFinished so the next rise animates. false sets it, so the
        // next refreshScore redraws without animating.
        animationFinished = !pending;
    }

    private void updateWaveView() {
        UserStateDto userState = UserStateStore.getUserState(activity);
        if (userState == null)
            return;
        Integer currentScore = userState.getCurrentScore();
        // Progress is the score as a percent of 1.2 times the level maximum, truncated. Score 600
        // of max 1000 gives 60000 / 1200 = 50, and reaching the maximum gives 83.
        int progressValue = (int) ((currentScore * 100) / (userState.getLevelMaxScore() * 1.2));
        waveView.setWaveColor(getProgressColor(progressValue));
        waveView.setBorderColor(getProgressColor(progressValue));
        waveView.setProgressValue(progressValue);
        waveView.setCenterTitle(currentScore.toString());
        // Up to four digits use size 9, five digits use 8, and longer scores use 7.
        if (currentScore.toString().length() < 5) {
            waveView.setCenterTitleSize(9f);
        } else if (currentScore.toString().length() < 6) {
            waveView.setCenterTitleSize(8f);
        } else {
            waveView.setCenterTitleSize(7f);
        }
        TextView textView = (TextView) activity.findViewById(R.id.levelTextView);
        textView.setText(userState.getCurrentLevelName());
    }

    /**
     * Picks a longer animation duration for a larger score change.
     */
    private int getAnimationDuration(int from, int to) {
        int duration;
        // A 55-point change, such as from 40 to 95, falls in the under-100 band and gets 800 ms.
        int diff = Math.abs(to - from);
        if (diff < 10)
            duration = 300;
        else if (diff < 100)
            duration = 800;
        else if (diff < 1000)
            duration = 1500;
        else
            duration = 2500;
        return duration;
    }

    private void animateScore(int from, int to, int duration) {
        ValueAnimator animation = ValueAnimator.ofInt(from, to);
        animation.setInterpolator(new AccelerateInterpolator(1.0f));
        animation.setDuration(duration);//in milliseconds
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                // Only the title text follows the animator. The wave itself is updated once by
                // updateWaveView after start.
                waveView.setCenterTitle(animation.getAnimatedValue().toString());
            }
        });

        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                // Marks the count-up as done, so the next setupWaveView redraws directly instead
                // of animating again.
                animationFinished = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        animation.start();

        // The duration is passed to the view before updateWaveView sets the new progress value.
        waveView.setAnimationTime(duration);
        updateWaveView();
    }

    private int getProgressColor(int progressValue) {
        int[] colors = activity.getResources().getIntArray(R.array.progressColor);
        // Values 1 to 99 pick colors[value / 10], so 57 uses colors[5]. 0 and 100 or more use
        // colors[10], so the array needs at least 11 entries.
        return progressValue < 100 && progressValue > 0 ? colors[progressValue / 10] : colors[10];
    }
}
