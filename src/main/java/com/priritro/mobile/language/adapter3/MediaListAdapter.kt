/*
 * Shows a list of MediaPlayerInfo entries as video or audio rows, with the row kind chosen from
 * each entry's courseType in getItemViewType and built by createItemViewHolder. bindItem fills in
 * the cover, the names, the play position and the progress, and wires the row tap, play tap and
 * long press to the listeners or activities. In edit mode each row shows a collect layout. Tapping
 * it flips the entry's isCheck between "" and "1", redraws that row and reports the change to
 * collectListener. setEditMode and setAllChecked change the check state of every entry, and
 * fillSelectItems maps each mediaId to its position.
 */
package com.priritro.mobile.language.adapter3

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.blankj.utilcode.util.TimeUtils
import com.joooonho.SelectableRoundedImageView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.audio.activity.AudioIntroduceActivity
import com.priritro.mobile.language.base.BaseRecyclerAdapter
import com.priritro.mobile.language.base.BaseViewHolder
import com.priritro.mobile.language.base.listener.TextIntListener
import com.priritro.mobile.language.base.model.MediaPlayerInfo
import com.priritro.mobile.language.course.activity.CourseIntroduceActivity
import com.priritro.mobile.language.utils.ImageLoaderUtil
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Every entry is expected to be a MediaPlayerInfo, because bindItem, setItemChecked, setAllChecked
 * and fillSelectItems cast each entry with as and would throw on any other type.
 */
