/*
 * Supplies ViewPager pages as fragments. Every add, attach and detach of one update pass goes into
 * a single transaction, which finishUpdate commits synchronously. A fragment the manager still
 * holds under its tag is reattached. A new fragment marked Laziable is parked in mLazyItems
 * instead of being added, and addLazyItem adds it once LazyPagerAdapter.setPrimaryItem or the
 * pager asks for it. Only the primary fragment has its menu and user-visible hint turned on, and
 * setPrimaryItem moves them as the current page changes.
 */
package com.priritro.mobile.language.view.viewpager;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * 懒加载的Fragment适配器：与FragmentPagerAdapter一样通过FragmentManager添加/attach页面，
 * 实现了Laziable的Fragment等到成为当前页或被滑到时才添加
 */
public abstract class LazyFragmentPagerAdapter extends LazyPagerAdapter<Fragment> {

    private final FragmentManager mFragmentManager;
    /**
     * Open transaction shared by all calls of one update pass; it is null between passes and is
     * created on demand by beginTransaction.
     */
    private FragmentTransaction mCurTransaction = null;
    /**
     * Fragment whose menu and user-visible hint are on; cleared when that fragment is destroyed.
     */
    private Fragment mCurrentPrimaryItem = null;

    public LazyFragmentPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    @Override
    public void startUpdate(@NonNull ViewGroup container) {
        // Fragment tags and add() both use the container id, so a container without an id can't
        // host pages.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Same tag as addLazyItem builds, so a detached fragment, or a lazy one added earlier, is
        // found here again.
        String name = makeFragmentName(container.getId(), getItemId(position));
        Fragment fragment = mFragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            // Detached earlier by destroyItem; reattaching keeps its state instead of building a
            // new fragment.
            beginTransaction().attach(fragment);
        } else {
            fragment = getItem(container, position);
            // A lazy fragment is only remembered by position and has no view until addLazyItem
            // adds it.
            if (fragment instanceof Laziable) {
                // 懒加载页面先不添加
                mLazyItems.put(position, fragment);
            } else {
                beginTransaction().add(container.getId(), fragment, name);
            }
        }
        // Every page but the current primary starts hidden from menus and visibility hints;
        // setPrimaryItem turns them on for the page that becomes current.
        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public Fragment addLazyItem(ViewGroup container, int position) {
        // Null when nothing is parked at this position, e.g. the page was already added or was
        // destroyed.
        Fragment fragment = mLazyItems.get(position);
        if (fragment == null) {
            return null;
        }
        String name = makeFragmentName(container.getId(), getItemId(position));
        // Skips the add when a fragment with this tag is already in the manager, but still unparks
        // the fragment.
        if (mFragmentManager.findFragmentByTag(name) == null) {
            beginTransaction().add(container.getId(), fragment, name);
        }
        mLazyItems.remove(position);
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Fragment fragment = (Fragment) object;
        // Identity test against the parked fragment: a parked page never joined the manager, so it
        // is only forgotten, while added pages are detached and stay in the manager for
        // instantiateItem to reattach.
        if (mLazyItems.get(position) == fragment) {
            // 从未添加过的懒加载页面
            mLazyItems.remove(position);
        } else {
            beginTransaction().detach(fragment);
        }
        if (fragment == mCurrentPrimaryItem) {
            mCurrentPrimaryItem = null;
        }
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The base class adds a parked page first, so its hints are switched on only once it has
        // been added.
        super.setPrimaryItem(container, position, object);
        Fragment fragment = (Fragment) object;
        // Repeated calls for the same page change nothing; on a change, the old primary is hidden
        // before the new one is shown.
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        if (mCurTransaction != null) {
            // Runs the batched operations now, so fragments added in this pass have their views
            // before the pager matches them in isViewFromObject; allowing state loss lets the
            // commit go through even after the host has saved its state.
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // A parked lazy fragment has no view yet, so it matches no page view until it is added.
        return ((Fragment) object).getView() == view;
    }

    @Nullable
    @Override
    public Parcelable saveState() {
        // Nothing is saved, so restoreState has nothing to read.
        return null;
    }

    @Override
    public void restoreState(@Nullable Parcelable state, @Nullable ClassLoader loader) {
    }

    public long getItemId(int position) {
        // The id goes into the fragment tag; with this default, a page's tag follows its position.
        return position;
    }

    private FragmentTransaction beginTransaction() {
        // One transaction per pass: later operations reuse it until finishUpdate commits it and
        // clears it.
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        return mCurTransaction;
    }

    private static String makeFragmentName(int viewId, long id) {
        // Combines the container id and the item id, e.g. container 5 and id 2 give
        // android:switcher:5:2.
        return "android:switcher:" + viewId + ":" + id;
    }

    /**
     * 标记需要懒加载的Fragment
     */
    public interface Laziable {
    }
}
