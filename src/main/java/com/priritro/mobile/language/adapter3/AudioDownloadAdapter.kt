/*
 * Shows audio downloads as rows of a name and a progress bar, and keeps those rows in step with
 * download events. A progress event copies its progress and max into the matching row and redraws
 * only that row. A state event either adds a row, read from the xUtils download database by
 * audioId, or removes the matching row, and then reports the new row count to the registered
 * listener. A flag held for the length of a state update makes progress events that arrive in that
 * window be dropped.
 */
package com.priritro.mobile.language.adapter3

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.audio.model.AudioDownloadInfo
import com.priritro.mobile.language.base.BaseRecyclerAdapter
import com.priritro.mobile.language.base.BaseViewHolder
import com.priritro.mobile.language.base.event.AudioDownLoadEvent
import com.priritro.mobile.language.base.event.DownLoadingEvent
import com.priritro.mobile.language.utils.GlobalUtil
import java.util.ArrayList
import org.xutils.x

/**
 * 音频下载数据显示Adapter
 */
class AudioDownloadAdapter(context: Context, list: ArrayList<Any>? = null) : BaseRecyclerAdapter<Any>(context, list) {

    /**
     * True only while updateDownloadState runs; onDownloadProgress returns without change while it
     * is set, so a progress event cannot touch the list while a row is being added or removed.
     */
    private var eventInProgress = false

    @SuppressLint("WrongConstant")
    override fun bindItem(holder: BaseViewHolder<Any>, position: Int) {
        val info = dataList?.get(position)
        // Items that are not AudioDownloadInfo, or holders of another type, keep whatever the
        // recycled view showed before.
        if (holder is DownloadViewHolder && info is AudioDownloadInfo) {
            holder.nameText?.text = info.audioName
            // Max is set before progress so the bar does not clamp the new progress against the
            // old max.
            holder.progressBar?.max = info.max
            holder.progressBar?.progress = info.progress
        }
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Any> {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_item_downloading_audio, parent, false)
        return DownloadViewHolder(view)
    }

    /**
     * Updates the first row whose audioId matches the event; an event with no matching row, or a
     * null list, changes nothing.
     */
    fun onDownloadProgress(event: DownLoadingEvent) {
        if (dataList == null) {
            return
        }
        if (eventInProgress) {
            return
        }
        for (index in dataList!!.indices) {
            val info = dataList!![index]
            if (info is AudioDownloadInfo && event.audioId == info.audioId) {
                info.progress = event.progress.toInt()
                info.max = event.max.toInt()
                dataList!![index] = info
                if (!eventInProgress) {
                    notifyItemChanged(index)
                }
                return
            }
        }
    }

    /**
     * 更新下载状态
     */
    fun updateDownloadState(event: AudioDownLoadEvent) {
        eventInProgress = true
        // For state "2" the row is read from the download database; if none is stored for that
        // audioId, the flag is cleared and the list is left as it was.
        if (event.state == "2") {
            val info = x.getDb(GlobalUtil.downLoadDaoConfig)
                    .selector(AudioDownloadInfo::class.java).where("audioId", "=", event.audioId)
                    .findFirst()
            if (info == null) {
                eventInProgress = false
                return
            }
            if (dataList == null) {
                // With no list yet, a new one is created and refreshed; a row added to an existing
                // list is announced as inserted.
                val list = ArrayList<Any>()
                list.add(info)
                dataList = list
                refreshData()
            } else {
                // The new row goes at the end, so its index is size - 1 after the add.
                dataList!! += info
                notifyItemInserted(dataList!!.size - 1)
            }
            countListener?.onCountChanged(dataList?.size ?: 0)
        } else if (arrayOf("3", "4").contains(event.state) && dataList != null) {
            for (index in dataList!!.indices) {
                val info = dataList!![index]
                if (info is AudioDownloadInfo && event.audioId == info.audioId) {
                    // The break is needed because removing shifts every later index down by one,
                    // so the loop's indices would no longer match the list.
                    dataList!!.removeAt(index)
                    notifyItemRemoved(index)
                    countListener?.onCountChanged(dataList?.size ?: 0)
                    break
                }
            }
        }
        eventInProgress = false
    }

    /**
     * ViewHolder
     */
    class DownloadViewHolder(itemView: View) : BaseViewHolder<Any>(itemView) {
        var nameText: TextView? = null
            private set
        var progressBar: ProgressBar? = null
            private set

        /**
         * Looks up the title and progress views in the row; a missing id leaves the field null,
         * and bindItem then skips it through safe calls.
         */
        override fun initView(view: View) {
            nameText = view.findViewById(R.id.text_title)
            progressBar = view.findViewById(R.id.progress)
        }
    }

    /**
     * Told the row count after every add or remove made by updateDownloadState; it is not called
     * for progress updates.
     */
    private var countListener: CountChangedListener? = null

    fun setCountListener(countListener: CountChangedListener?) {
        this.countListener = countListener
    }

    /**
     * 数量变更监听
     */
    interface CountChangedListener {
        fun onCountChanged(count: Int)
    }
}
