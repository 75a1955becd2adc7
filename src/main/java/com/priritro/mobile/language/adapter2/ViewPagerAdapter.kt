/*
 * Feeds a fixed list of page views to a ViewPager and makes it loop endlessly once there are more
 * than two views.
 */
package com.priritro.mobile.language.adapter2

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * 描述：轮播适配器
 */
class ViewPagerAdapter(
    private val views: ArrayList<View>
) : PagerAdapter() {
    /**
     * 作用：获得页卡数
     */
    override fun getCount(): Int {
        // With two or fewer views the real size is used, so no looping.
        return if (views.size > 2) Int.MAX_VALUE else views.size
    }

    /**
     * 作用：判断是否由对象生成界面
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    /**
     * 作用:  实例化一个页卡
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        var position = position
        // Wraps the virtual position onto the list, e.g. 3 views and position 7 give index 1.
        position %= views.size
        if (position < 0) {
            position += views.size
        }
        val view = views[position]
        //如果View已经在之前添加到了一个父组件，则必须先remove掉
        val vp = view.parent
        // destroyItem never detaches a view, so a reused view may still have a parent.
        if (vp != null) {
            val parent = vp as ViewGroup
            parent.removeView(view)
        }
        container.addView(view)
        return view
    }

    /**
     * 作用：页卡视图由列表持有并在实例化时复用，这里不移除
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
    }

}
