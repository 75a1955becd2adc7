/*
 * Lists wrong-answer records, each a Map, in item_wrong_answer rows. Each row shows a 1-based
 * number, the word, the correct and wrong answers, and the creation time as yyyy-MM-dd HH:mm.
 * Tapping a row's detail view passes its logId and index to logListener.
 */
package com.priritro.mobile.language.adapter3

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.blankj.utilcode.util.TimeUtils
import com.priritro.mobile.language.R
import com.priritro.mobile.language.base.BaseRecyclerAdapter
import com.priritro.mobile.language.base.BaseViewHolder
import com.priritro.mobile.language.base.listener.StringIntListener
import java.text.SimpleDateFormat
import java.util.Locale

class WrongAnswerAdapter(context: Context, list: ArrayList<Any>)
    : BaseRecyclerAdapter<Any>(context, list) {


    /**
     * Set by the owner to receive the logId and row index when a detail view is tapped; while it
     * is null, taps do nothing.
     */
    var logListener: StringIntListener? = null

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Any> {
        return WrongAnswerViewHolder(parent, R.layout.item_wrong_answer)
    }

    @SuppressLint("WrongConstant")
    override fun bindItem(holder: BaseViewHolder<Any>, index: Int) {
        val item = if (dataList == null) {
            null
        } else dataList!![index]

        // Rows whose entry is not a Map, or whose holder is another type, are left as previously
        // bound.
        if (holder is WrongAnswerViewHolder && item is Map<*, *>) {
            val errorAnswer = item["errorAnswer"]?.toString() ?: ""
            // Reads the key correctAnsert exactly as spelled; if the key is missing, the row shows
            // an empty string.
            val correctAnswer = item["correctAnsert"]?.toString() ?: ""
            val word = item["word"]?.toString() ?: ""
            val logId = item["logId"]?.toString() ?: ""
            // A missing createTime gives 0, the epoch, while a non-numeric value throws
            // NumberFormatException from toLong.
            val time = item["createTime"]?.toString()?.toLong() ?: 0
            holder.timeView?.text = TimeUtils.millis2String(time, SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINESE))
            holder.wordView?.text = word
            holder.correctView?.text = correctAnswer
            holder.errorView?.text = errorAnswer
            // Numbers rows from 1, so index 0 shows "1".
            holder.indexView?.text = (index + 1).toString()
            holder.detailView?.setOnClickListener {
                logListener?.onStringValue(logId, index)
            }
        }
    }


    class WrongAnswerViewHolder(parent: ViewGroup, layout: Int) : BaseViewHolder<Any>(parent, layout) {

        var indexView: TextView? = null
        var wordView: TextView? = null
        var timeView: TextView? = null
        var errorView: TextView? = null
        var correctView: TextView? = null
        var detailView: TextView? = null

        /**
         * Called by the base holder to look up the child views of item_wrong_answer; the views are
         * then reused by every bindItem call.
         */
        override fun initView(view: View) {
            indexView = view.findViewById(R.id.tv_index)
            wordView = view.findViewById(R.id.tv_word)
            timeView = view.findViewById(R.id.tv_time)
            errorView = view.findViewById(R.id.tv_error_answer)
            correctView = view.findViewById(R.id.tv_correct_answer)
            detailView = view.findViewById(R.id.tv_detail)
        }
    }
}
