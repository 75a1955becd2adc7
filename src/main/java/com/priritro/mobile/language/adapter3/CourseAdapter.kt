/*
 * Shows course entries held as maps, each drawn as a video or audio row chosen by its "courseType"
 * value, with a selection control that is visible only in edit mode. Binding reads the map fields
 * with fallback values, fills the texts and cover, and wires a tap to open the matching
 * introduction page and a long press to report the collectId. In edit mode, tapping the selection
 * control writes the new "isCheck" into a mutable copy of the map, puts the copy back into the
 * list, redraws that row and reports the change. setAllCheckState and setEditMode rewrite or
 * redraw every row, and fillSelectMap builds a lookup from collectId to row index.
 */
package com.priritro.mobile.language.adapter3

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.joooonho.SelectableRoundedImageView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.audio.activity.AudioIntroduceActivity
import com.priritro.mobile.language.base.BaseRecyclerAdapter
import com.priritro.mobile.language.base.BaseViewHolder
import com.priritro.mobile.language.base.listener.TextIntListener
import com.priritro.mobile.language.course.activity.CourseIntroduceActivity
import com.priritro.mobile.language.utils.ImageLoaderUtil
import java.util.ArrayList
import java.util.HashMap
import org.xutils.common.util.DensityUtil

/**
 * 课例Adapter
 */
class CourseAdapter(context: Context, list: ArrayList<Any>) : BaseRecyclerAdapter<Any>(context, list) {

    //视频课例
    private val courseViewType = 0
    //音频课例
    private val audioViewType = 1
    //是否编辑模式
    private var editMode = false

    /**
     * Called with (collectId, new isCheck value, position) each time the selection control is
     * tapped in edit mode.
     */
    private var clickCollectListener: TextIntListener? = null
    /**
     * Called with (collectId, "", position) on a long press of any row, in or out of edit mode.
     */
    private var longClickCollectListener: TextIntListener? = null

    fun setClickCollectListener(clickCollectListener: TextIntListener?) {
        this.clickCollectListener = clickCollectListener
    }

    fun setLongClickCollectListener(longClickCollectListener: TextIntListener?) {
        this.longClickCollectListener = longClickCollectListener
    }

    @SuppressLint("SetTextI18n", "WrongConstant")
    override fun bindItem(holder: BaseViewHolder<Any>, position: Int) {

        if (holder is CourseViewHolder) {
            // Every item must be a Map; any other item at this position makes the cast throw.
            val courseMap = dataList?.get(position) as Map<*, *>
            val courseName = courseMap.get("courseName")?.toString() ?: ""
            holder.titleText?.text = courseName
            val introduction = courseMap.get("introduction")?.toString() ?: ""
            holder.introText?.text = introduction
            // Missing fields fall back to "0" hours, 0 days and empty strings, so a map holding
            // only courseName shows "0课时", a deadline text of "免费" and a hidden price.
            val hours = courseMap.get("hours")?.toString() ?: "0"
            // The deadline must be stored as an Int or be absent; a value of any other type makes
            // this cast throw.
            val deadline = courseMap["deadline"] as Int? ?: 0
            val price = courseMap.get("price")?.toString() ?: ""
            val cover = courseMap.get("courseCover")?.toString() ?: ""
            val isCheck = courseMap.get("isCheck")?.toString() ?: ""
            val collectId = courseMap.get("collectId")?.toString() ?: ""
            val courseId = courseMap.get("courseId")?.toString() ?: ""

            holder.hoursText?.text = "${hours}课时"
            holder.deadlineText?.text = "有限期：${deadline}天"
            holder.priceText?.text = "¥$price"
            ImageLoaderUtil.showImageView(context, cover, holder.coverImage)
            // An empty price marks the course as free: the deadline text written just above is
            // replaced and the price is hidden; otherwise a price of "99" shows as "¥99".
            if (TextUtils.isEmpty(price)) {
                holder.deadlineText?.text = "免费"
                holder.priceText?.visibility = View.GONE
            } else {
                holder.priceText?.visibility = View.VISIBLE
            }

            bindCollectButton(holder.collectLayout, position, collectId)
            // Only an "isCheck" value of exactly "1" shows the row as selected; the tap handler
            // reads this selected state to decide which way to toggle.
            holder.collectLayout?.isSelected = isCheck == "1"

            holder.itemView?.setOnClickListener {
                if (!TextUtils.isEmpty(courseId)) {
                    CourseIntroduceActivity.start(context, courseId)
                }
            }

            holder.itemView?.setOnLongClickListener {
                longClickCollectListener?.onTextPair(collectId, "", position)
                // Returning true consumes the long press, so the tap listener does not also fire.
                true
            }
        } else if (holder is AudioViewHolder) {
            // Audio rows follow the same steps as video rows but show no introduction and open the
            // audio introduction page.
            val courseMap = dataList?.get(position) as Map<*, *>
            val courseName = courseMap.get("courseName")?.toString() ?: ""
            holder.titleText?.text = courseName
            val hours = courseMap.get("hours")?.toString() ?: "0"
            val deadline = courseMap["deadline"] as Int? ?: 0
            val price = courseMap.get("price")?.toString() ?: ""
            val cover = courseMap.get("courseCover")?.toString() ?: ""
            val isCheck = courseMap.get("isCheck")?.toString() ?: ""
            val collectId = courseMap.get("collectId")?.toString() ?: ""
            val courseId = courseMap.get("courseId")?.toString() ?: ""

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

            bindCollectButton(holder.collectLayout, position, collectId)
            holder.collectLayout?.isSelected = isCheck == "1"

            holder.itemView?.setOnClickListener {
                if (!TextUtils.isEmpty(courseId)) {
                    AudioIntroduceActivity.start(context, courseId)
                }
            }

            holder.itemView?.setOnLongClickListener {
                longClickCollectListener?.onTextPair(collectId, "", position)
                true
            }
        }
    }

