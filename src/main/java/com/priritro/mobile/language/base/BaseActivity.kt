package com.priritro.mobile.language.base

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.LogUtils
import com.priritro.mobile.language.R
import com.priritro.mobile.language.utils.DataCleanManager
import com.priritro.mobile.language.utils.ToastUtil
import com.priritro.mobile.language.view.PageLoadingView
import com.priritro.mobile.parallaxback.SwipeBackHelper

/**
 * Base for the app's screens: owns the swipe-to-close helper and a single page-loading overlay,
 * and releases both in onDestroy.
 */
abstract class BaseActivity : AppCompatActivity() {

    /** loading框 */
    private var loadingView: PageLoadingView? = null
    /** 控制滑动关闭 */
    private var swipeBackHelper: SwipeBackHelper? = null

    /**
     * Falls back to the swipe-back helper when the activity's own hierarchy has no view with this
     * id; the result may still be null despite the non-null T.
     */
    override fun <T : View?> findViewById(id: Int): T {
        var view = super.findViewById<T>(id)
        if (view == null) {
            view = swipeBackHelper?.findViewById(id) as T?
        }
        return view as T
    }

    override fun onBackPressed() {
        // Back closes the activity through the swipe-back helper only when
        // supportFragmentManager.popBackStackImmediate() returns false.
        if (!supportFragmentManager.popBackStackImmediate()) {
            closeSwipeBack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before onPostCreate, which relies on this helper already existing.
        swipeBackHelper = SwipeBackHelper(this)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        swipeBackHelper?.onPostCreate()
    }

    fun closeSwipeBack() {
        swipeBackHelper?.closeActivity()
    }


    fun setSwipeEnabled(enable: Boolean) {
        swipeBackHelper?.setSwipeBackEnabled(enable)
    }

    override fun onDestroy() {
        super.onDestroy()
        swipeBackHelper?.onActivityDestroy()
        // 其他需要释放的资源
        removeLoadPageView()
        // Runs after removeLoadPageView so the overlay is detached before
        // DataCleanManager.fixLeak(this) is called.
        DataCleanManager.fixLeak(this)
    }

    open fun onReloadClick() {}

    /**
     * 0, 404 and 500 each show their own toast; any other code only switches the overlay to its
     * error state.
     */
    fun onLoadError(error: Int) {
        loadingView?.setNetLoadError()
        when (error) {
            0 -> ToastUtil.showShort("网络连接不可用")
            404 -> ToastUtil.showShort("请求失败")
            500 -> ToastUtil.showShort("请求超时，请重新请求！")
        }
    }

    fun showNoContent(
        showNoContent: Boolean,
        pageType: Int,
        content: String
    ) {
        loadingView?.showNoContentView(showNoContent, pageType, content)
    }

    /**
     * 显示请求页面加载
     */
    fun startLoadPageView(whiteBackground: Boolean? = false) {
        try {
            // A new overlay replaces the reference to any earlier one without removing it, so call
            // removeLoadPageView first if one may be showing.
            loadingView = PageLoadingView(this)
            if (whiteBackground ?: false) {
                loadingView?.setContentBackground(resources.getColor(R.color.background))
            }
            loadingView?.startLoading()
            (findViewById<FrameLayout?>(R.id.root_view)
                ?: findViewById<FrameLayout?>(android.R.id.content))?.addView(
                loadingView
            )
            // A reload tap is forwarded to onReloadClick, which subclasses override.
            loadingView?.setOnReLoadClickListener(PageLoadingView.OnReLoadClickListener { onReloadClick() })
        } catch (e: Exception) {
            LogUtils.e(e.toString())
        }
    }

    @SuppressLint("WrongConstant")
    fun removeLoadPageView() {
        // Safe to call twice: after the first call loadingView is null and nothing happens.
        if (loadingView != null) {
            (findViewById<FrameLayout?>(R.id.root_view)
                ?: findViewById<FrameLayout?>(android.R.id.content))?.removeView(
                loadingView
            )
            loadingView?.stopLoading()
            loadingView?.visibility = View.GONE
            loadingView = null
        }
    }
}
