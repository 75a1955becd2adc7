/*
 * Serves a fixed list of fragments to a lazy ViewPager, with tab titles taken from a parallel
 * list. titles[i] labels fragments[i], so titles needs at least as many entries as fragments.
 */
package com.priritro.mobile.language.adapter2

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.priritro.mobile.language.view.viewpager.LazyFragmentPagerAdapter

class TabPagerAdapter(
    fm: FragmentManager,
    private var fragments: ArrayList<Fragment>,
    private var titles: ArrayList<String>
) : LazyFragmentPagerAdapter(fm) {

    override fun getItem(container: ViewGroup, position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return titles[position]
    }

}
