/*
 * A frame layout that switches between three states from its inflated layout: an animated loading
 * area, an error area that restarts loading when clicked, and a no-content view inflated on
 * demand. While loading, two circles slide out to opposite sides and back, repeating forever. Each
 * repeat swaps one moving circle's image with the still circle's image, alternating between the
 * two moving circles. stopLoading and detaching from the window cancel the animation and drop the
 * reload listener, while setNetLoadError only pauses or cancels it. noContentView stays null until
 * showNoContentView runs with isVisible true, so its styling setters need that call first.
 */
package com.priritro.mobile.language.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priritro.mobile.language.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面加载中的动画视图
 *
 */

@SuppressLint("WrongConstant")
public class PageLoadingView extends FrameLayout {

    /**
     * Peak horizontal offset, in pixels, of each moving circle. Each circle goes out this far and
     * back within one 900 ms cycle.
     */
    private static final int MAX_RADIUS = 150;
    /**
     * Drawable ids paired by index with views. swapImages swaps entries here together with the
     * images, so each entry always matches what its view shows.
     */
    private int[] src = new int[]{R.drawable.ic_app_equipment,
            R.drawable.ic_clone_equipment,
            R.drawable.ic_file_equipment};

    private List<ImageView> views = new ArrayList<ImageView>();

    /**
     * Holds the set built by the latest startLoading call. release cancels it and sets it back to
     * null.
     */
    private AnimatorSet animatorSet;

    private FrameLayout pageLoadingLayout;
    /**
     * 加载错误的布局
     */
    private LinearLayout ll_load_error;
    /**
     * 无内容的View
     */
    private View noContentView;
    private OnReLoadClickListener onReLoadClickListener;

    /**
     * 加载错误监听
     */
    public interface OnReLoadClickListener {
        void click();
    }

    /**
     * 加载错误监听
     */
    public void setOnReLoadClickListener(OnReLoadClickListener onReLoadClickListener) {
        this.onReLoadClickListener = onReLoadClickListener;
    }

    /**
     * 设置无内容的背景
     */
    public void setNoContentViewBackground(int color) {
        // Needs showNoContentView(true, ...) to have run first, since until then noContentView is
        // null.
        noContentView.setBackgroundColor(color);
    }

    /**
     * 设置无内容的文字颜色
     */
    public void setContentTextColor(int color) {
        // Has the same precondition as setNoContentViewBackground, because the text view lives
        // inside the inflated stub.
        TextView textView = noContentView.findViewById(R.id.no_text_view);
        textView.setTextColor(color);
    }

    /**
     * 显示无内容的View
     */
    public void showNoContentView(boolean isVisible, int iconId, String content) {
        // The first visible call inflates the stub once and applies the icon and text. Later calls
        // only toggle visibility, so any new iconId or content passed then is ignored. A hidden
        // call made before inflation does nothing.
        if (noContentView == null) {
            if (isVisible) {
                ViewStub viewStub = findViewById(R.id.view_stub);
                noContentView = viewStub.inflate();
                // An iconId of -1 keeps the layout's default icon, and null or empty content keeps
                // the default text.
                if (iconId != -1) {
                    ImageView iv_no = (ImageView) noContentView.findViewById(R.id.no_icon_view);
                    iv_no.setImageResource(iconId);
                }
                if (!TextUtils.isEmpty(content)) {
                    TextView tv_no_text = (TextView) noContentView.findViewById(R.id.no_text_view);
                    tv_no_text.setText(content);
                }

                // Hides the loading and error areas so only the no-content view shows. The
                // animation keeps running unless it is stopped separately.
                pageLoadingLayout.setVisibility(GONE);
                ll_load_error.setVisibility(GONE);
                noContentView.setVisibility(VISIBLE);
            }
        } else {
            if (isVisible) {
                pageLoadingLayout.setVisibility(GONE);
                ll_load_error.setVisibility(GONE);
                noContentView.setVisibility(VISIBLE);
            } else {
                noContentView.setVisibility(GONE);
            }

        }

    }

    public PageLoadingView(Context context) {
        super(context);
        init();
    }

    public PageLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PageLoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Selects which moving slot, 0 or 1, swaps with the still slot on the next repeat. It is not
     * reset between startLoading calls.
     */
    private int startIndex = 0;

