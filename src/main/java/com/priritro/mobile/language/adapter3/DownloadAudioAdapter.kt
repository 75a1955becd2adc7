/*
 * Shows downloaded courses as rows built from map items, each with a cover, course name, lesson
 * count and downloaded count, and offers an edit mode in which every row shows a check box. The
 * check state lives in each item's "isCheck" entry, not in the views. A tap on the box writes that
 * entry through setItemCheck and reports it to the select listener, and the next bind reads it
 * back into the box's selected state. setEditMode, setAllCheck and setItemCheck change the data
 * first and then ask the list to redraw, so the next bind shows the change. A tap elsewhere on the
 * row opens the detail screen for that languageId.
 */
package com.priritro.mobile.language.adapter3

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.joooonho.SelectableRoundedImageView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.base.BaseRecyclerAdapter
import com.priritro.mobile.language.base.BaseViewHolder
import com.priritro.mobile.language.base.listener.TextIntListener
import com.priritro.mobile.language.personal.activity.DownLoadItemDetailActivity
import com.priritro.mobile.language.utils.ImageLoaderUtil

class DownloadAudioAdapter(context: Context, list: ArrayList<out Any>?) : BaseRecyclerAdapter<Any>(context, list as ArrayList<Any>?) {

    /**
     * Whether rows show their check box; only setEditMode changes it.
     */
    private var editMode = false

    private var selectListener: TextIntListener? = null
    private var clickListener: TextIntListener? = null

