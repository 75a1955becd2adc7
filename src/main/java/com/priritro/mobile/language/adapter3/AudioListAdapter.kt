/*
 * Shows a list of audio entries, each held as a hash map with keys such as audioName, audioId,
 * fileSize, isCheck and cover/audio paths, in rows of a recycler list. In edit mode a select box
 * appears on each row, and the check state is stored in the map itself as "1" for checked or ""
 * for unchecked. Check changes replace the row's map with a mutable copy and then refresh the
 * affected rows, so binding always reads the state back from the data. Tapping a cover either
 * opens AudioPlayActivity with the whole list serialized as JSON, or hands a single AudioInfo to a
 * registered select listener.
 */
package com.priritro.mobile.language.adapter3

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.priritro.mobile.language.R
import com.priritro.mobile.language.audio.activity.AudioPlayActivity
import com.priritro.mobile.language.audio.model.AudioInfo
import com.priritro.mobile.language.audio.model.AudioParentInfo
import com.priritro.mobile.language.base.BaseRecyclerAdapter
import com.priritro.mobile.language.base.BaseViewHolder
import com.priritro.mobile.language.base.listener.TextIntListener
import com.priritro.mobile.language.utils.DataCleanManager

/**
 * Items are treated as maps even though the list is typed as Any; binding and every check method
 * cast each element to HashMap.
 */
class AudioListAdapter(context: Context, list: ArrayList<out Any>) : BaseRecyclerAdapter<Any>(context, list as ArrayList<Any>) {
    private var longClickListener: TextIntListener? = null
    private var itemCheckListener: TextIntListener? = null

    private var editMode: Boolean = false

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Any> {
        return AudioViewHolder(parent, R.layout.audio_item_layout)
    }

    @SuppressLint("SetTextI18n", "WrongConstant")
    override fun bindItem(holder: BaseViewHolder<Any>, position: Int) {
        // Holders of any other type are left untouched by this method.
        if (holder is AudioViewHolder) {
            val dataMap = dataList?.get(position) as HashMap<*, *>
            val audioName = dataMap["audioName"]?.toString() ?: ""
            holder.nameText?.text = audioName
            val isCheck = dataMap["isCheck"]?.toString() ?: ""
            val audioId = dataMap["audioId"]?.toString() ?: ""
            val fileSize = dataMap["fileSize"]?.toString() ?: ""
            if (TextUtils.isEmpty(fileSize)) {
                holder.sizeText?.text = "未知"
            } else {
                // A missing or empty size shows a fixed placeholder label instead of being parsed.
                holder.sizeText?.text = DataCleanManager.getFormatSize(fileSize.toDouble())
            }
            bindSelectLayout(holder.selectLayout, position, audioId)
            // Selection is restored from the map on every bind, so a recycled row never keeps
            // another item's check mark.
            holder.selectLayout?.isSelected = isCheck == "1"
            // Returning true consumes the long press, and the listener receives the id, an empty
            // text and the position.
            holder.rootView?.setOnLongClickListener {
                longClickListener?.onTextPair(audioId, "", position)
                true
            }
            holder.coverImage?.setOnClickListener {
                val coverPath = dataMap["coverPath"]?.toString() ?: ""
                val audioPath = dataMap["audioPath"]?.toString() ?: ""
                val localCoverPath = dataMap["localCoverPath"]?.toString() ?: ""
                val localAudioPath = dataMap["localAudioPath"]?.toString() ?: ""
                // The local cover wins when present; for example, with localCoverPath "" the
                // remote coverPath is used.
                val realCoverPath = if (TextUtils.isEmpty(localCoverPath)) {
                    coverPath
                } else {
                    localCoverPath
                }
                // Without a select listener the tap starts playback, and with one it only reports
                // the chosen item.
                if (audioSelectListener == null) {
                    val parentId = dataMap["parentId"]?.toString() ?: ""
                    val courseName = dataMap["courseName"]?.toString() ?: ""
                    val parentInfo = AudioParentInfo(
                        parentId,
                        courseName,
                        realCoverPath,
                        "",
                        "0",
                        "",
                    )
                    val currentInfo = AudioInfo(
                        audioId,
                        realCoverPath,
                        audioPath,
                        audioName,
                        localAudioPath,
                        "0",
                        "",
                    )
                    parentInfo.audio = currentInfo
                    // The whole current list, including each map's isCheck flag, is serialized so
                    // the player gets every entry and not just the tapped one.
                    parentInfo.audioListStr = Gson().toJson(dataList)
                    AudioPlayActivity.start(context, parentInfo, true)
                } else {
                    val currentInfo = AudioInfo(
                        audioId,
                        realCoverPath,
                        audioPath,
                        audioName,
                        localAudioPath,
                        "0",
                        "",
                    )
                    audioSelectListener?.onAudioSelected(currentInfo)
                }
            }
        }
    }

