/*
 * An empty fragment that the lazy pager adapter can treat as laziable.
 */
package com.priritro.mobile.language.fragment

import androidx.fragment.app.Fragment
import com.priritro.mobile.language.view.viewpager.LazyFragmentPagerAdapter

class CachedViewFragment : Fragment(), LazyFragmentPagerAdapter.Laziable
