/*
 * Base holder whose constructors either wrap an existing view or inflate a layout into the parent
 * without attaching it. Each then calls initView so subclasses can look up child views.
 */
package com.priritro.mobile.language.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder<T> : RecyclerView.ViewHolder {

    private var itemRoot: View? = null

    /**
     * Stays 0 unless the three-argument constructor sets it.
     */
    var holderType: Int = 0
        private set

    constructor(itemView: View) : super(itemView) {
        itemRoot = itemView
        initView(itemView)
    }

    constructor(parent: ViewGroup, layoutId: Int) : super(LayoutInflater.from(parent.context).inflate(layoutId, parent, false)) {
        initView(itemView)
    }

    constructor(parent: ViewGroup, layoutId: Int, holderType: Int) : super(LayoutInflater.from(parent.context).inflate(layoutId, parent, false)) {
        this.holderType = holderType
        initView(itemView)
    }

    abstract fun initView(itemView: View)
}
