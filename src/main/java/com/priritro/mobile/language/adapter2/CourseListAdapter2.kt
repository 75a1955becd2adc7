/*
 * Binds a nullable list of course maps into RecyclerView rows that show name, introduction, hour
 * count, validity days, price, crossed-out original price and cover image, and open the course
 * introduction screen on tap. onCreateViewHolder inflates course_item2 and CourseViewHolder looks
 * up each child view once. onBindViewHolder then reads the map at the position by string keys and
 * writes the values into those views.
 */
package com.priritro.mobile.language.adapter2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.joooonho.SelectableRoundedImageView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.course.activity.CourseIntroduceActivity
import com.priritro.mobile.language.utils.CoverUtils
import com.priritro.mobile.language.utils.ImageLoaderUtil

/**
 * The list is only read here, never changed; a null list behaves as empty.
 */
class CourseListAdapter2(
    private val context: Context,
    private val courses: ArrayList<HashMap<String, Any>>?
) : RecyclerView.Adapter<CourseListAdapter2.CourseViewHolder>() {

    private val inflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CourseViewHolder {
        val view = inflater.inflate(R.layout.course_item2, parent, false)
        return CourseViewHolder(view)
    }

    override fun onBindViewHolder(holder: CourseViewHolder, position: Int) {
        // Each missing key falls back to a default instead of failing: text becomes empty and the
        // hour and day counts become "0", so a map without "hours" shows "0课时".
        val course = courses?.get(position)
        val name = course?.get("courseName")?.toString() ?: ""
        holder.nameText.text = name

        val intro = course?.get("introduction")?.toString() ?: ""
        holder.introText.text = intro

        val hours = course?.get("hours")?.toString() ?: "0"
        val deadline = course?.get("deadline")?.toString() ?: "0"
        val price = course?.get("price")?.toString() ?: ""
        val originalPrice = course?.get("originalPrice")?.toString() ?: ""
        val cover = course?.get("courseCover")?.toString() ?: ""

        holder.hoursText.text = "${hours}课时"
        holder.deadlineText.text = "有限期：${deadline}天"
        holder.priceText.text = "¥$price"
        holder.originalPriceText.text = CoverUtils.setStrikethrough("", "¥$originalPrice")

        // 使用ImageLoaderUtil加载封面图片
        ImageLoaderUtil.showImageView(context, cover, holder.coverImage)

        // The id is read at bind time and captured by the listener, so a recycled row opens the
        // course it was last bound to; a missing id is passed on as an empty string.
        val courseId = course?.get("courseId")?.toString() ?: ""
        // 点击事件
        holder.rootView.setOnClickListener {
            CourseIntroduceActivity.start(context, courseId)
        }
    }

    override fun getItemCount(): Int = courses?.size ?: 0

    class CourseViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val coverImage: SelectableRoundedImageView = rootView.findViewById(R.id.cover_image)
        val nameText: TextView = rootView.findViewById(R.id.name_text)
        val introText: TextView = rootView.findViewById(R.id.intro_text)
        val hoursText: TextView = rootView.findViewById(R.id.hours_text)
        val deadlineText: TextView = rootView.findViewById(R.id.deadline_text)
        val priceText: TextView = rootView.findViewById(R.id.price_text)
        val originalPriceText: TextView = rootView.findViewById(R.id.original_price_text)
    }
}