class MediaListAdapter(context: Context, list: ArrayList<Any>)
    : BaseRecyclerAdapter<Any>(context, list) {


    /* 播放点击 */
    private var clickListener: MediaItemListener? = null
    /* 长按事件 */
    private var longClickListener: TextIntListener? = null

    fun setMediaItemListener(listener: MediaItemListener?) {
        this.clickListener = listener
    }

    fun setOnLongClickListener(listener: TextIntListener?) {
        this.longClickListener = listener
    }

    /**
     * View type ids returned by getItemViewType, used by createItemViewHolder and passed to
     * MediaItemListener so the receiver knows the row kind.
     */
    private var videoType = 0
    private val audioType = 1

    /* 处于编辑模式中 */
    private var editMode: Boolean = false

    /* 数据回调 */
    private var collectListener: TextIntListener? = null

    /* 单独设置某个item是否选中 */
    fun setItemChecked(position: Int, isCheck: String) {
        if (position in 0..(dataList?.size ?: 65550)) {
            // The item is changed in place and stored back at the same position, then only that
            // row is rebound, which refreshes the collect layout's selected state.
            val item = dataList?.get(position) as MediaPlayerInfo
            item.isCheck = isCheck
            dataList!![position] = item
            notifyItemChanged(position)
        }
    }

    /** 设置编辑模式 */
    fun setEditMode(isEdit: Boolean, isIgnoreClear: Boolean) {
        // When the mode does not change, this returns early, so checks are not cleared and nothing
        // is redrawn.
        if (editMode == isEdit) return
        // Unless isIgnoreClear is true, every entry is unchecked before the mode changes; the full
        // redraw then shows or hides every collect layout.
        if (!isIgnoreClear) setAllChecked("")
        this.editMode = isEdit
        notifyDataSetChanged()
    }

    @SuppressLint("WrongConstant", "SetTextI18n")
    override fun bindItem(holder: BaseViewHolder<Any>, index: Int) {
        when {
            holder is VideoViewHolder -> {
                val item = dataList?.get(index) as MediaPlayerInfo
                holder.courseNameView?.text = item.courseName ?: "课程名称--"
                holder.mediaNameView?.text = item.mediaName ?: ""
                val onLinePicPath = item.coverPath ?: ""
                val localPicPath = item.localCoverPath ?: ""
                // A local cover wins whenever it is non-empty: localCoverPath "" with coverPath
                // "a.jpg" loads "a.jpg", while a local path loads the local file.
                val coverPath = if (localPicPath.isEmpty()) onLinePicPath else localPicPath
                val isCheck = item.isCheck ?: ""
                val collectId = item.mediaId ?: ""
                ImageLoaderUtil.showImageView(context, coverPath, holder.coverView)
                bindCollectButton(holder.collectLayout, index, collectId)
                val currentTime = item.position
                val totalTime = item.duration //ms
                // Shows the position and the total as mm:ss, so a position of 65000 ms with a
                // duration of 300000 ms reads "01:05/05:00".
                holder.durationView?.text = "${TimeUtils.millis2String(currentTime, SimpleDateFormat("mm:ss", Locale.CHINESE))}/${
                    TimeUtils.millis2String(
                        totalTime,
                        SimpleDateFormat("mm:ss", Locale.CHINESE)
                    )
                }"
                // The bar works in milliseconds: max is the duration and progress is the position,
                // both narrowed to Int.
                holder.progressBar?.max = totalTime.toInt()
                holder.progressBar?.progress = currentTime.toInt()
                // The selected state mirrors isCheck == "1", and bindCollectButton's click handler
                // reads it to decide which way to toggle.
                holder.collectLayout?.isSelected = isCheck == "1"
                holder.rootView?.setOnClickListener {
                    CourseIntroduceActivity.start(context, item.parentId ?: "")
                }
                holder.playView?.setOnClickListener {
                    clickListener?.onItemAction(item, videoType)
                }
                // A long press hands mediaId, an empty string and the row index to
                // longClickListener, and returns true to consume the press.
                holder.rootView?.setOnLongClickListener {
                    longClickListener?.onTextPair(collectId, "", index)
                    true
                }
            }
            holder is AudioViewHolder -> {
                val item = dataList?.get(index) as MediaPlayerInfo
                holder.nameView?.text = item.mediaName ?: ""
                val onLinePicPath = item.coverPath ?: ""
                val localPicPath = item.localCoverPath ?: ""
                val coverPath = if (localPicPath.isEmpty()) onLinePicPath else localPicPath
                val isCheck = item.isCheck ?: ""
                val collectId = item.mediaId ?: ""
                ImageLoaderUtil.showImageView(context, coverPath, holder.coverView)
                bindCollectButton(holder.collectLayout, index, collectId)
                val currentTime = item.position
                val totalTime = item.duration //ms
                // Audio rows show only the current position, not position over total.
                holder.durationView?.text = TimeUtils.millis2String(currentTime, SimpleDateFormat("mm:ss", Locale.CHINESE))
                holder.progressBar?.max = totalTime.toInt()
                holder.progressBar?.progress = currentTime.toInt()
                holder.collectLayout?.isSelected = isCheck == "1"
                holder.rootView?.setOnClickListener {
                    // The row tap opens the audio introduction for parentId, while the play tap
                    // reports audioType.
                    AudioIntroduceActivity.start(context, item.parentId ?: "")
                }
                holder.playView?.setOnClickListener {
                    clickListener?.onItemAction(item, audioType)
                }
                holder.rootView?.setOnLongClickListener {
                    longClickListener?.onTextPair(collectId, "", index)
                    true
                }
            }
        }
    }

    fun setAllChecked(isCheck: String) {
        // A null or empty list still triggers a redraw, so any bound rows are refreshed.
        if (dataList.isNullOrEmpty()) {
            notifyDataSetChanged()
            return
        }
        /* 所有item设置为同一选中状态 */
        for ((position, value) in dataList!!.withIndex()) {
            val item = value as MediaPlayerInfo
            item.isCheck = isCheck
            dataList!![position] = item
        }
        notifyDataSetChanged()
    }


    fun setCollectListener(collectListener: TextIntListener?) {
        this.collectListener = collectListener
    }

    /** 是否是最后的 */
    fun isEndPosition(position: Int): Boolean {
        // True only for the position one past the last index, for example 5 for a list of 5; with
        // a null list it compares against -1.
        return position == (dataList?.size ?: -1)
    }

    /**
     * Adds mediaId to index for every entry without clearing the map first. A null mediaId uses
     * the key "", and a repeated id keeps the later index.
     */
    fun fillSelectItems(selectItems: HashMap<String, Int>) {
        dataList ?: return
        for ((index, value) in dataList!!.withIndex()) {
            val media = value as MediaPlayerInfo
            val key = media.mediaId ?: ""
            selectItems[key] = index
        }
    }


    @SuppressLint("WrongConstant")
    private fun bindCollectButton(layout: FrameLayout?, index: Int, collectId: String) {
        // The click handler captures the index and collectId from bind time; setItemChecked's
        // notifyItemChanged rebinds the row and attaches fresh values.
        if (editMode) {
            layout?.visibility = View.VISIBLE
            layout?.setOnClickListener {
                // A selected layout means the entry is checked, so a tap unchecks it and reports
                // ""; otherwise it checks it and reports "1".
                if (it.isSelected) {
                    setItemChecked(index, "")
                    /*回调数据*/
                    collectListener?.onTextPair(collectId, "", index)
                } else {
                    setItemChecked(index, "1")
                    collectListener?.onTextPair(collectId, "1", index)
                }
            }
        } else {
            layout?.visibility = View.GONE
        }
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Any> {
        return when {
            // Any type other than audioType falls back to the video layout.
            viewType == videoType -> VideoViewHolder(parent, R.layout.item_list_video)
            viewType == audioType -> AudioViewHolder(parent, R.layout.item_audio_list)
            else -> VideoViewHolder(parent, R.layout.item_list_video)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // An audio courseType gives audioType; a null or any other courseType gives videoType; a
        // non-MediaPlayerInfo entry gets the base class's type.
        val item = if (dataList == null) {
            null
        } else dataList!![position]
        if (item is MediaPlayerInfo) {
            val type = item.courseType ?: "video"
            return if (type == "audio") audioType else videoType
        }
        return super.getItemViewType(position)
    }

    class VideoViewHolder(parent: ViewGroup, layout: Int) : BaseViewHolder<Any>(parent, layout) {

        var rootView: View? = null
        var coverView: SelectableRoundedImageView? = null
        var courseNameView: TextView? = null
        var mediaNameView: TextView? = null
        var durationView: TextView? = null
        var progressBar: ProgressBar? = null
        var tagView: TextView? = null
        var playView: TextView? = null
        var collectLayout: FrameLayout? = null

        /**
         * Called by the base holder to look up the child views of item_list_video; the fields stay
         * null if an id is missing, and bindItem skips them through safe calls.
         */
        override fun initView(view: View) {
            rootView = view
            coverView = view.findViewById(R.id.iv_cover)
            courseNameView = view.findViewById(R.id.tv_course_name)
            mediaNameView = view.findViewById(R.id.tv_media_name)
            durationView = view.findViewById(R.id.tv_duration)
            progressBar = view.findViewById(R.id.pb_item_progress1)
            tagView = view.findViewById(R.id.tv_tag_info)
            playView = view.findViewById(R.id.tv_play)
            collectLayout = view.findViewById(R.id.layout_collect)
        }
    }

    class AudioViewHolder(parent: ViewGroup, layout: Int) : BaseViewHolder<Any>(parent, layout) {

        var rootView: View? = null

        var coverView: SelectableRoundedImageView? = null
        var nameView: TextView? = null
        var durationView: TextView? = null
        var progressBar: ProgressBar? = null
        private var moreView: TextView? = null
        var infoView: TextView? = null
        var collectLayout: FrameLayout? = null


        /**
         * Exposes the private tv_play view under the same name as VideoViewHolder, so bindItem
         * attaches the play listener the same way for both rows.
         */
        val playView: TextView?
            get() = moreView

        override fun initView(view: View) {
            rootView = view

            coverView = view.findViewById(R.id.iv_cover)
            nameView = view.findViewById(R.id.tv_course_name)
            durationView = view.findViewById(R.id.tv_duration)
            progressBar = view.findViewById(R.id.pb_item_progress1)
            infoView = view.findViewById(R.id.tv_tag_info)
            moreView = view.findViewById(R.id.tv_play)
            collectLayout = view.findViewById(R.id.layout_collect)
        }
    }


    /**
     * Receives the tapped item and its view type, 0 for video or 1 for audio.
     */
    interface MediaItemListener {
        fun onItemAction(item: MediaPlayerInfo, viewType: Int)
    }
}
