/*
 * Serves a fixed list of fragments to a ViewPager as state-saving pages. Each page's title comes
 * from the same index of the titles list, so titles needs at least as many entries as fragments.
 */
package com.priritro.mobile.language.base

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class TitledFragmentAdapter(fm: FragmentManager, fragments: ArrayList<Fragment>, titles: ArrayList<String>) : FragmentStatePagerAdapter(fm) {
    private val fragments: ArrayList<Fragment> = fragments
    private val titles: ArrayList<String> = titles

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getPageTitle(position: Int): CharSequence {
        return titles[position]
    }

}
