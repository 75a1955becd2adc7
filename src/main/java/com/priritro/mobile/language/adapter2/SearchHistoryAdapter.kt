/*
 * Lists saved search terms in a ListView, with each row holding a title and a delete control.
 * setData swaps the rows in place, and a delete tap removes its row from the same list.
 * getSearchNameAt reads a term back by position for callers outside the view.
 */
package com.priritro.mobile.language.adapter2

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.course.model.SearchHistoryInfo

class SearchHistoryAdapter(
    private val context: Context,
    private var dataList: MutableList<SearchHistoryInfo>?
) : BaseAdapter() {

    /**
     * 更新数据源
     */
    fun setData(lists: List<SearchHistoryInfo>?) {
        // A null argument leaves the current rows untouched, and a null backing list ignores
        // updates entirely.
        if (dataList != null && lists != null) {
            dataList!!.clear()
            dataList!!.addAll(lists)
            notifyDataSetChanged()
        }
    }

    override fun getCount(): Int {
        return dataList?.size ?: 0
    }

    override fun getItem(position: Int): Any {
        return dataList!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val viewHolder: ViewHolder
        if (convertView == null) {
            viewHolder = ViewHolder()
            // The row is inflated without a parent, and the holder keeps the two child views so
            // later binds skip findViewById.
            convertView = View.inflate(context, R.layout.view_search_history, null)
            viewHolder.titleView = convertView!!.findViewById(R.id.search_title)
            viewHolder.deleteView = convertView.findViewById(R.id.delete_text)

            convertView.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder
        }
        val info = dataList!![position]
        viewHolder.titleView!!.text = info.searchName

        // position is captured at bind time. notifyDataSetChanged rebinds every visible row, so
        // after a removal the listeners pick up the shifted indexes.
        viewHolder.deleteView!!.setOnClickListener {
            dataList?.removeAt(position)
            notifyDataSetChanged()
        }
        return convertView
    }

    class ViewHolder {
        var titleView: TextView? = null
        var deleteView: ImageView? = null
    }


    /**
     * Returns an empty string instead of failing when the list is null or empty or when position
     * is at or past the end. For example, with two entries, position 2 yields "".
     */
    fun getSearchNameAt(position: Int): String {
        if (dataList == null) {
            return ""
        }
        if (dataList!!.isEmpty()) {
            return ""
        }
        if (position < dataList!!.size) {
            return dataList!![position].searchName
        }
        return ""
    }

}
