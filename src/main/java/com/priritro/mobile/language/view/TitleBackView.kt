/*
 * Inflates a back bar whose ll_back frame calls onBackPressed on the hosting Activity; when the
 * view's context is not itself an Activity, a click does nothing.
 */
package com.priritro.mobile.language.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import com.priritro.mobile.language.R

class TitleBackView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_title_back, this)
        findViewById<FrameLayout>(R.id.ll_back).setOnClickListener {
            if (getContext() is Activity) {
                (getContext() as Activity).onBackPressed()
            }
        }
    }

}
