/*
 * Shows the fragment_placeholder layout, inflating it once and returning the same view each time
 * the fragment's view is created again.
 */
package com.priritro.mobile.language.audiooutline

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.priritro.mobile.language.R

class PlaceholderFragment : Fragment() {
    private var rootView: View? = null
    companion object PlaceholderFactory {
        fun newInstance(): PlaceholderFragment {
            return PlaceholderFragment()
        }
    }

    /**
     * Because rootView survives onDestroyView, later calls return the view from the first
     * inflation.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_placeholder, container, false)
        }
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
