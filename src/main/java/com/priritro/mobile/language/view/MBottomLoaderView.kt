/*
 * A footer for a pull-to-load list that inflates one child layout and switches an arrow, a text
 * label and a loading image as the library reports drag state. While pulling, the label and the
 * arrow's rotation follow the drag fraction. startAnim hides the arrow, shows the loading image
 * and starts its animation. onFinish only stops that animation, while reset also brings back the
 * arrow and the pull text. The three strings are read at each callback, so the setters take effect
 * from the next one.
 */
package com.priritro.mobile.language.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.lcodecore.tkrefreshlayout.IBottomView
import com.priritro.mobile.language.R

class MBottomLoaderView : FrameLayout, IBottomView {

    private var refreshArrow: ImageView? = null//箭头
    private var refreshTextView: TextView? = null//文字
    private var loadingView: ImageView? = null//加载

    private var pullDownStr = "上拉加载..."
    private var releaseRefreshStr = "释放加载..."
    private var refreshingStr = "正在加载..."

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Both shorter constructors delegate here, so init runs once per instance and fills the three
     * view fields the later non-null asserts depend on.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        val view = View.inflate(getContext(), R.layout.m_layout_recyer_load, null)
        refreshArrow = view.findViewById(R.id.iv_refresh_arrow)
        refreshTextView = view.findViewById(R.id.m_item_tv_title)
        loadingView = view.findViewById(R.id.iv_refresh_loading)
        this.addView(view)
    }

    fun clearLoadingAnimation() {
        loadingView?.clearAnimation()
    }

    override fun getView(): View {
        return this
    }

    override fun onFinish() {
        clearLoadingAnimation()
    }

    override fun onPullingUp(fraction: Float, maxHeadHeight: Float, headHeight: Float) {
        // fraction is the pulled height over the footer's height: past 1 the label switches to the
        // release text; at exactly 1 neither branch runs and the current label stays.
        if (fraction < 1f) {
            refreshTextView!!.text = pullDownStr
        }
        if (fraction > 1f) {
            refreshTextView!!.text = releaseRefreshStr
        }
        // The fraction is scaled by headHeight over maxHeadHeight and negated. For example,
        // fraction 0.5 with headHeight 100 and maxHeadHeight 200 gives 0.5 × 100 / 200 × -180 =
        // -45 degrees.
        refreshArrow!!.rotation = fraction * headHeight / maxHeadHeight * -180
    }

    @SuppressLint("WrongConstant")
    override fun onPullReleasing(fraction: Float, maxHeadHeight: Float, headHeight: Float) {
        // Any fraction above -1 puts the pull text back. The arrow and loading visibility are
        // swapped back only if startAnim had hidden the arrow.
        if (fraction > -1f) {
            refreshTextView!!.text = pullDownStr
            refreshArrow!!.rotation = fraction * headHeight / maxHeadHeight * -180
            if (refreshArrow!!.visibility == View.GONE) {
                refreshArrow!!.visibility = View.VISIBLE
                loadingView!!.visibility = View.GONE
            }
        }
    }

    @SuppressLint("WrongConstant")
    override fun reset() {
        // Undoes each change startAnim made and stops the animation, so the footer can be reused
        // for the next load.
        refreshArrow!!.visibility = View.VISIBLE
        loadingView!!.visibility = View.GONE
        refreshTextView!!.text = pullDownStr
        clearLoadingAnimation()
    }

    fun setArrowResource(resId: Int) {
        refreshArrow!!.setImageResource(resId)
    }

    fun setPullDownStr(pullDownStr: String) {
        this.pullDownStr = pullDownStr
    }

    fun setRefreshingStr(refreshingStr: String) {
        this.refreshingStr = refreshingStr
    }

    fun setReleaseRefreshStr(releaseRefreshStr: String) {
        this.releaseRefreshStr = releaseRefreshStr
    }

    fun setTextColor(color: Int) {
        refreshTextView!!.setTextColor(color)
    }

    fun showLoadingAnimation() {
        // The animation is loaded fresh on each call, and the duration and interpolator set here
        // override those in the resource.
        val loadingAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.m_anim_loading)
        loadingAnimation.duration = 800
        loadingAnimation.interpolator = LinearInterpolator()
        loadingView?.startAnimation(loadingAnimation)
    }

    @SuppressLint("WrongConstant")
    override fun startAnim(maxHeadHeight: Float, headHeight: Float) {
        refreshTextView!!.text = refreshingStr
        refreshArrow!!.visibility = View.GONE
        loadingView!!.visibility = View.VISIBLE
        showLoadingAnimation()
    }
}