    /**
     * When this is non-null, cover taps stop launching the player.
     */
    private var audioSelectListener: OnAudioSelectListener? = null
    @SuppressLint("WrongConstant")
    private fun bindSelectLayout(selectLayout: FrameLayout?, position: Int, audioId: String) {
        if (editMode) {
            selectLayout?.visibility = View.VISIBLE
            // Toggles the item's check state and reports the new state
            selectLayout?.setOnClickListener { v: View ->
                if (v.isSelected) {
                    // setItemCheck triggers a rebind of this row, and that rebind sets the box's
                    // selected state from the updated map.
                    setItemCheck(position, "")
                    itemCheckListener?.onTextPair(audioId, "", position)
                } else {
                    setItemCheck(position, "1")
                    itemCheckListener?.onTextPair(audioId, "1", position)
                }
            }
        } else {
            selectLayout?.visibility = View.GONE
        }
    }

    // The footer sits right after the last data item
    fun isFooterPosition(position: Int): Boolean {
        // If the list is null the comparison is against -1, so no non-negative position counts as
        // the footer.
        return position == dataList?.size ?: -1
    }

    /**
     * An empty or null list still triggers a refresh.
     */
    fun setAllCheck(isCheck: String) {
        if (dataList == null || dataList!!.isEmpty()) {
            notifyDataSetChanged()
            return
        }
        for (index in dataList!!.indices) {
            val dataMap = dataList?.get(index) as HashMap<*, *>
            val newDataMap = dataMap.toMutableMap()
            newDataMap["isCheck"] = isCheck
            // toMutableMap returns a LinkedHashMap, which is a HashMap subclass, so the later
            // casts to HashMap still succeed on the replaced element.
            dataList!!.set(index, newDataMap)
        }
        notifyDataSetChanged()
    }

    fun setItemCheck(position: Int, isCheck: String) {
        if (position < 0 || position > dataList?.size ?: 65550) {
            return
        }
        // The map is copied instead of edited in place, and the copy replaces the element at this
        // position.
        val dataMap = dataList?.get(position) as HashMap<*, *>
        val newDataMap = dataMap.toMutableMap()
        newDataMap["isCheck"] = isCheck
        dataList!!.set(position, newDataMap)
        notifyItemChanged(position)
    }


    fun setEditMode(editMode: Boolean, keepCheck: Boolean) {
        // A repeated call with the same mode does nothing, so existing checks are not cleared by
        // it.
        if (this.editMode == editMode) {
            return
        }
        // Checks are cleared before the mode flips, and the refresh below then redraws the rows
        // with or without select boxes.
        if (!keepCheck) {
            setAllCheck("")
        }
        this.editMode = editMode
        notifyDataSetChanged()
    }

    /**
     * Fills the caller's map with audioId to index pairs; a duplicate id keeps the last index, and
     * a missing id is stored under "".
     */
    fun fillSelectItems(selectItems: HashMap<String, Int>) {
        if (dataList == null) {
            return
        }
        for (index in dataList!!.indices) {
            val dataMap = dataList?.get(index) as HashMap<*, *>
            val audioId = dataMap["audioId"]?.toString() ?: ""
            selectItems.put(audioId, index)
        }
    }

    fun setItemCheckListener(listener: TextIntListener?) {
        itemCheckListener = listener
    }

    fun setAudioSelectListener(listener: OnAudioSelectListener?) {
        audioSelectListener = listener
    }

    fun setLongClickListener(listener: TextIntListener?) {
        longClickListener = listener
    }

    fun getAudioName(index: Int?): String {
        // Returns "" for a null index or an empty list, and also when the map has no name.
        if (index == null || dataList == null || dataList!!.isEmpty()) {
            return ""
        }
        val dataMap = dataList?.get(index) as HashMap<*, *>
        return dataMap["audioName"]?.toString() ?: ""
    }

    interface OnAudioSelectListener {
        fun onAudioSelected(audioInfo: AudioInfo)
    }

    /**
     * Only initView assigns these views because the setters are private, and it looks each one up
     * by id in the row layout.
     */
    class AudioViewHolder(parent: ViewGroup, layoutId: Int) : BaseViewHolder<Any>(parent, layoutId) {
        var nameText: TextView? = null
            private set
        var sizeText: TextView? = null
            private set
        var coverImage: ImageView? = null
            private set
        var selectLayout: FrameLayout? = null
            private set
        var rootView: View? = null
            private set
        override fun initView(view: View) {
            rootView = view
            nameText = view.findViewById(R.id.audio_name)
            sizeText = view.findViewById(R.id.audio_size)
            coverImage = view.findViewById(R.id.audio_cover)
            selectLayout = view.findViewById(R.id.audio_select_layout)
        }
    }
}
