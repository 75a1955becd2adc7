/*
 * Shows a course's audio tracks as a list that mixes section header rows and track rows, each held
 * as an untyped map. getItemViewType picks the row kind, createItemViewHolder builds the matching
 * holder, and bindItem fills the holder and wires the play and download icons to onPlayClick and
 * onDownloadClick. Playback and buying are handed to listeners that the caller sets, and downloads
 * go to AudioDownLoadService through an intent. onDownloadEvent is the way back in: it rewrites
 * one row's state and local path and redraws only that row.
 */
package com.priritro.mobile.language.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.priritro.mobile.language.R
import com.priritro.mobile.language.audio.model.AudioDownloadInfo
import com.priritro.mobile.language.audio.model.AudioInfo
import com.priritro.mobile.language.audio.service.AudioDownLoadService
import com.priritro.mobile.language.base.BaseRecyclerAdapter
import com.priritro.mobile.language.base.BaseViewHolder
import com.priritro.mobile.language.base.event.AudioDownLoadEvent
import com.priritro.mobile.language.base.listener.TextListener
import com.priritro.mobile.language.utils.GeneralUtils
import com.priritro.mobile.language.utils.SettingUtil
import com.priritro.mobile.language.utils.ToastUtil
import com.priritro.mobile.language.view.LoginPopupWindow

/**
 * isFree here is the course-level flag; each row also carries its own "isFree", and both are
 * checked together when drawing the tag and when a track is tapped.
 */
class AudioListAdapter(context: Context, dataList: ArrayList<Any>, private val isFree: String?, private val courseId: String?, private val productId: String?) : BaseRecyclerAdapter<Any>(context, dataList) {


    /**
     * Only read when building a download request; a null value is passed on as it is.
     */
    private var courseName: String? = null
    private var hours: String? = null

    /**
     * When true, onPlay receives an empty playlist string instead of the serialized list.
     */
    private var isPopup = false

    private var playListener: PlayListener? = null
    private var buyListener: TextListener? = null

    @SuppressLint("WrongConstant")
    override fun bindItem(holder: BaseViewHolder<Any>, position: Int) {
        if (context == null) {
            return
        }
        // Every row is cast to a map, so any other element type throws here.
        val item = dataList?.get(position) as Map<*, *>
        if (holder is TypeViewHolder) {
            holder.typeName?.text = item["videoTypeName"]?.toString() ?: "--"
        } else if (holder is AudioViewHolder) {
            val isFree = item["isFree"]?.toString() ?: "0"
            val videoId = item["videoId"]?.toString() ?: ""
            val videoName = item["videoName"]?.toString() ?: ""
            val state = item["state"]?.toString() ?: "0"
            val audioLocalPath = item["localAudioPath"]?.toString() ?: ""
            val videoTypeId = item["videoTypeId"]?.toString() ?: ""
            // Only the first entry of "paths" is used; a missing, empty or non-list value gives an
            // empty path, which onPlayClick reports as media not found.
            val paths = item["paths"]
            val path = if (paths is ArrayList<*> && paths.isNotEmpty()) {
                (paths[0] as Map<*, *>)["path"]?.toString() ?: ""
            } else {
                ""
            }
            // The tag is shown in one case only: the course flag is not "0"/"0.0" and the row's
            // own isFree is "0" or "0.0". E.g. course "1" with row "0" shows it, while course "0"
            // hides it whatever the row says.
            if (!TextUtils.isEmpty(this.isFree) && ("0" == this.isFree || "0.0" == this.isFree)) {
                holder.paidTag?.visibility = View.GONE
            } else if ("0" != isFree && "0.0" != isFree) {
                holder.paidTag?.visibility = View.GONE
            } else {
                holder.paidTag?.visibility = View.VISIBLE
            }

            holder.title?.text = item["videoName"]?.toString()?:"--"
            // The row values are captured at bind time, so a click uses them as they were when
            // bound; the rebind after onDownloadEvent refreshes them.
            holder.playIcon?.setOnClickListener { v ->
                onPlayClick(isFree, path, videoId, videoName, audioLocalPath, videoTypeId, v)
            }
            // An unknown state string matches no branch and leaves the icon and text as the
            // recycled holder last had them.
            when (state) {
                "0" -> {
                    holder.stateIcon?.visibility = View.VISIBLE
                    holder.statusText?.visibility = View.GONE
                    holder.stateIcon?.setImageResource(R.mipmap.main_diantai_xiazaitubiao)
                }
                "1" -> {
                    holder.stateIcon?.visibility = View.GONE
                    holder.statusText?.visibility = View.VISIBLE
                    holder.statusText?.text = "已添加"
                }
                "2" -> {
                    holder.stateIcon?.visibility = View.GONE
                    holder.statusText?.visibility = View.VISIBLE
                    holder.statusText?.text = "下载中"
                }
                "3" -> {
                    holder.stateIcon?.visibility = View.GONE
                    holder.statusText?.visibility = View.VISIBLE
                    holder.statusText?.text = "下载暂停"
                }
                "4" -> {
                    holder.stateIcon?.setImageResource(R.mipmap.download_finish)
                    holder.stateIcon?.visibility = View.VISIBLE
                    holder.statusText?.visibility = View.GONE
                }
            }

            // The listener is set in every state, but onDownloadClick only acts on state "0".
            holder.stateIcon?.setOnClickListener { view ->
                onDownloadClick(state, videoId, path, videoName, view)
            }
        }
    }