    @SuppressLint("WrongConstant")
    override fun bindItem(holder: BaseViewHolder<Any>, position: Int) {
        if (holder is DownloadAudioViewHolder) {
            val item = dataList?.get(position)
            holder.apply {
                // Only HashMap items are bound; any other item leaves the recycled row showing its
                // old content.
                if (item is HashMap<*, *>) {
                    val courseName = item["courseName"]?.toString() ?: ""
                    val hours = item["hours"]?.toString() ?: ""
                    val localCoverPath = item["localCoverPath"]?.toString() ?: ""
                    val coverPath = item["coverPath"]?.toString() ?: ""
                    // The downloaded count is read from the key "count(languageId)", spelled
                    // exactly like that in the map.
                    val audioCount = item["count(languageId)"]?.toString() ?: ""
                    val languageId = item["languageId"]?.toString() ?: ""
                    // "1" marks a selected item
                    val isCheck = item["isCheck"]?.toString() ?: ""

                    // This runs on every bind, so the box's visibility and click handler follow
                    // the current editMode and this row's position.
                    bindCheckbox(getCheckLayout(), position, languageId)
                    getCheckLayout()?.apply {
                        setSelected(isCheck == "1")
                    }
                    getCourseNameText()?.text = courseName
                    getHoursText()?.text = "$hours" + "课时"
                    // A non-empty local cover path wins; otherwise the remote coverPath is loaded.
                    ImageLoaderUtil.showImageView(context, if (TextUtils.isEmpty(localCoverPath)) coverPath else localCoverPath, getCoverImage())
                    getDownloadedText()?.text = "已下载：$audioCount" + "课时"
                    getRootView()?.setOnClickListener {
                        DownLoadItemDetailActivity.start(context, languageId, courseName)
                    }
                }
            }
        }
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Any> {
        return DownloadAudioViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_download_audio, parent, false)
        )
    }

    class DownloadAudioViewHolder(itemView: View) : BaseViewHolder<Any>(itemView) {

        private var rootView: View? = null

        private var courseNameText: TextView? = null
        private var hoursText: TextView? = null
        private var downloadedText: TextView? = null
        private var coverImage: SelectableRoundedImageView? = null
        private var checkLayout: FrameLayout? = null

        fun getRootView(): View? {
            return rootView
        }

        fun getCourseNameText(): TextView? {
            return courseNameText
        }

        fun getHoursText(): TextView? {
            return hoursText
        }

        fun getDownloadedText(): TextView? {
            return downloadedText
        }

        fun getCoverImage(): SelectableRoundedImageView? {
            return coverImage
        }

        fun getCheckLayout(): FrameLayout? {
            return checkLayout
        }

        override fun initView(view: View) {
            rootView = view
            courseNameText = view.findViewById(R.id.course_name)
            hoursText = view.findViewById(R.id.hours)
            downloadedText = view.findViewById(R.id.downloaded)
            coverImage = view.findViewById(R.id.cover_image)
            checkLayout = view.findViewById(R.id.check_layout)
        }
    }

    /**
     * Shows and wires the box in edit mode and hides it otherwise; the handler captures position
     * and languageId from the bind that set it.
     */
    @SuppressLint("WrongConstant")
    private fun bindCheckbox(checkLayout: FrameLayout?, position: Int, languageId: String) {
        if (editMode) {
            checkLayout?.apply {
                setVisibility(View.VISIBLE)
            }
            checkLayout?.apply {
                setOnClickListener {
                    // The toggle reads the view's selected state, which the last bind set from
                    // isCheck, and writes the opposite value into the item. It then passes the
                    // listener the languageId, the new value ("1" or empty) and the position.
                    if (isSelected) {
                        setItemCheck(position, "")
                        selectListener?.onTextPair(languageId, "", position)
                    } else {
                        setItemCheck(position, "1")
                        selectListener?.onTextPair(languageId, "1", position)
                    }
                }
            }
        } else {
            checkLayout?.apply {
                setVisibility(View.GONE)
            }
        }
    }

    /**
     * If the mode already equals isEdit, this returns at once and keepCheck has no effect.
     * Otherwise, when keepCheck is false, every item's check is cleared before the switch. Both
     * steps redraw the list.
     */
    fun setEditMode(isEdit: Boolean, keepCheck: Boolean) {
        if (editMode == isEdit) {
            return
        }
        if (!keepCheck) {
            setAllCheck("")
        }
        editMode = isEdit
        notifyDataSetChanged()
    }

    fun setAllCheck(isCheck: String) {
        // With no items it still redraws, so a mode change made just before is shown.
        if (dataList == null || dataList?.isEmpty()!!) {
            notifyDataSetChanged()
            return
        }
        for (i in dataList?.indices!!) {
            // items are replaced by mutable copies carrying the new check state
            val item = (dataList?.get(i) as HashMap<String, Any>).toMutableMap()
            // An empty string clears the check, and "1" sets it, matching what bindItem compares
            // against.
            item["isCheck"] = isCheck
            dataList!!.set(i, item)
        }
        notifyDataSetChanged()
    }

    fun setItemCheck(position: Int, isCheck: String) {
        if (position < 0 || position > (dataList?.size ?: 65550)) {
            return
        }
        val item = (dataList?.get(position) as HashMap<String, Any>).toMutableMap()
        item["isCheck"] = isCheck
        dataList!!.set(position, item)
        // Only this row is redrawn, unlike setAllCheck, which refreshes every row; a header shifts
        // the row's adapter position by one.
        notifyItemChanged(position + itemCount - dataList!!.size)
    }

    fun setSelectListener(selectListener: TextIntListener?) {
        this.selectListener = selectListener
    }

    fun setClickListener(clickListener: TextIntListener?) {
        this.clickListener = clickListener
    }

    /**
     * Fills the given map with languageId to index in the data list. An item without a languageId
     * is stored under an empty key. If two items share an id, the later index wins. Nothing is
     * cleared first, so entries already in the map stay.
     */
    fun fillSelectItems(selectItems: HashMap<String, Int>) {
        if (dataList == null) {
            return
        }
        for (i in dataList?.indices!!) {
            val item = dataList?.get(i) as HashMap<String, Any>
            selectItems[item["languageId"]?.toString() ?: ""] = i
        }
    }

    /**
     * True when position equals the number of data items, e.g. 5 for a list of five. A null list
     * gives -1, which no position counted from zero can reach.
     */
    fun isLastPosition(position: Int): Boolean {
        return position == (dataList?.size ?: -1)
    }
}
