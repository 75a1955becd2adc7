/*
 * Shows a list of audio downloads whose rows are string-keyed maps, using one row layout for
 * finished items and another for items still in progress. The map's "state" value picks the layout
 * and, for unfinished rows, the status label and what a tap sends to AudioDownLoadService. Edit
 * mode shows per-row check boxes; a toggle writes "isCheck" back into the row map and reports it
 * to the select listener. Download events come in through updateDownloadState, which swaps in a
 * copied row with the new state and rebinds it, so a row can move from the in-progress layout to
 * the finished one.
 */
package com.priritro.mobile.language.adapter3

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.joooonho.SelectableRoundedImageView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.audio.model.AudioDownloadInfo
import com.priritro.mobile.language.audio.service.AudioDownLoadService
import com.priritro.mobile.language.base.BaseRecyclerAdapter
import com.priritro.mobile.language.base.BaseViewHolder
import com.priritro.mobile.language.base.event.AudioDownLoadEvent
import com.priritro.mobile.language.base.listener.TextIntListener
import com.priritro.mobile.language.utils.DataCleanManager
import com.priritro.mobile.language.utils.GeneralUtils

/**
 * 文件下载Adapter
 */
class AudioDownloadAdapter2(context: Context, list: ArrayList<out Any>) :
    BaseRecyclerAdapter<Any>(context, list as ArrayList<Any>) {
    /**
     * Receives (audioId, "1" or "", position) each time a row's check box is toggled in edit mode.
     */
    private var selectListener: TextIntListener? = null
    private var downloadListener: TextIntListener? = null

    /**
     * When false, check boxes are hidden and have no click handler; changed only through
     * setEditMode.
     */
    private var editMode: Boolean = false

    /**
     * View type for finished rows; any other type asked of createItemViewHolder also gets the
     * finished layout.
     */
    private var completeViewType = 0
    private val downloadViewType = 1

    override fun getItemViewType(position: Int): Int {
        val item = dataList?.get(position)
        if (item is Map<*, *>) {
            val state = item["state"]?.toString() ?: "0"
            // Only state "4" counts as finished; a missing state defaults to "0", so a row without
            // one uses the in-progress layout.
            return if (state == "4") completeViewType else downloadViewType
        }
        // Rows that are not maps fall back to the base adapter's view type.
        return super.getItemViewType(position)
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Any> {
        return when (viewType) {
            completeViewType -> CompletedViewHolder(parent, R.layout.listitem_download_completed)
            downloadViewType -> DownloadingViewHolder(parent, R.layout.listitem_download_download)
            else -> CompletedViewHolder(parent, R.layout.listitem_download_completed)
        }
    }

    @SuppressLint("SetTextI18n", "WrongConstant")
    override fun bindItem(holder: BaseViewHolder<Any>, position: Int) {

        // Without a context no row is bound, since colors and service intents below need it.
        context ?: return
        when (holder) {
            is CompletedViewHolder -> {
                // Rows are expected to be maps keyed by strings; the cast is unchecked.
                val map = dataList!![position] as Map<String, Any?>

                val audioName = map["audioName"]?.toString() ?: ""
                var fileSize = map["fileSize"]?.toString() ?: ""
                val isCheck = map["isCheck"]?.toString() ?: ""
                val audioId = map["audioId"]?.toString() ?: ""

                //多选框
                bindCheckBox(holder.checkLayout, position, audioId)

                if (TextUtils.isEmpty(fileSize)) {
                    holder.sizeText?.text = "未知"
                } else {
                    fileSize = DataCleanManager.getFormatSize(fileSize.toDouble())
                    holder.sizeText?.text = "$fileSize"
                }

                holder.nameText?.text = audioName

                // The check box's selected flag mirrors "isCheck", and the click handler from
                // bindCheckBox reads that flag when tapped.
                holder.checkLayout?.isSelected = isCheck == "1"
            }

            is DownloadingViewHolder -> {
                val map = dataList!![position] as Map<String, Any?>

                val audioName = map["audioName"]?.toString() ?: ""
                val isCheck = map["isCheck"]?.toString() ?: ""
                val audioId = map["audioId"]?.toString() ?: ""
                val parentId = map["parentId"]?.toString() ?: ""
                val coverPath = map["coverPath"]?.toString() ?: ""
                val audioPath = map["audioPath"]?.toString() ?: ""
                val courseName = map["courseName"]?.toString() ?: ""
                val hours = map["hours"]?.toString() ?: ""
                val state = map["state"]?.toString() ?: ""


                holder.nameText?.text = audioName

                holder.checkLayout?.isSelected = isCheck == "1"
                //多选框
                bindCheckBox(holder.checkLayout, position, audioId)

                //状态
                val statusText = holder.statusText
                // "1" waiting, "2" downloading and "3" paused each set label, color and
                // background; any other state leaves the status view as it is.
                when (state) {
                    "1" -> {
                        statusText?.text = "等待中"
                        statusText?.setTextColor(context!!.resources.getColor(R.color.login_border))
                        statusText?.setBackgroundResource(R.drawable.shape_download_btn)
                    }

                    "2" -> {
                        statusText?.text = "下载中"
                        statusText?.setTextColor(context!!.resources.getColor(R.color.login_border))
                        statusText?.setBackgroundResource(R.drawable.shape_download_btn)
                    }

                    "3" -> {
                        statusText?.text = "暂停中"
                        statusText?.setTextColor(context!!.resources.getColor(R.color.yellow))
                        statusText?.setBackgroundResource(R.drawable.shape_download_play)
                    }
                }

                // 点击时按当前状态向下载服务发送指令
                holder.actionView?.setOnClickListener {
                    // Uses the state captured at bind time; after updateDownloadState rebinds the
                    // row, this listener is replaced with one for the new state.
                    when (state) {
                        "1", "2" -> {
                            val i = Intent(context, AudioDownLoadService::class.java)
                            // Waiting or downloading rows are paused by sending their id, wrapped
                            // in a one-element array.
                            i.action = AudioDownLoadService.getPauseAction()
                            i.putExtra("audioId", arrayOf(audioId))
                            GeneralUtils.startService(context, i)
                        }

                        "3" -> {
                            val i = Intent(context, AudioDownLoadService::class.java)
                            // A paused row is restarted by sending a full AudioDownloadInfo
                            // rebuilt from the row's fields, with "0" as its last argument.
                            i.action = AudioDownLoadService.getIdListKey()
                            val audioDownloadInfo = AudioDownloadInfo(
                                audioId, courseName, coverPath, hours, audioPath, audioName, parentId, "0"
                            )
                            i.putExtra("audio", audioDownloadInfo)
                            GeneralUtils.startService(context, i)
                        }
                    }
                }
            }

        }
    }

    /**
     * 绑定多选按钮
     */
    @SuppressLint("WrongConstant")
    private fun bindCheckBox(checkLayout: FrameLayout?, position: Int, audioId: String) {
        // The handler does not flip the view itself: setItemChecked calls notifyItemChanged, and
        // the rebind sets isSelected from the stored value.
        if (editMode) {
            checkLayout?.visibility = View.VISIBLE
            checkLayout?.setOnClickListener {
                if (checkLayout.isSelected) {
                    setItemChecked(position, "")
                    selectListener?.onTextPair(audioId, "", position) //从选中容器中移除
                } else {
                    setItemChecked(position, "1")
                    selectListener?.onTextPair(audioId, "1", position)    //添加到选中容器里
                }
            }
        } else {
            checkLayout?.visibility = View.GONE
        }

    }

    /**
     * 全选
     */
    fun setAllItemsChecked(isCheck: String) {
        // With no rows, only refreshData runs, so the view still updates.
        if (dataList == null || dataList!!.isEmpty()) {
            refreshData()
            return
        }
        for (position in dataList!!.indices) {
            // Rows are changed in place, so each row map must accept puts.
            val map = dataList!![position] as MutableMap<String, Any?>
            map["isCheck"] = isCheck
            dataList!![position] = map
        }
        refreshData()
    }

    /**
     * 修改单个Item状态
     */
    fun setItemChecked(position: Int, isCheck: String) {
        // Accepts positions from 0 up to and including the list size; with no list the bound
        // becomes 65550.
        if (position in 0..(dataList?.size ?: 65550)) {
            val map = dataList!![position] as MutableMap<String, Any?>
            map["isCheck"] = isCheck
            dataList!![position] = map
            notifyItemChanged(position)//直接修改dataList后，其实可以直接调用：notifyDataSetChanged()；
        }
    }

    /**
     * 添加选择事件监听
     */
    fun setSelectListener(selectListener: TextIntListener?) {
        this.selectListener = selectListener
    }

    /**
     * 选处item的状态监听
     */
    fun setDownloadListener(downloadListener: TextIntListener?) {
        this.downloadListener = downloadListener
    }

    /**
     * 设置编辑模式
     *
     * @param editAble 是否可编辑
     * @param keepSelect 为false时清空所有选中状态
     */
    fun setEditMode(editAble: Boolean, keepSelect: Boolean) {
        // Repeating the current mode does nothing, and selection is not cleared either.
        if (editMode == editAble) {
            return
        }
        // Selection is cleared before the mode flips; turning edit mode off with keepSelect true
        // leaves the "isCheck" values stored.
        if (!keepSelect) {
            setAllItemsChecked("")
        }
        editMode = editAble
        refreshData()
    }

    /**
     * 根据AudioDownLoadEvent刷新对应条目的下载状态
     */
    fun updateDownloadState(event: AudioDownLoadEvent) {
        // No list, or an empty one, means there is no row to update.
        val list = dataList ?: return
        if(list.isEmpty()){
            return
        }

        for (p in list.indices) {
            val row = dataList?.get(p) as Map<String, Any>

            val audioId = row["audioId"]?.toString()
            // Rows with no audioId never match an event.
            if (audioId == null || audioId != event.audioId) {
                continue
            }
            // The new state goes into a copy of the row, not into the existing map. For example,
            // an event with state "4" for a downloading row makes getItemViewType return
            // completeViewType, so the row is rebound with the finished layout.
            val updatedRow = HashMap<String, Any?>()
            updatedRow.putAll(row)
            updatedRow["state"] = event.state
            updatedRow["localAudioPath"] = event.audioLocalPath
            dataList?.set(p, updatedRow)
            notifyItemChanged(p)
            // Only the first row with the event's audioId is updated.
            return
        }
    }

    /**
     * 是否是footer的Position
     */
    fun isFooterPosition(position: Int): Boolean {
        // The elvis operator binds tighter than ==, so with no list the position is compared with
        // -1 and a non-negative position never counts as the footer.
        return position == dataList?.size ?: -1
    }

    /**
     * Puts each row's audioId, mapped to its position, into the caller's map without clearing it
     * first. Rows with no id share the "" key, and a repeated id keeps the last position.
     */
    fun fillSelectItems(selectItems: HashMap<String, Int>) {
        val list = this.dataList ?: return

        for (i in list.indices) {
            val item = list[i] as Map<String, Any?>
            val audioId = item["audioId"]?.toString() ?: ""

            // For example, rows with ids "a", "b", "a" leave "a" mapped to 2 and "b" to 1.
            selectItems[audioId] = i
        }
    }

    /**
     * 已下载的ViewHolder
     */
    class CompletedViewHolder(parent: ViewGroup, layoutId: Int) : BaseViewHolder<Any>(parent, layoutId) {
        private var coverImage: SelectableRoundedImageView? = null
        var nameText: TextView? = null
            private set
        var sizeText: TextView? = null
            private set
        var checkLayout: FrameLayout? = null
            private set

        /**
         * Binds the child views by id; only name, size and check box are filled in bindItem.
         */
        override fun initView(view: View) {
            coverImage = view.findViewById(R.id.iv_cover)
            nameText = view.findViewById(R.id.exp_item_title)
            sizeText = view.findViewById(R.id.exp_item_size)
            checkLayout = view.findViewById(R.id.widget_check)
        }
    }

    /**
     * 未下载完成的ViewHolder
     */
    class DownloadingViewHolder(parent: ViewGroup, layoutId: Int) : BaseViewHolder<Any>(parent, layoutId) {
        var actionView: View? = null
            private set
        private var coverImage: SelectableRoundedImageView? = null
        var nameText: TextView? = null
            private set
        var statusText: TextView? = null
            private set
        var checkLayout: FrameLayout? = null
            private set

        override fun initView(view: View) {
            // The whole row view is the target of the pause or resume click listener set in
            // bindItem.
            actionView = view
            coverImage = view.findViewById(R.id.iv_cover)
            nameText = view.findViewById(R.id.exp_item_title)
            statusText = view.findViewById(R.id.exp_item_btn)
            checkLayout = view.findViewById(R.id.widget_check)
        }
    }

}
