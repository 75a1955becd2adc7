/*
 * Shows a mixed list of course sections and course cards built from maps, choosing each row's
 * layout from the map's "type" entry. getItemViewType reads that entry, onCreateViewHolder maps it
 * to a section, course or placeholder holder, and onBindViewHolder sends section and course
 * holders to bindSection or bindCourse. Placeholder holders wrap a view given from outside and are
 * never bound, so the matching header or footer view must be set before such a row is created.
 * setItems swaps the list without notifying the RecyclerView, so the caller has to trigger the
 * refresh.
 */
package com.priritro.mobile.language.adapter2

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.joooonho.SelectableRoundedImageView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.course.activity.CourseIntroduceActivity
import com.priritro.mobile.language.course.activity.CourseListActivity
import com.priritro.mobile.language.utils.CoverUtils
import com.priritro.mobile.language.utils.ImageLoaderUtil

/**
 *Description: 课程列表
 */
class CourseListAdapter(
    private val context: Context,
    private var items: ArrayList<HashMap<String, Any>>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * One inflater from the adapter's context, reused for every inflated row.
     */
    private val inflater = LayoutInflater.from(context)

    /**
     * These constants are the values expected in each item's "type" entry; any other Int falls
     * through to a section row in onCreateViewHolder.
     */
    val headerType = 0
    val sectionType = 1
    val courseType = 2
    /**
     * Left and right item types both give a CourseViewHolder and differ only in the inflated
     * layout, so bindCourse serves both.
     */
    private val leftItemType = 3
    private val rightItemType = 4
    val footerType = 5

    /**
     * Stored exactly as passed; a null view here makes creating the placeholder that wraps it fail
     * on the non-null assertion.
     */
    private var headerView: View? = null
    private var footerView: View? = null

    fun setHeaderView(view: View?) {
        headerView = view
    }

    fun setFooterView(view: View?) {
        footerView = view
    }

    fun setItems(list: ArrayList<HashMap<String, Any>>?) {
        items = list
    }

    /**
     * A null list gives zero rows rather than an error.
     */
    override fun getItemCount(): Int = items?.size ?: 0

    /**
     * The "type" value is cast straight to Int, so every row's map must carry an Int under "type".
     */
    override fun getItemViewType(position: Int): Int =
        items?.get(position)?.get("type") as Int

    /**
     * Placeholder rows return at once because their content is a ready view, not data from the
     * list.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PlaceholderViewHolder) {
            return
        } else if (holder is SectionViewHolder) {
            bindSection(holder, position)
        } else if (holder is CourseViewHolder) {
            bindCourse(holder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Header type wraps the stored footerView and courseType wraps headerView, so each of
            // these is created only after the matching setter received a view.
            headerType -> PlaceholderViewHolder(footerView)
            sectionType -> SectionViewHolder(
                inflater.inflate(
                    R.layout.item_course_section,
                    parent,
                    false,
                ),
            )

            leftItemType -> CourseViewHolder(
                inflater.inflate(
                    R.layout.item_course_left,
                    parent,
                    false,
                ),
            )

            rightItemType -> CourseViewHolder(
                inflater.inflate(
                    R.layout.item_course_right,
                    parent,
                    false,
                ),
            )

            courseType -> PlaceholderViewHolder(headerView)
            // Footer type inflates a fixed hint layout instead of using the stored footerView.
            footerType -> PlaceholderViewHolder(
                inflater.inflate(
                    R.layout.tv_course_hint,
                    parent,
                    false,
                ),
            )

            else -> SectionViewHolder(inflater.inflate(R.layout.item_course_section, parent, false))
        }
    }

    @SuppressLint("WrongConstant")
    private fun bindSection(holder: SectionViewHolder, position: Int) {
        val item = items?.get(position)
        // A blank languageId hides the tag and icon and also turns the row's click into a no-op in
        // onSectionClick.
        val languageId = item?.get("languageId")?.toString() ?: ""
        val itemName = item?.get("itemName")?.toString() ?: ""
        holder.nameView.text = itemName
        holder.titleView.text = item?.get("itemTitle")?.toString() ?: ""
        if (TextUtils.isEmpty(languageId)) {
            holder.tagView.visibility = View.GONE
            holder.iconView.visibility = View.GONE
        } else {
            holder.tagView.visibility = View.VISIBLE
            holder.iconView.visibility = View.VISIBLE
        }
        // The listener is reset on every bind so a recycled holder never opens the previous row's
        // language.
        holder.rootView.setOnClickListener { view ->
            onSectionClick(languageId, itemName, view)
        }
    }

    private fun onSectionClick(
        languageId: String,
        itemName: String,
        view: View
    ) {
        if (!TextUtils.isEmpty(languageId)) {
            CourseListActivity.start(context, languageId, itemName)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun bindCourse(holder: CourseViewHolder, position: Int) {
        val item = items?.get(position)
        val courseCover = item?.get("courseCover")?.toString() ?: ""
        ImageLoaderUtil.showImageView(context, courseCover, holder.coverView)
        // Missing prices fall back to "--", so a course with no price shows "¥--".
        val price = item?.get("price")?.toString() ?: "--"
        val originalPrice = item?.get("originalPrice")?.toString() ?: "--"
        holder.originalPriceView.text =
            CoverUtils.setStrikethrough("\u00A5", originalPrice)
        holder.priceView.text = "\u00A5$price"
        // An empty courseId still opens the introduce screen, unlike section clicks, which are
        // skipped when languageId is blank.
        val courseId = item?.get("courseId")?.toString() ?: ""
        holder.rootView.setOnClickListener { view ->
            onCourseClick(courseId, view)
        }
    }

    private fun onCourseClick(courseId: String, view: View) {
        CourseIntroduceActivity.start(context, courseId)
    }

    /**
     * Child views are looked up once per holder and reused on every rebind.
     */
    class SectionViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {

        val nameView = rootView.findViewById<TextView>(R.id.nameView)
        val titleView = rootView.findViewById<TextView>(R.id.titleView)
        val tagView = rootView.findViewById<TextView>(R.id.tagView)
        val iconView = rootView.findViewById<ImageView>(R.id.iconView)

    }

    class CourseViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {

        val coverView = rootView.findViewById<SelectableRoundedImageView>(R.id.coverView)
        val originalPriceView: TextView = rootView.findViewById(R.id.tv_original_price)
        val priceView: TextView = rootView.findViewById(R.id.tv_price)

    }

    /**
     * The !! makes a null view throw here, when the placeholder is created.
     */
    class PlaceholderViewHolder(view: View?) : RecyclerView.ViewHolder(view!!)

}
