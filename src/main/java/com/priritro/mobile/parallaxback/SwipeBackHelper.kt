/*
 * Lets the user close an activity by dragging from the left edge. onPostCreate moves the decor
 * view's first child into a SwipeBackLayout. That layout takes over a drag that starts near the
 * left edge and moves mostly rightward, and moves the content with the finger. On release it
 * either animates the content off the right side and finishes the activity, or slides the content
 * back. swipeBackEnabled is read on each touch event, so turning it off takes effect at once.
 * onActivityDestroy drops the references to the activity and the layout.
 */
package com.priritro.mobile.parallaxback

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * 滑动关闭：开启时，从屏幕左边缘向右拖动会把整个页面滑走并关闭Activity。
 * onPostCreate 时把 DecorView 的内容放进一个可拖动的布局中。
 */
class SwipeBackHelper(private var activity: Activity?) {

    private var swipeBackLayout: SwipeBackLayout? = null
    private var swipeBackEnabled = true

    /** 把 DecorView 的内容包进滑动布局，需在 setContentView 之后调用 */
    fun onPostCreate() {
        val act = activity ?: return
        // Wraps only once, so repeated calls don't nest the content in a second layout.
        if (swipeBackLayout != null) return
        val decor = act.window.decorView as ViewGroup
        if (decor.childCount == 0) return
        val decorChild = decor.getChildAt(0)
        // The child must leave the decor before the layout can take it, since a view has only one
        // parent.
        decor.removeView(decorChild)
        val layout = SwipeBackLayout(act)
        layout.addView(decorChild)
        decor.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        swipeBackLayout = layout
    }

    /**
     * Searches inside the wrapped content; null before onPostCreate has wrapped it.
     */
    fun <T : View?> findViewById(id: Int): T? = swipeBackLayout?.findViewById<T>(id)

    fun setSwipeBackEnabled(enable: Boolean) {
        swipeBackEnabled = enable
    }

    /** 关闭当前页面 */
    fun closeActivity() {
        activity?.finish()
    }

    fun onActivityDestroy() {
        // With the activity cleared, later finish calls do nothing, including one from a close
        // animation still running.
        swipeBackLayout = null
        activity = null
    }

    /** 拦截左边缘开始的横向拖动，拖动时平移内容，松手后关闭或复位 */
    private inner class SwipeBackLayout(context: Context) : FrameLayout(context) {
        private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        /**
         * Four times the platform's minimum fling speed, compared against
         * computeCurrentVelocity(1000), which gives pixels per second.
         */
        private val minFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity * 4
        // 左边缘的触发宽度 20dp
        private val edgeSize = (20 * resources.displayMetrics.density).toInt()
        private var downX = 0f
        private var downY = 0f
        private var edgeTouched = false
        private var dragging = false
        private var velocityTracker: VelocityTracker? = null

        /**
         * The wrapped decor child, or null if the layout has no children.
         */
        private val content: View?
            get() = if (childCount > 0) getChildAt(0) else null

        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            if (!swipeBackEnabled) return false
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.x
                    downY = ev.y
                    // Only a down within edgeSize can start a drag, e.g. at density 3 the edge is
                    // 60 px, so a down at x = 61 never swipes back.
                    edgeTouched = ev.x <= edgeSize
                    dragging = false
                    trackVelocity(ev, true)
                }
                MotionEvent.ACTION_MOVE -> {
                    trackVelocity(ev, false)
                    val dx = ev.x - downX
                    val dy = ev.y - downY
                    // The move must be rightward and more horizontal than vertical: with touchSlop
                    // 24, dx 30 and dy 10 start a drag, while dx 30 and dy 40 do not.
                    if (edgeTouched && dx > touchSlop && dx > Math.abs(dy)) {
                        dragging = true
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    edgeTouched = false
                    dragging = false
                }
            }
            // Returning true takes the gesture from the children, which receive a cancel, and
            // later events of the gesture go to onTouchEvent.
            return dragging
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(ev: MotionEvent): Boolean {
            // Also reached when no child took the down event, which is why the drag test is
            // repeated below.
            if (!swipeBackEnabled || !edgeTouched) return false
            trackVelocity(ev, ev.actionMasked == MotionEvent.ACTION_DOWN)
            when (ev.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    val dx = ev.x - downX
                    if (!dragging && dx > touchSlop && dx > Math.abs(ev.y - downY)) {
                        dragging = true
                    }
                    // Clamped at 0, so dragging back past the start never moves the content left.
                    if (dragging) content?.translationX = Math.max(0f, dx)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (dragging) {
                        velocityTracker?.computeCurrentVelocity(1000)
                        val velocity = velocityTracker?.xVelocity ?: 0f
                        val offset = content?.translationX ?: 0f
                        // A cancel slides back; an up closes when the content has moved past a
                        // third of the width or the fling is fast enough, e.g. on a 1080 px wide
                        // layout an offset of 361 px closes.
                        val close = ev.actionMasked == MotionEvent.ACTION_UP &&
                                (offset > width / 3f || velocity > minFlingVelocity)
                        settle(close)
                    }
                    edgeTouched = false
                    dragging = false
                    // The next gesture gets a fresh tracker from trackVelocity once this one is
                    // recycled.
                    velocityTracker?.recycle()
                    velocityTracker = null
                }
            }
            return true
        }

        private fun trackVelocity(ev: MotionEvent, reset: Boolean) {
            if (reset) velocityTracker?.clear()
            if (velocityTracker == null) velocityTracker = VelocityTracker.obtain()
            velocityTracker?.addMovement(ev)
        }

        /** 超过三分之一宽度或快速滑动则滑出并关闭，否则回到原位 */
        private fun settle(close: Boolean) {
            val view = content ?: return
            val animator = view.animate().translationX(if (close) width.toFloat() else 0f).setDuration(200)
            if (close) {
                animator.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        activity?.let {
                            it.finish()
                            // Turns off the exit transition, since the content has already slid
                            // off screen.
                            it.overridePendingTransition(0, 0)
                        }
                    }
                })
            } else {
                // The view's animator keeps its listener between runs, so a close listener from an
                // earlier settle is removed here.
                animator.setListener(null)
            }
            animator.start()
        }
    }
}
