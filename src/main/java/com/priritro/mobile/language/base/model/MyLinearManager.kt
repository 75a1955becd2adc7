/*
 * Lays out children like a plain LinearLayoutManager, but an IndexOutOfBoundsException raised
 * during layout is logged instead of being thrown to the RecyclerView.
 */
package com.priritro.mobile.language.base.model

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.LogUtils

class MyLinearManager(context: Context) : LinearLayoutManager(context) {
  override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
    try {
      super.onLayoutChildren(recycler, state)
    } catch (e: IndexOutOfBoundsException) {
      LogUtils.e("异常:$e")
    }
  }
}
