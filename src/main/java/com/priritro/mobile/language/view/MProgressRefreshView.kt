/*
 * A refresh header that reuses the library's progress layout and sets only its progress colour, in
 * its single constructor.
 */
package com.priritro.mobile.language.view

import android.content.Context
import android.graphics.Color
import com.lcodecore.tkrefreshlayout.header.progresslayout.ProgressLayout

class MProgressRefreshView : ProgressLayout {
    constructor(context: Context) : super(context) {
        //设置动画颜色
        super.setColorSchemeColors(Color.parseColor("#0984f8"))
    }
}