    @SuppressLint("WrongConstant")
    private fun bindCollectButton(collectLayout: FrameLayout?, position: Int, collectId: String) {
        // Outside edit mode the control is only hidden, and the tap listener from an earlier bind
        // stays attached to it.
        if (editMode) {
            collectLayout?.visibility = View.VISIBLE
            // The position captured at bind time is the one that is updated and reported, so it
            // must still match the row when the tap arrives.
            collectLayout?.setOnClickListener { view ->
                if (view.isSelected) {
                    // 取消选中
                    updateCheckedItem(position, "")
                    // updateCheckedItem redraws the row, and that rebind sets the control's
                    // selected state from the changed map.
                    clickCollectListener?.onTextPair(collectId, "", position)
                } else {
                    // 选中
                    updateCheckedItem(position, "1")
                    clickCollectListener?.onTextPair(collectId, "1", position)
                }
            }
        } else {
            collectLayout?.visibility = View.GONE
        }
    }

    /**
     * 收藏编辑模式（所有的）选中状态切换
     */
    fun setAllCheckState(isCheck: String) {
        // With a null or empty list there is nothing to rewrite, so the list is only refreshed.
        if (dataList == null || dataList!!.isEmpty()) {
            refreshData()
            return
        }
        for (index in dataList!!.indices) {
            // Each map is replaced by a mutable copy rather than edited in place, because items
            // are read as read-only Map.
            val courseMap = (dataList?.get(index) as Map<*, *>).toMutableMap()
            courseMap["isCheck"] = isCheck
            dataList!![index] = courseMap
        }
        refreshData()
    }

    /**
     * 设置编辑模式
     */
    fun setEditMode(mode: Boolean, keepSelect: Boolean) {
        // An unchanged mode returns at once and leaves the selection untouched, even when
        // keepSelect is false.
        if (editMode == mode) {
            // 模式无改变
            return
        }
        // The selection is cleared while the old mode is still set, so its refresh draws the old
        // mode before the refresh below redraws the rows with the new one.
        if (!keepSelect) {
            // 先清除相关状态
            setAllCheckState("")
        }
        editMode = mode
        refreshData()
    }

    fun updateCheckedItem(position: Int, isCheck: String) {
        // The upper bound allows position == size, which the get below then rejects; when dataList is
        // null the bound falls back to 65550 and the cast of the missing item fails instead of
        // returning early.
        if (position < 0 || position > dataList?.size ?: 65550) {
            return
        }
        // The row's map is swapped for an edited copy, and only that row is redrawn.
        val courseMap = (dataList?.get(position) as Map<*, *>).toMutableMap()
        courseMap["isCheck"] = isCheck
        dataList!![position] = courseMap
        notifyItemChanged(position)
    }