    private void init() {

        // Attaches the inflated layout as children of this view, so the findViewById calls below
        // search inside it.
        LayoutInflater.from(getContext()).inflate(R.layout.page_loading_layout, this, true);
        pageLoadingLayout = (FrameLayout) findViewById(R.id.page_loading_lay);
        ll_load_error = (LinearLayout) findViewById(R.id.load_error);
        // 加载错误的View
        ll_load_error.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener, a click neither calls back nor restarts loading.
                if (onReLoadClickListener != null) {
                    onReLoadClickListener.click();
                    startLoading();
                }

            }

        });
        assignViews();
    }

    private void assignViews() {
        ImageView iv1 = (ImageView) findViewById(R.id.circle1);
        ImageView iv2 = (ImageView) findViewById(R.id.circle2);
        ImageView iv3 = (ImageView) findViewById(R.id.circle3);

        // Order matters: slots 0 and 1 are the moving circles (circle2, circle3), slot 2 is the
        // still circle1, matching the indices used by startLoading and swapImages.
        views.add(iv2);
        views.add(iv3);
        views.add(iv1);

    }

    /**
     * Also drops the reload listener, so after stopLoading or detach, a click on the error layout
     * does nothing until a new listener is set; the layout's own click handler stays for it.
     */
    private void release() {
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }
        if (onReLoadClickListener != null) {
            onReLoadClickListener = null;
        }

    }

    public void startLoading() {

        // Slot 0 travels 0 to -150 to 0 px in each 900 ms cycle, while slot 1 mirrors it out to
        // +150. Both repeat forever.
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(views.get(0), "translationX", new float[]{0.0F, -MAX_RADIUS, 0.0F});
        animator1.setRepeatCount(ValueAnimator.INFINITE);
        animator1.setDuration(900);

        ObjectAnimator animator2 = ObjectAnimator.ofFloat(views.get(1), "translationX", new float[]{0.0F, MAX_RADIUS, 0.0F});
        animator2.setRepeatCount(ValueAnimator.INFINITE);
        animator2.setDuration(900);

        animatorSet = new AnimatorSet();
        // Both animators play together under a linear interpolator, so each leg moves at constant
        // speed.
        animatorSet.play(animator2).with(animator1);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.start();
        animator1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                // Repeats alternate between the two moving slots. With src at [app, clone, file],
                // the first repeat gives slot 0 the file image and slot 2 the app image, leaving
                // src as [file, clone, app]. The next repeat swaps slots 1 and 2.
                if (startIndex == 0) {
                    swapImages(0, 2);
                    startIndex = 1;
                } else {
                    swapImages(1, 2);
                    startIndex = 0;
                }
            }

            @Override
            public void onAnimationStart(Animator animator) {

            }
        });
        // Showing the loading area hides the error area; the no-content view is left as it is.
        if (ll_load_error.getVisibility() == View.VISIBLE) {
            ll_load_error.setVisibility(GONE);
        }
        if (pageLoadingLayout.getVisibility() == View.GONE) {
            pageLoadingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 交换两个位置的图片及其对应的资源
     */
    private void swapImages(int index1, int index2) {
        // Images are set from the entries before the swap, and the array is swapped afterwards, so
        // src keeps describing what each view shows.
        views.get(index1).setImageResource(src[index2]);
        views.get(index2).setImageResource(src[index1]);

        int temp = src[index2];
        src[index2] = src[index1];
        src[index1] = temp;
    }

    public void stopLoading() {
        release();
    }

    /**
     * 网络加载失败
     */
    public void setNetLoadError() {
        // AnimatorSet.pause needs API 19, so older versions cancel the set instead. A later
        // startLoading builds a fresh set in both cases.
        if (animatorSet != null && animatorSet.isRunning()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                animatorSet.pause();
            } else {
                animatorSet.cancel();
            }
        }
        pageLoadingLayout.setVisibility(GONE);
        ll_load_error.setVisibility(VISIBLE);
        if (noContentView != null) {
            noContentView.setVisibility(GONE);
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the endless animation and drops the listener once the view leaves the window.
        release();
    }

    /**
     * 设置PageLoadingView的背景
     */
    public void setContentBackground(int color) {
        // Colours the child whose id is content inside the inflated layout, not this frame itself.
        View content = findViewById(R.id.content);
        content.setBackgroundColor(color);
    }
}
