// Stand-in for the pull-to-refresh library com.lcodecore.tkrefreshlayout, which is not served by
// any registry: only the members this app calls.
package com.lcodecore.tkrefreshlayout.header.progresslayout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lcodecore.tkrefreshlayout.IHeaderView;
import com.lcodecore.tkrefreshlayout.OnAnimEndListener;

/** A refresh header made of a round spinner that grows in as the user pulls. */
public class ProgressLayout extends FrameLayout implements IHeaderView {
    private final ProgressBar spinner;

    public ProgressLayout(Context context) {
        this(context, null);
    }

    public ProgressLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        addView(spinner, new LayoutParams(size, size, Gravity.CENTER));
        reset();
    }

    /** Colors of the spinner; the first one tints it. */
    public void setColorSchemeColors(int... colors) {
        // Only colors[0] tints the spinner, and nothing changes below API 21, while the library's
        // spinner cycles through every color given.
        if (colors != null && colors.length > 0 && Build.VERSION.SDK_INT >= 21) {
            spinner.setIndeterminateTintList(ColorStateList.valueOf(colors[0]));
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onPullingDown(float fraction, float maxHeadHeight, float headHeight) {
        show(Math.min(1f, Math.max(0f, fraction)));
    }

    @Override
    public void onPullReleasing(float fraction, float maxHeadHeight, float headHeight) {
        show(Math.min(1f, Math.max(0f, fraction)));
    }

    @Override
    public void startAnim(float maxHeadHeight, float headHeight) {
        show(1f);
    }

    @Override
    public void onFinish(OnAnimEndListener animEndListener) {
        reset();
        if (animEndListener != null) {
            animEndListener.onAnimEnd();
        }
    }

    @Override
    public void reset() {
        spinner.setVisibility(View.INVISIBLE);
        show(0f);
    }

    private void show(float amount) {
        if (amount > 0f) {
            spinner.setVisibility(View.VISIBLE);
        }
        spinner.setAlpha(amount);
        spinner.setScaleX(amount);
        spinner.setScaleY(amount);
    }
}
