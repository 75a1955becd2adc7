/*
 * Opens a static about-us page and sets its title text in code after loading the layout.
 */
package com.priritro.mobile.language.personal.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.base.BaseWhiteStatusBarActivity

/**
 * 关于我们
 */
class AboutUsActivity : BaseWhiteStatusBarActivity() {

    companion object {
        fun start(context: Context?) {
            // A null context is ignored. Inside run, startActivity is called on the given context,
            // so any Context can launch the page.
            context?.run {
                startActivity(Intent(this, AboutUsActivity::class.java))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us_layout)
        setupTitle()
    }
    private fun setupTitle() {
        findViewById<TextView>(R.id.titleTt).text = "关于我们"
    }
}
