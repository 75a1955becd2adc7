/*
 * Binds language entries, each read as a map by string keys, into rows for downloading a word
 * list, updating it or starting study. bindItem picks download mode or study mode from the
 * isDownload value and wires both buttons. Clicks go out through two TextIntListener callbacks or
 * open the login or challenge screen. markDownloaded rewrites an entry after a download and
 * refreshes its row, which then rebinds in study mode.
 */
package com.priritro.mobile.language.course.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.TimeUtils
import com.priritro.mobile.language.R
import com.priritro.mobile.language.base.BaseRecyclerAdapter
import com.priritro.mobile.language.base.BaseViewHolder
import com.priritro.mobile.language.base.listener.TextIntListener
import com.priritro.mobile.language.registerOrLogin.activity.LoginActivity
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.ImageLoaderUtil
import com.priritro.mobile.language.utils.SettingUtil
import com.priritro.mobile.language.vocabulary.activity.ReadyChallengeActivity
import java.text.SimpleDateFormat
import java.util.Locale

class LanguageAdapter(context: Context, data: ArrayList<Any>) :
    BaseRecyclerAdapter<Any>(context, data) {

    /**
     * Both listeners are optional; a click that needs one that is not set does nothing.
     */
    private var downloadListener: TextIntListener? = null
    private var updateListener: TextIntListener? = null

    @SuppressLint("WrongConstant")
    override fun bindItem(holder: BaseViewHolder<Any>, position: Int) {
        // The item must be a Map, or this cast throws. The cast runs before the holder check, so
        // it applies to every row this method binds.
        val languageInfoMap = dataList?.get(position) as Map<*, *>
        if (holder is LanguageViewHolder) {
            val isDownload = languageInfoMap["isDownload"]?.toString() ?: ""
            val languageId = languageInfoMap["languageId"]?.toString() ?: ""
            val wordsUrl = languageInfoMap["wordsUrl"]?.toString() ?: ""
            val languageName = languageInfoMap["languageName"]?.toString() ?: ""

            ImageLoaderUtil.showImageViewNoAny(
                context,
                languageInfoMap["languageIcon"]?.toString() ?: "",
                holder.icon
            )
            holder.nameView?.text = languageName
            // An empty or missing isDownload means not yet downloaded, so the time and update
            // controls are hidden. Any non-empty value switches the row to study mode.
            if (TextUtils.isEmpty(isDownload)) {
                holder.timeView?.visibility = View.GONE
                holder.updateButton?.visibility = View.GONE
                holder.mainButton?.text = "下载词库"
            } else {
                holder.timeView?.visibility = View.VISIBLE
                holder.updateButton?.visibility = View.VISIBLE
                // The stored value must be a Long or absent. When absent it falls back to 0.
                val updateTime = languageInfoMap["updateTime"] as Long? ?: 0L
                holder.timeView?.text = TimeUtils.millis2String(
                    updateTime,
                    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINESE)
                )
                holder.mainButton?.text = "进入学习"
            }
            // Listeners are replaced on every bind and capture this bind's values, so a recycled
            // row never acts on an earlier entry.
            holder.mainButton?.setOnClickListener {
                onDownloadClick(
                    isDownload, languageId, wordsUrl, position, languageName, it
                )
            }
            holder.updateButton?.setOnClickListener {
                onUpdateClick(languageId, wordsUrl, position, it)
            }
        }
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Any> {
        return when (viewType) {
            VIEW_TYPE_SECTION -> SectionViewHolder(
                parent, R.layout.item_language_section
            )
            else -> LanguageViewHolder(
                parent, R.layout.item_language
            )
        }
    }

    public override fun getItemViewType(position: Int): Int {
        // Row 0 is left to the base class. Later rows read dataList at position - 1, so adapter
        // positions run one ahead of data indexes.
        if (position == 0) {
            return super.getItemViewType(position)
        }
        val item = dataList?.get(position - 1)
        if (item is Map<*, *>) {
            // A map with no type value is a language row, and a map with any type value is a
            // section. Non-map items fall back to the base type.
            return if (item["type"] == null) {
                VIEW_TYPE_DATA
            } else VIEW_TYPE_SECTION
        }
        return super.getItemViewType(position)
    }

    fun setOnDownLoadListener(onDownLoadListener: TextIntListener) {
        downloadListener = onDownLoadListener
    }

    fun setOnUpdateListener(onUpdateListener: TextIntListener) {
        updateListener = onUpdateListener
    }

    private fun onDownloadClick(
        isDownload: String, languageId: String, wordsUrl: String,
        position: Int, languageName: String, view: View,
    ) {
        // isDownload is the value captured at bind time; after markDownloaded rebinds the row,
        // this branch sees the new value.
        if (TextUtils.isEmpty(isDownload)) {
            downloadListener?.onTextPair(languageId, wordsUrl, position)
        } else {
            val userInfo = SettingUtil.getUserInfo()
            // A missing user info or an empty token counts as logged out and opens login instead
            // of the challenge.
            if (TextUtils.isEmpty(userInfo?.token)) {
                // 立即登录
                LoginActivity.launch(context, true)
            } else {
                ReadyChallengeActivity.launcher.start(context, languageId, languageName)
            }
        }
    }

    private fun onUpdateClick(
        languageId: String, wordsUrl: String, position: Int, view: View,
    ) {
        updateListener?.onTextPair(languageId, wordsUrl, position)
    }

    class LanguageViewHolder(parent: ViewGroup, layoutId: Int) : BaseViewHolder<Any>(
        parent, layoutId
    ) {

        private var rootView: View? = null
        var icon: ImageView? = null
            private set
        var nameView: TextView? = null
            private set
        var timeView: TextView? = null
            private set
        var mainButton: TextView? = null
            private set
        var updateButton: TextView? = null
            private set

        /**
         * Fills the view references from the item layout ids; the fields stay null until this
         * runs.
         */
        override fun initView(itemView: View) {
            rootView = itemView
            icon = itemView.findViewById(R.id.iv_language_icon)
            nameView = itemView.findViewById(R.id.tv_language_name)
            timeView = itemView.findViewById(R.id.tv_download_time)
            mainButton = itemView.findViewById(R.id.bt_download)
            updateButton = itemView.findViewById(R.id.bt_update)
        }
    }

    class SectionViewHolder(parent: ViewGroup, layoutId: Int) : BaseViewHolder<Any>(
        parent, layoutId
    ) {
        override fun initView(itemView: View) {}

    }

    fun markDownloaded(languageId: String, position: Int) {
        // A negative position is ignored.
        if (position < 0) return

        val languageInfoMap = dataList?.get(position) as Map<*, *>
        val id = languageInfoMap["languageId"]?.toString() ?: ""

        // 二次确认
        if (languageId == id) {
            // 修改 languageInfoMap 里对应的数据
            val updatedInfoMap = languageInfoMap.toMutableMap()
            // The entry is copied with toMutableMap because it is typed as a read-only Map, and
            // the copy replaces it in dataList. Any non-empty flag gives study mode on the next
            // bind.
            updatedInfoMap["isDownload"] = "1"
            // The row is then refreshed at position + 1, matching the offset used in
            // getItemViewType.
            updatedInfoMap["updateTime"] = GlobalUtil.getCurrentTime()
            // 修改 dataList
            dataList!![position] = updatedInfoMap
            // 刷新视图
            notifyItemChanged(position + 1)
        }
    }

    companion object {
        /**
         * Type values returned by getItemViewType; createItemViewHolder gives any value other than
         * VIEW_TYPE_SECTION a language row holder.
         */
        private const val VIEW_TYPE_DATA = 0x01
        private const val VIEW_TYPE_SECTION = 0x02
    }
}
