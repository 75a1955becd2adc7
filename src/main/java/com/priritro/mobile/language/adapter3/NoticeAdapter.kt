/*
 * Binds notice maps to rows that show an optional title, the content and a timestamp formatted to
 * the minute. The holder finds its three text views in initView, and the adapter reads them
 * through getters. Those getters return null until the views are found, so every write uses a safe
 * call.
 */
package com.priritro.mobile.language.adapter3

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.blankj.utilcode.util.TimeUtils
import com.priritro.mobile.language.R
import com.priritro.mobile.language.base.BaseRecyclerAdapter
import com.priritro.mobile.language.base.BaseViewHolder

import java.text.SimpleDateFormat
import java.util.Locale

class NoticeAdapter(context: Context, list: ArrayList<Any>?) : BaseRecyclerAdapter<Any>(context, list) {

    @SuppressLint("WrongConstant")
    override fun bindItem(holder: BaseViewHolder<Any>, position: Int) {
        val item = dataList?.get(position)
        // Items that are not maps, and holders of another type, leave the row untouched.
        if (holder is NoticeViewHolder && item is Map<*, *>) {
            val title = item["title"]?.toString() ?: ""
            val content = item["content"]?.toString() ?: ""
            // The time's text must parse as a whole number of milliseconds, such as
            // "1500000000000". A missing value gives 0L.
            val createTime = item["createTime"]?.toString()?.toLong() ?: 0L

            // Rows with an empty title hide the title view; a filled title shows it again, so a
            // recycled row that was hidden is visible once more.
            if (TextUtils.isEmpty(title)) {
                holder.getTitleText()?.visibility = View.GONE
            } else {
                holder.getTitleText()?.visibility = View.VISIBLE
                holder.getTitleText()?.text = title
            }
            holder.getContentText()?.text = content
            // A new formatter is built on each bind, with a Chinese locale and the device's
            // default time zone.
            holder.getTimeText()?.text = TimeUtils.millis2String(createTime, SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINESE))
        }
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Any> {
        return NoticeViewHolder(parent, R.layout.item_notice)
    }

    /**
     * The layout is passed as parent and id rather than as an inflated view, unlike the download
     * holder.
     */
    class NoticeViewHolder(parent: ViewGroup, layoutId: Int) : BaseViewHolder<Any>(parent, layoutId) {

        private var titleText: TextView? = null
        private var contentText: TextView? = null
        private var timeText: TextView? = null

        fun getTitleText(): TextView? {
            return titleText
        }

        fun getContentText(): TextView? {
            return contentText
        }

        fun getTimeText(): TextView? {
            return timeText
        }

        override fun initView(view: View) {
            titleText = view.findViewById(R.id.title)
            contentText = view.findViewById(R.id.notice_content)
            timeText = view.findViewById(R.id.time)
        }
    }
}
