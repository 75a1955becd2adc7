/*
 * Base adapter that keeps lazy pages, by position, in mLazyItems until they are needed.
 * setPrimaryItem adds the current page through the subclass's addLazyItem if it is still parked,
 * then remembers it as the current item.
 */
package com.priritro.mobile.language.view.viewpager;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

/**
 * 懒加载的PagerAdapter：懒加载的页面先放在一边，等它成为当前页（setPrimaryItem）
 * 或被LazyViewPager滑到时才加入容器
 */
public abstract class LazyPagerAdapter<T> extends PagerAdapter {

    /** 已创建但尚未加入容器的懒加载页面 */
    protected SparseArray<T> mLazyItems = new SparseArray<>();

    private T mCurrentItem;

    /**
     * 创建指定位置的页面
     */
    public abstract T getItem(ViewGroup container, int position);

    /**
     * 把指定位置的懒加载页面加入容器，并返回该页面
     */
    public abstract T addLazyItem(ViewGroup container, int position);

    /**
     * 指定位置的页面是否仍是未加入的懒加载页面
     */
    public boolean isLazyItem(int position) {
        // SparseArray.get gives null for an absent position, so a position that was never parked
        // reads as not lazy.
        return mLazyItems.get(position) != null;
    }

    public T getCurrentItem() {
        return mCurrentItem;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // A parked page is added before it is recorded, so becoming the current page is what
        // triggers a lazy page's add.
        if (isLazyItem(position)) {
            addLazyItem(container, position);
        }
        mCurrentItem = (T) object;
    }
}
