/*
 * A ViewPager that asks a LazyPagerAdapter to add a not-yet-loaded neighbouring page once a drag
 * has covered a set fraction of the way toward it. setAdapter keeps a typed reference only when
 * the adapter is a LazyPagerAdapter. onPageScrolled compares the scroll progress with
 * mInitLazyItemOffset before handing off to the normal scrolling logic.
 */
package com.priritro.mobile.language.view.viewpager;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.priritro.mobile.language.R;

/**
 * 具有懒加载功能的ViewPager
 */

public class LazyViewPager extends ViewPager {

    private static final float DEFAULT_OFFSET = 0.5f;

    /**
     * The fraction of a page, within (0, 1], that a drag must reach before the target page is
     * added; 0.5 means halfway.
     */
    private float mInitLazyItemOffset = DEFAULT_OFFSET;

    private LazyPagerAdapter mLazyPagerAdapter;

    public LazyViewPager(Context context) {
        super(context);
    }

    public LazyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LazyViewPager);
        setInitLazyItemOffset(a.getFloat(R.styleable.LazyViewPager_init_lazy_item_offset, DEFAULT_OFFSET));
        a.recycle();
    }

    @Override
    protected void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        boolean hasLazyLoadItem = false;
        if (mLazyPagerAdapter != null) {
            // When scrolling forward, position is the current page, so positionOffset measures
            // progress toward position + 1. For example, at 0.6 with an offset of 0.5, that page
            // gets added.
            if (getCurrentItem() == position) {
                hasLazyLoadItem = (positionOffset >= mInitLazyItemOffset && mLazyPagerAdapter.isLazyItem(position + 1));

                if (hasLazyLoadItem) {
                    // The addition is wrapped in startUpdate and finishUpdate, as the PagerAdapter
                    // contract asks around item changes.
                    mLazyPagerAdapter.startUpdate(this);
                    mLazyPagerAdapter.addLazyItem(this, position + 1);
                    mLazyPagerAdapter.finishUpdate(this);
                }


            } else if (getCurrentItem() > position) {
                // When scrolling back, the target is position itself, and progress toward it is 1
                // - positionOffset.
                if ((1f - positionOffset) >= mInitLazyItemOffset && mLazyPagerAdapter.isLazyItem(position)) {
                    mLazyPagerAdapter.startUpdate(this);

                    mLazyPagerAdapter.addLazyItem(this, position);
                    mLazyPagerAdapter.finishUpdate(this);
                }

            }
        }

        super.onPageScrolled(position, positionOffset, positionOffsetPixels);

    }


    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);

        mLazyPagerAdapter = (adapter != null && adapter instanceof LazyPagerAdapter) ? (LazyPagerAdapter) adapter : null;
    }

    public void setInitLazyItemOffset(float offset) {
        // Values outside (0, 1] are ignored and the previous value is kept.
        if (offset > 0 && offset <= 1f)
            mInitLazyItemOffset = offset;
    }
}
