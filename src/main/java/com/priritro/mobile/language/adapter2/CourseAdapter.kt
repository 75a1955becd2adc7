/*
 * Binds course rows for a RecyclerView whose items are maps, choosing a video or audio row layout
 * for each item. getItemViewType reads each map's courseType, and createItemViewHolder turns that
 * type into a holder. bindItem then fills the holder from the same map and wires a click that
 * opens the matching introduction screen with the courseId. Both row kinds share one pricing rule:
 * an empty price marks the course as free.
 */
package com.priritro.mobile.language.adapter2

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import com.priritro.mobile.language.R
import com.priritro.mobile.language.audio.activity.AudioIntroduceActivity
import com.priritro.mobile.language.base.BaseRecyclerAdapter
import com.priritro.mobile.language.base.BaseViewHolder
import com.priritro.mobile.language.course.activity.CourseIntroduceActivity
import com.priritro.mobile.language.adapter3.CourseAdapter.CourseViewHolder
import com.priritro.mobile.language.adapter3.CourseAdapter.AudioViewHolder
import com.priritro.mobile.language.utils.ImageLoaderUtil

class CourseAdapter(context: Context, list: ArrayList<Any>) :
    BaseRecyclerAdapter<Any>(context, list) {

    /**
     * These are the view-type codes returned by getItemViewType, with video as 0 and audio as 1.
     * They must stay distinct for the when branches below to pick different layouts.
     */
    private var viewTypeVideo: Int = 0
    private val viewTypeAudio: Int = 1

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Any> {
        return when (viewType) {
            viewTypeVideo -> {
                CourseViewHolder(parent, R.layout.item_course_history)
            }
            viewTypeAudio -> {
                AudioViewHolder(parent, R.layout.item_audio_history)
            }
            else -> {
                // Any other type code, such as one from the base adapter for a non-map item, falls
                // back to the video layout.
                CourseViewHolder(parent, R.layout.item_course_history)
            }
        }
    }

    @SuppressLint("WrongConstant")
    override fun bindItem(holder: BaseViewHolder<Any>, position: Int) {
        if (holder is CourseViewHolder) {
            // 视频课
            val map = dataList?.get(position) as Map<*, *>
            holder.titleText?.text = map["courseName"]?.toString() ?: ""
            holder.introText?.text = map["introduction"]?.toString() ?: ""
            val hours = map["hours"]?.toString() ?: "0"
            // deadline must be absent or boxed as an Int. If it is absent it becomes 0, so the
            // label shows a 0-day period.
            val deadline = (map["deadline"] ?: 0) as Int
            val price = map["price"]?.toString() ?: ""
            val cover = map["courseCover"]?.toString() ?: ""
            val courseId = map["courseId"]?.toString() ?: ""
            holder.hoursText?.text = "${hours}课时"
            holder.deadlineText?.text = "有限期：${deadline}天"
            holder.priceText?.text = "¥$price"
            ImageLoaderUtil.showImageView(context, cover, holder.coverImage)
            // A null or empty price means the course is free. For example, a missing price gives
            // "", so the deadline label is replaced by the free label and the price view is
            // hidden. The else branch restores visibility because holders are reused across rows.
            if (TextUtils.isEmpty(price)) {
                holder.deadlineText?.text = "免费"
                holder.priceText?.visibility = View.GONE
            } else {
                holder.priceText?.visibility = View.VISIBLE
            }
            // The listener is replaced on every bind, so a recycled row opens the course it now
            // shows rather than the one it last held.
            holder.itemView?.setOnClickListener {
                // 课程介绍页
                CourseIntroduceActivity.start(context, courseId)
            }
        } else if (holder is AudioViewHolder) {
            // 音频课
            val map = dataList?.get(position) as Map<*, *>
            holder.titleText?.text = map["courseName"]?.toString() ?: ""
            val hours = map["hours"]?.toString() ?: "0"
            val deadline = (map["deadline"] ?: 0) as Int
            val price = map["price"]?.toString() ?: ""
            val cover = map["courseCover"]?.toString() ?: ""
            val courseId = map["courseId"]?.toString() ?: ""
            holder.hoursText?.text = "${hours}课时"
            holder.deadlineText?.text = "有限期：${deadline}天"
            holder.priceText?.text = "¥$price"
            ImageLoaderUtil.showImageView(context, cover, holder.coverImage)
            if (TextUtils.isEmpty(price)) {
                holder.deadlineText?.text = "免费"
                holder.priceText?.visibility = View.GONE
            } else {
                holder.priceText?.visibility = View.VISIBLE
            }
            holder.itemView?.setOnClickListener {
                // 课程介绍页
                AudioIntroduceActivity.start(context, courseId)
            }
        }

    }

    override fun getItemViewType(position: Int): Int {
        val item = dataList?.get(position)
        if (item is Map<*, *>) {
            // A missing courseType counts as video, and only the exact string audio selects the
            // audio layout.
            val courseType = item["courseType"]?.toString() ?: "video"
            return if (courseType == "audio") {
                viewTypeAudio
            } else {
                viewTypeVideo
            }
        }
        return super.getItemViewType(position)
    }
}
