/*
 * Shows a list of course maps in two layouts, one for audio courses and one for video courses, and
 * routes a tap to the matching course screen. getItemViewType reads "courseType" to pick the view
 * type, createItemViewHolder inflates the matching layout into a CourseItemViewHolder, and
 * bindItem fills that holder from the same map. Both layouts share one holder class whose initView
 * looks up every child id; a view that a layout lacks stays null, and the bind skips it through
 * safe calls.
 */
package com.priritro.mobile.language.adapter2

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.blankj.utilcode.util.TimeUtils
import com.joooonho.SelectableRoundedImageView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.audio.activity.AudioIntroduceActivity
import com.priritro.mobile.language.base.BaseRecyclerAdapter
import com.priritro.mobile.language.base.BaseViewHolder
import com.priritro.mobile.language.course.activity.CourseDetailActivity
import com.priritro.mobile.language.utils.ImageLoaderUtil

class CourseTypeListAdapter(context: Context, list: ArrayList<Any>) :
    BaseRecyclerAdapter<Any>(context, list) {

    /**
     * View type codes returned by getItemViewType and matched in createItemViewHolder; the two
     * values must stay distinct.
     */
    private var videoType = 0
    private val audioType = 1

    @SuppressLint("SetTextI18n")
    override fun bindItem(viewHolder: BaseViewHolder<Any>, position: Int) {
        if (viewHolder is CourseItemViewHolder) {
            // Items are expected to be maps keyed by field name; absent keys fall back to "", "0"
            // or 0L.
            val data = this.dataList!![position] as Map<Any, Any>
            viewHolder.introText?.text = data["introduction"]?.toString() ?: ""
            
            val courseName = data["courseName"]?.toString() ?: ""
            val hours = data["hour"]?.toString() ?: "0"
            val price = data["price"] ?: ""
            val cover = data["courseCover"]?.toString() ?: ""
            val courseId = data["courseId"]?.toString() ?: ""
            // Times are epoch milliseconds, and a missing value becomes 0L, which is still
            // formatted and shown as a date.
            val createTime = data["createTime"] as Long? ?: 0L
            val endTime = data["endTime"] as Long? ?: 0L
            // A missing type counts as video, matching the default in getItemViewType.
            val courseType = data["courseType"]?.toString() ?: "video" // 默认视频课程
            
            viewHolder.nameText?.text = courseName
            viewHolder.hoursText?.text = "${hours}课时"
            // endTime is shown as a yyyy-MM-dd date, e.g. 86400000 ms formats as 1970-01-02 in a
            // UTC time zone.
            viewHolder.deadlineText?.text = "有限期：${TimeUtils.millis2String(endTime, java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINESE))}"
            viewHolder.priceText?.text = "价格：¥${price}"
            viewHolder.createTimeText?.text = "创建日期：${TimeUtils.millis2String(createTime, java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINESE))}"
            
            // 使用ImageLoaderUtil加载封面图片
            ImageLoaderUtil.showImageView(context, cover, viewHolder.coverImage)

            // 设置整个item的点击事件
            viewHolder.rootView?.setOnClickListener {
                // Type, id, name and cover are captured at bind time, so a tap acts on the data
                // this row was last bound to.
                onCourseItemClick(courseType, this, courseId, courseName, cover, it)
            }
        }
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Any> {
        return when (viewType) {
            videoType -> CourseItemViewHolder(parent, R.layout.course_type_book_type)
            audioType -> CourseItemViewHolder(parent, R.layout.course_type_audio_type)
            else -> CourseItemViewHolder(parent, R.layout.course_type_book_type)
        }
    }

    override fun getItemViewType(position: Int): Int {
        val data = this.dataList?.get(position)
        if (data is Map<*, *>) {
            val courseType = data["courseType"]?.toString() ?: "video" // 默认视频课程
            // Only the exact string "audio" selects the audio layout; any other or missing type
            // uses the video layout.
            return if (courseType == "audio") {
                audioType
            } else {
                videoType
            }
        }
        // Items that are not maps get the base class's view type.
        return super.getItemViewType(position)
    }

    class CourseItemViewHolder(parent: ViewGroup, @LayoutRes layoutId: Int) :
        BaseViewHolder<Any>(parent, layoutId) {
        
        var rootView: View? = null
        var createTimeText: TextView? = null
        var coverImage: SelectableRoundedImageView? = null
        var nameText: TextView? = null
        var introText: TextView? = null
        var hoursText: TextView? = null
        var deadlineText: TextView? = null
        var priceText: TextView? = null
        var tagText: TextView? = null
        var freeText: TextView? = null

        override fun initView(itemView: View) {
            rootView = itemView
            createTimeText = itemView.findViewById(R.id.create_time_text)
            coverImage = itemView.findViewById(R.id.cover_image)
            nameText = itemView.findViewById(R.id.name_text)
            introText = itemView.findViewById(R.id.intro_text)
            hoursText = itemView.findViewById(R.id.hours_text)
            deadlineText = itemView.findViewById(R.id.deadline_text)
            priceText = itemView.findViewById(R.id.tv_price)
            tagText = itemView.findViewById(R.id.tag_text)
            freeText = itemView.findViewById(R.id.tv_free)
        }
    }

    companion object {
        private fun onCourseItemClick(
            type: String?,
            adapter: CourseTypeListAdapter,
            courseId: String,
            courseName: String,
            courseCover: String,
            view: View?
        ) {
            // Only "video" opens CourseDetailActivity with name and cover; every other type,
            // "audio" included, opens AudioIntroduceActivity with just the id.
            if (type == "video") {
                CourseDetailActivity.start(
                    adapter.context, courseId, courseName, courseCover
                )
            } else {
                AudioIntroduceActivity.start(adapter.context, courseId)
            }
        }
    }
}