    /**
     * Maps each row's collectId to its index; when collectIds repeat the last index wins, rows
     * with no collectId all share the key "", and entries already in the map stay unless a row
     * overwrites them.
     */
    fun fillSelectMap(selectItems: HashMap<String, Int>) {
        if (dataList == null) {
            return
        }
        for (index in dataList!!.indices) {
            val courseMap = dataList?.get(index) as Map<*, *>
            val collectId = courseMap.get("collectId")?.toString() ?: ""
            selectItems[collectId] = index
        }
    }

    fun isFooterPosition(position: Int): Boolean {
        // True only for the index one past the last item; with a null list it compares against -1,
        // so no valid position matches.
        return position == dataList?.size ?: -1
    }

    override fun getItemViewType(position: Int): Int {
        // A null list gives a null item here, which falls through to the base class type.
        val item = dataList?.get(position)
        if (item is Map<*, *>) {
            // A missing "courseType" counts as "video", so only the exact value "audio" picks the
            // audio layout.
            val courseType = item.get("courseType")?.toString() ?: "video"
            return when (courseType) {
                "audio" -> {
                    audioViewType
                }
                else -> {
                    courseViewType
                }
            }
        }
        return super.getItemViewType(position)
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Any> {
        // Any view type other than the audio one, including one from the base class, gets the
        // video layout.
        return if (viewType == courseViewType) {
            CourseViewHolder(parent, R.layout.layout_item_course)
        } else if (viewType == audioViewType) {
            AudioViewHolder(parent, R.layout.layout_item_audio)
        } else {
            CourseViewHolder(parent, R.layout.layout_item_course)
        }
    }

    class CourseViewHolder(parent: ViewGroup, layout: Int) : BaseViewHolder<Any>(parent, layout) {
        var coverImage: SelectableRoundedImageView? = null
            private set
        var titleText: TextView? = null
            private set
        var introText: TextView? = null
            private set
        var hoursText: TextView? = null
            private set
        var deadlineText: TextView? = null
            private set
        var priceText: TextView? = null
            private set
        var collectLayout: FrameLayout? = null
            private set
        private var clickArea: View? = null

        /**
         * The title width leaves 212dp for the other views, so on a 1080px-wide screen at density
         * 3 the title is capped at about 1080 - 636 = 444px.
         */
        override fun initView(view: View) {
            coverImage = view.findViewById(R.id.image_cover)
            titleText = view.findViewById(R.id.text_title)
            introText = view.findViewById(R.id.text_introduction)
            hoursText = view.findViewById(R.id.text_hours)
            deadlineText = view.findViewById(R.id.text_deadline)
            priceText = view.findViewById(R.id.text_price)
            collectLayout = view.findViewById(R.id.layout_collect)
            clickArea = view.findViewById(R.id.view_click_area)

            // 设定标题View的最大宽度
            titleText?.maxWidth = DensityUtil.getScreenWidth() - DensityUtil.dip2px(137f + 75f)
        }
    }

    class AudioViewHolder(parent: ViewGroup, layout: Int) : BaseViewHolder<Any>(parent, layout) {
        var coverImage: SelectableRoundedImageView? = null
            private set
        var titleText: TextView? = null
            private set
        var hoursText: TextView? = null
            private set
        var deadlineText: TextView? = null
            private set
        var priceText: TextView? = null
            private set
        var collectLayout: FrameLayout? = null
            private set

        /**
         * The audio title leaves 143dp for the other views, so on a 1080px-wide screen at density
         * 3 it is capped at about 1080 - 429 = 651px.
         */
        override fun initView(view: View) {
            coverImage = view.findViewById(R.id.image_cover)
            titleText = view.findViewById(R.id.text_title)
            hoursText = view.findViewById(R.id.text_hours)
            deadlineText = view.findViewById(R.id.text_deadline)
            priceText = view.findViewById(R.id.text_price)
            collectLayout = view.findViewById(R.id.layout_collect)
            // 设定标题View的最大宽度
            titleText?.maxWidth = DensityUtil.getScreenWidth() - DensityUtil.dip2px(68f + 75f)
        }
    }
}
