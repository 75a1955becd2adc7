/*
 * Backs a RecyclerView with a list of untyped items plus an optional header row at adapter
 * position 0. Subclasses supply holders and binding through createItemViewHolder and bindItem.
 * This class turns adapter positions into list indices by subtracting one whenever a header
 * exists. Each mutator changes dataList first and then reports the change in adapter positions.
 */
package com.priritro.mobile.language.base

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView

abstract class BaseRecyclerAdapter<T>(val context: Context, dataList: ArrayList<Any>?) : RecyclerView.Adapter<BaseViewHolder<Any>>() {
    var headerView: View? = null
        private set
    private var hasHeader = false
    /**
     * Starts empty. The init block replaces it with a non-null constructor list, and setData swaps
     * in the caller's list through a cast, which does not copy it.
     */
    var dataList: ArrayList<Any>? = ArrayList()

    // call this method to create ViewHolder
    abstract fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Any>

    // call this to bind item view
    abstract fun bindItem(holder: BaseViewHolder<Any>, position: Int)

    /**
     * add data to dataList
     *
     * @param data new data
     */
    fun addData(data: List<Any>) {
        if (data.size > 0) {
            // Read before addAll, so it is the adapter position of the first new row, header
            // included. With a header and 3 items it is 4, and adding 2 items reports rows 4 and
            // 5.
            val oldCount = itemCount
            dataList!!.addAll(data)
            notifyItemRangeInserted(oldCount, data.size)
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder<Any>, position: Int) {
        // The header row has no data to bind. Every other position shifts down by one when a
        // header exists, so adapter position 3 binds list index 2.
        if (hasHeader && position == 0) return
        if (hasHeader) {
            val newP = position - 1
            bindItem(holder, newP)
        } else {
            bindItem(holder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Any> {
        return if (viewType == HEADER_TYPE) {
            // headerView must be non-null by now. Any view type equal to HEADER_TYPE gets a header
            // holder, even when hasHeader is false.
            HeaderViewHolder(headerView!!)
        } else {
            createItemViewHolder(parent, viewType)
        }
    }

    override fun getItemCount(): Int {
        return if (hasHeader) (dataList?.size ?: 0) + 1 else dataList?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        if (hasHeader && position == 0) return HEADER_TYPE
        return super.getItemViewType(position)
    }

    class HeaderViewHolder(itemView: View) : BaseViewHolder<Any>(itemView) {
        override fun initView(itemView: View) {}
    }

    fun addHeader(headerView: View?) {
        hasHeader = true
        this.headerView = headerView
    }

    /**
     * remove header view
     */
    fun removeHeader() {
        if (hasHeader) {
            hasHeader = false
            notifyItemRemoved(0)
            notifyDataSetChanged()
        }
    }

    fun removeItems(positions: MutableList<Int>) {
        if (null == dataList) return
        // These are list indices, not adapter positions, and the caller's list is sorted in place.
        // Each removal shifts later elements down by one, so the counter is subtracted: [2, 5]
        // removes index 2, then index 4.
        positions.sort()
        var delete = 0
        for (i in positions) {
            val p = i - delete
            dataList?.removeAt(p)
            delete++
            notifyItemRemoved(p)
        }
        notifyDataSetChanged()
    }

    /**
     * remove item
     *
     * @param position item position
     */
    @SuppressLint("WrongConstant")
    fun removeItem(position: Int) {
        if (position < 0) return
        val dataSize = dataList!!.size
        if (hasHeader) {
            // position is an adapter position. With a header and 3 items, position 2 removes list
            // index 1. Position 0 gives -1 and throws below, and positions past the end only show
            // a toast.
            val newPos = position - 1
            if (newPos in 0..dataSize - 1) {
                dataList!!.removeAt(newPos)
                notifyItemRemoved(position)
                notifyItemRangeChanged(0, itemCount)
            } else if (newPos < dataSize) {
                throw IndexOutOfBoundsException("RecyclerView has header,position is should more than 0 .if you want remove header , pleasure user removeHeader()")
            } else {
                Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show()
            }
        } else {
            if (position >= dataSize) {
                Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show()
            } else {
                dataList!!.removeAt(position)
                notifyItemRemoved(position)
                notifyItemRangeChanged(0, itemCount)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun setData(data: ArrayList<out Any?>) {
        dataList = data as ArrayList<Any>
        notifyDataSetChanged()
    }

    fun refreshData() {
        notifyDataSetChanged()
    }

    fun getItem(position: Int): Any? {
        // Takes a list index, not an adapter position, and returns null for an empty list or any
        // index outside it.
        return if (!dataList.isNullOrEmpty() && position >= 0 && position < (dataList?.size ?: 0)) dataList?.get(position) else null
    }

    fun addItem(obj: Any) {
        dataList!!.add(obj)
        // After the add, itemCount - 1 is the new row's adapter position, with or without a
        // header.
        notifyItemInserted(itemCount - 1)
    }

    companion object {
        /**
         * Subclass view types must differ from this value, or onCreateViewHolder treats them as
         * the header.
         */
        private const val HEADER_TYPE = 111
    }

    init {
        if (null != dataList) {
            this.dataList = dataList
            notifyDataSetChanged()
        }
    }
}
