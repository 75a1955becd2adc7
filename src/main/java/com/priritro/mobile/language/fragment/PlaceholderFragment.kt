/*
 * Shows a fixed default-content layout. onCreateView inflates it once and keeps it in rootView, so
 * later calls return the same view. create is a plain factory that takes no arguments.
 */
package com.priritro.mobile.language.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.priritro.mobile.language.R

class PlaceholderFragment : Fragment() {
    private var rootView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Only the first call inflates the layout.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.fragment_default_content, container, false)
        }
        return rootView
    }

    companion object {
        fun create(): PlaceholderFragment {
            return PlaceholderFragment()
        }
    }
}