    private fun onPlayClick(isFree: String, path: String, videoId: String, videoName: String, audioLocalPath: String, videoTypeId: String, v: View) {
        // A track plays if it is free itself ("0" or "0.0") or the course flag (the course's isBuy)
        // is exactly "0", as AudioPlayService.isAccessible and the intro page's buy button read it;
        // otherwise the buy listener gets the product id.
        if ("0" == isFree || "0.0" == isFree || (!TextUtils.isEmpty(this.isFree) && "0" == this.isFree)) {
            if (!TextUtils.isEmpty(path)) {
                if (this.playListener != null) {
                    // courseId is force-unwrapped, so a playable tap with a null courseId throws.
                    val audioInfo = AudioInfo(videoId, courseId!!, path, videoName, audioLocalPath, isFree, videoTypeId)
                    val audios: String = if (isPopup) {
                        ""
                    } else {
                        // The whole dataList is serialized, header rows as well as tracks.
                        Gson().toJson(dataList)
                    }

                    playListener?.onPlay(audioInfo, audios)
                }
            } else {
                ToastUtil.showShort("媒体资源没找到,播放失败!")
            }
        } else {
            buyListener?.onText(productId ?: "")
        }
    }

    /**
     * Taps in any state other than "0" are ignored. A user without a token gets the login popup
     * instead, and that needs context to be an AppCompatActivity or the cast throws.
     */
    private fun onDownloadClick(state: String, videoId: String, path: String, videoName: String, v: View) {
        if ("0" == state) {
            val userInfo = SettingUtil.getUserInfo()
            if (TextUtils.isEmpty(userInfo?.token)) {
                val fragmentLogin = LoginPopupWindow(false, false)
                fragmentLogin.show((context as AppCompatActivity).supportFragmentManager, "loginDialog")
                return
            }

            val intent = Intent(context, AudioDownLoadService::class.java)
            intent.action = AudioDownLoadService.Companion.idListKey
            // courseName and hours are whatever the setters last stored, possibly null; productId
            // falls back to an empty string.
            intent.putExtra("audio", AudioDownloadInfo(videoId, courseName, courseId, hours, path, videoName, productId ?: "", "0"))
            GeneralUtils.startService(context, intent)
        }
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Any> {
        return if (viewType == audioViewType) {
            AudioViewHolder(parent, R.layout.audio_item)
        } else if (viewType == typeViewType) {
            TypeViewHolder(parent, R.layout.audio_type_item)
        } else {
            // Any view type other than the two known ones also gets a track holder.
            AudioViewHolder(parent, R.layout.audio_item)
        }
    }

    fun setBuyListener(buyListener: TextListener?) {
        this.buyListener = buyListener
    }

    fun setCourseName(courseName: String?) {
        this.courseName = courseName
    }

    fun setHours(hours: String?) {
        this.hours = hours
    }

    fun setPlayListener(playListener: PlayListener?) {
        this.playListener = playListener
    }

    fun setPopup(popup: Boolean) {
        isPopup = popup
    }

    /**
     * Rows are matched by comparing their videoId, as a string, with event.audioId; only the first
     * match changes.
     */
    fun onDownloadEvent(event: AudioDownLoadEvent) {
        if (null == dataList) {
            return
        }

        if (dataList?.size == 0) {
            return
        }

        val length: Int = dataList?.size ?: 0
        for (i in 0 until length) {
            val audio = dataList?.get(i) as Map<String, Any>
            val videoId = audio["videoId"]?.toString()
            if (videoId != null && videoId == event.audioId) {
                // The row is copied into a new map and the copy replaces the element, so the
                // original map object is not modified.
                val updatedRow = HashMap<String, Any?>()
                updatedRow.putAll(audio)
                updatedRow["state"] = event.state
                updatedRow["localAudioPath"] = event.audioLocalPath
                dataList?.set(i, updatedRow)
                notifyItemChanged(i)
                break
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        val item = dataList?.get(position)
        return if (item is Map<*, *>) {
            // A row counts as a header when it has any non-null "type" value, whatever that value
            // is.
            if (item["type"] == null) {
                audioViewType
            } else {
                typeViewType
            }
        } else {
            super.getItemViewType(position)
        }
    }

    /**
     * These are the values that getItemViewType returns and that createItemViewHolder compares
     * against.
     */
    private val audioViewType = 1
    private val typeViewType = 0

    interface PlayListener {
        /**
         * audios is the Gson JSON of the whole list, or an empty string in popup mode.
         */
        fun onPlay(audioInfo: AudioInfo, audios: String)
    }

    class TypeViewHolder(parent: ViewGroup, layoutId: Int) : BaseViewHolder<Any>(parent, layoutId) {
        var typeName: TextView? = null
            private set

        /**
         * typeName stays null if the layout lacks the id, and bindItem's safe call then skips it.
         */
        override fun initView(view: View) {
            typeName = view.findViewById(R.id.type)

        }
    }

    class AudioViewHolder(parent: ViewGroup, layoutId: Int) : BaseViewHolder<Any>(parent, layoutId) {
        var title: TextView? = null
            private set
        var statusText: TextView? = null
            private set
        var playIcon: ImageView? = null
            private set
        var stateIcon: ImageView? = null
            private set
        var paidTag: TextView? = null
            private set

        /**
         * Any id missing from the layout leaves its field null, and bindItem's safe calls skip
         * that view.
         */
        override fun initView(view: View) {
            title = view.findViewById(R.id.audio_title)
            statusText = view.findViewById(R.id.status_text)
            playIcon = view.findViewById(R.id.play_icon)
            stateIcon = view.findViewById(R.id.state_icon)
            paidTag = view.findViewById(R.id.price)
        }
    }


}
