/*
 * Shows the play history stored in play_history.db as a paged list, lets the user multi-select and
 * delete entries, and opens a tapped entry in a video or audio player. Rows are read in pages of
 * PAGE_SIZE and handed to MediaListAdapter, and each load-more raises page and reads the next
 * slice. Tapping a row stores it in mediaPlayerInfo and posts a course request; handleMessage
 * passes the reply to handleVideoListResponse, which matches it against mediaPlayerInfo before
 * starting MediaPlayerActivity or AudioPlayActivity. selectItems is shared by the adapter
 * callbacks, the delete-bar buttons and the back key, and tv_ok visibility marks edit mode.
 */
package com.priritro.mobile.language.personal.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.view.animation.AnimationUtils

import androidx.recyclerview.widget.LinearLayoutManager

import com.blankj.utilcode.util.LogUtils
import com.google.gson.Gson
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.priritro.mobile.language.R
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.adapter3.MediaListAdapter
import com.priritro.mobile.language.audio.activity.AudioPlayActivity
import com.priritro.mobile.language.audio.model.AudioDownloadInfo
import com.priritro.mobile.language.audio.model.AudioInfo
import com.priritro.mobile.language.audio.model.AudioParentInfo
import com.priritro.mobile.language.base.BaseWhiteStatusBarActivity
import com.priritro.mobile.language.base.MediaPlayerActivity
import com.priritro.mobile.language.base.listener.TextIntListener
import com.priritro.mobile.language.base.model.MediaPlayerInfo
import com.priritro.mobile.language.utils.GeneralUtils
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.SettingUtil
import com.priritro.mobile.language.utils.ToastUtil
import com.priritro.mobile.language.view.DoubleChoiceDialogFragment
import com.priritro.mobile.language.view.LoadingNormalDialogFragment
import com.priritro.mobile.language.view.LoginPopupWindow
import com.priritro.mobile.language.wxapi.WXPayEntryActivity

import java.io.File

import kotlinx.android.synthetic.main.play_history_activity_layout.*

import org.xutils.DbManager
import org.xutils.db.sqlite.WhereBuilder
import org.xutils.http.RequestParams
import org.xutils.x

class PlayHistoryActivity : BaseWhiteStatusBarActivity(), View.OnClickListener {

    companion object {
        /** Number of history entries loaded per page. */
        const val PAGE_SIZE = 14

        /**
         * Does nothing when context is null.
         */
        fun start(context: Context?) {
            context ?: return
            context.startActivity(Intent(context, PlayHistoryActivity::class.java))
        }
    }

    /**
     * 1-based page index; loadPlayHistory reads at offset PAGE_SIZE*(page-1), so page 3 skips 28
     * rows and reads rows 28 to 41.
     */
    private var page = 1
    private var adapter: MediaListAdapter? = null
    /**
     * Row most recently tapped. handleVideoListResponse matches the reply's videoTypeId and
     * videoId against it, so it must be set before the request goes out.
     */
    private var mediaPlayerInfo: MediaPlayerInfo? = null
    /**
     * Selected rows, keyed by the item string the adapter reports (used as mediaId when deleting),
     * with the list position as value. A repeated key overwrites the earlier position.
     */
    private val selectItems = HashMap<String, Int>()

    private var loadingDialog: LoadingNormalDialogFragment? = null

    @SuppressLint("HandlerLeak")
    private val messageHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // what 0 shows the failure toast and dismisses the loading dialog; what 1 carries the
            // response text in obj and the playback type in arg1.
            when (msg.what) {
                0 -> {
                    ToastUtil.showShort(R.string.play_history_request_failed)
                    showLoadingDialog(false)
                }
                1 -> handleVideoListResponse(msg.obj.toString(), msg.arg1)
            }
        }
    }

    /**
     * Parses the network response for selected videos and navigates to the player.
     * [type] == 0 -> video playback, type != 0 -> audio playback.
     */
    private fun handleVideoListResponse(responseStr: String, type: Int) {
        val pathStore = PathStore(responseStr)
        LogUtils.e("mediaPlayInfo:$mediaPlayerInfo")

        // Only returnCode "0000" parses the list; CODE_THREE opens the login popup, and any other
        // code toasts returnNote or a fixed message.
        if ("0000" == pathStore.returnCode) {
            val isBuyTemp = pathStore.getPojoValue("isBuy")
            // A missing isBuy is treated as "1".
            val isBuy = (isBuyTemp ?: "1").toString()

            val videoTypes = pathStore.list
            if (type == 0) {
                // ── VIDEO PLAYBACK PATH ──
                for (videoTypesMap in videoTypes) {
                    if (videoTypesMap !is Map<*, *>) continue
                    val videoTypeId = videoTypesMap["videoTypeId"]?.toString() ?: ""
                    // Only the type group whose videoTypeId matches the tapped row is searched.
                    if (videoTypeId != mediaPlayerInfo?.videoTypeId) continue

                    val videosArray = videoTypesMap["videos"]
                    if (videosArray !is ArrayList<*>) continue

                    for (videosMap in videosArray) {
                        val videos = videosMap as Map<*, *>
                        val videoId = videos["videoId"]?.toString() ?: ""
                        // Videos other than the tapped one are skipped.
                        if (videoId != mediaPlayerInfo?.mediaId) continue

                        val pathInfo = videos["paths"]
                        if (pathInfo == null) {
                            ToastUtil.showShort("\u5a92\u4f53\u6ca1\u627e\u5230")
                            continue
                        }
                        // A missing isFree defaults to "1", so when isBuy is also missing the
                        // purchase dialog is shown.
                        val isFreeTemp = videos["isFree"]?.toString() ?: "1"
                        if ("0" == isFreeTemp || "0" == isBuy) {
                            // Free or purchased content → play directly
                            val paths = Gson().toJson(pathInfo)
                            // The paths object is serialized back to JSON and stored on
                            // mediaPlayerInfo so MediaPlayerActivity receives it; return ends the
                            // scan at the first playable match.
                            mediaPlayerInfo?.apply {
                                videoPaths = paths
                            }
                            MediaPlayerActivity.start(this, mediaPlayerInfo, false)
                            return
                        } else {
                            // Paid content → show purchase dialog
                            val mDoubleChoiceDialogFragment = DoubleChoiceDialogFragment({
                                // Confirming the dialog opens WXPayEntryActivity for the course's
                                // parentId.
                                WXPayEntryActivity.start(this@PlayHistoryActivity, mediaPlayerInfo?.parentId)
                            }, "\u8d2d\u4e70\u672c\u8bfe\u7a0b\u5b66\u4e60\u5168\u90e8\u8bfe\u65f6", "\u8d2d\u4e70", "\u8be5\u8bfe\u7a0b\u4e0d\u652f\u6301\u8bd5\u542c\uff01")
                            mDoubleChoiceDialogFragment.show(supportFragmentManager, "PlayHistoryActivity")
                        }
                    }
                }
            } else {
                // ── AUDIO PLAYBACK PATH ──
                val db = x.getDb(GlobalUtil.getDownLoadDaoConfig())
                // Reassigned for each type group, so entityAudio gets the id of the group that
                // contains the tapped video.
                var videoTypeId = ""
                var entityAudio: AudioInfo? = null
                var videoTypeName = ""

                // Flat list for the audio player: each type header map (type 0) followed by copies
                // of its video maps, in response order. For example, two groups of three videos
                // give eight entries.
                val data = ArrayList<Any>()

                for (videoTypesMap in videoTypes) {
                    if (videoTypesMap !is Map<*, *>) continue
                    val typesDataMap = HashMap<String, Any?>()

                    val typeName = videoTypesMap["videoTypeName"]?.toString() ?: ""
                    videoTypeId = videoTypesMap["videoTypeId"]?.toString() ?: ""

                    typesDataMap["videoTypeName"] = typeName
                    typesDataMap["videoTypeId"] = videoTypeId
                    typesDataMap["type"] = 0
                    data.add(typesDataMap)

                    val videosArray = videoTypesMap["videos"]
                    if (videosArray !is ArrayList<*>) continue

                    for (videosMap in videosArray) {
                        val map = HashMap<String, Any?>()
                        // The video map is copied so state fields can be added without touching
                        // the parsed response.
                        map.putAll(videosMap as Map<out String, Any>)

                        val videoId = map["videoId"]?.toString() ?: ""

                        // Check if already downloaded
                        val select = db?.selector(AudioDownloadInfo::class.java)
                        val where = select?.where("audioId", "=", videoId)
                        val downloadFindFirst = where?.findFirst()
                        // state comes from the AudioDownloadInfo row whose audioId equals this
                        // videoId; entries without such a row get no state key here.
                        if (downloadFindFirst != null && downloadFindFirst.audioId == videoId) {
                            map["state"] = downloadFindFirst.state
                        }
                        data.add(map)

                        // The tapped video becomes the track to play. It is built from
                        // mediaPlayerInfo's cover, media path and name, plus the response's isFree
                        // and the current group id.
                        if (videoId == mediaPlayerInfo?.mediaId) {
                            val mutableMap = map["isFree"]?.toString() ?: ""
                            val coverPath = mediaPlayerInfo?.coverPath ?: ""
                            val mediaPath = mediaPlayerInfo?.mediaPath ?: ""
                            val mediaName = mediaPlayerInfo?.mediaName ?: ""
                            entityAudio = AudioInfo(videoId, coverPath, mediaPath, mediaName, "", mutableMap, videoTypeId)
                            videoTypeName = typeName
                        }
                    }
                }

                // Scan local downloads to mark items that exist on disk
                val path = "${GlobalUtil.MY_DOWNLOAD_PATH}${mediaPlayerInfo?.parentId}"
                // The directory is GlobalUtil.MY_DOWNLOAD_PATH followed by the course parentId; a
                // missing or empty directory leaves data unchanged.
                val file = File(path)
                if (file.exists() && file.isDirectory) {
                    val childrenFiles = file.listFiles()
                    if (childrenFiles != null && childrenFiles.isNotEmpty()) {
                        for (d in data.indices) {
                            for (i in childrenFiles.indices) {
                                val dataMap = data[d]
                                if (dataMap !is Map<*, *>) continue
                                val childrenFileName = childrenFiles[i].name
                                val videoName = dataMap["videoName"]?.toString() ?: ""
                                // A file counts as downloaded when its name equals videoName plus
                                // ".mp3", so "Unit 1" matches "Unit 1.mp3". The entry is replaced
                                // by a mutable copy with state "4" and localAudioPath, which
                                // overrides any state taken from the database.
                                if (childrenFileName == videoName + ".mp3") {
                                    val targetMap = dataMap.toMutableMap()
                                    targetMap["state"] = "4"
                                    targetMap["localAudioPath"] = childrenFiles[i].absolutePath
                                    data[d] = targetMap
                                }
                            }
                        }
                    }
                }

                // The whole list is serialized into audioListStr, so the player gets the full
                // course along with the selected track and the response's isBuy.
                if (entityAudio != null) {
                    val parentId = mediaPlayerInfo?.parentId ?: ""
                    val parentCoverPath = mediaPlayerInfo?.coverPath ?: ""
                    val entityAudioParent = AudioParentInfo(parentId, videoTypeName, parentCoverPath, "", isBuy, "")
                    entityAudioParent.audioListStr = Gson().toJson(data)
                    entityAudioParent.audio = entityAudio

                    AudioPlayActivity.start(this, entityAudioParent)
                } else {
                    // Reached when no video in the reply matched the tapped row.
                    ToastUtil.showShort("\u5a92\u4f53\u6ca1\u627e\u5230")
                }
            }
        } else if (PathStore.CODE_THREE == pathStore.returnCode) {
            // Show login popup
            LoginPopupWindow(cancel = false, isOverdue = true).show(this@PlayHistoryActivity.supportFragmentManager, "loginDialog")
        } else {
            // An empty returnNote falls back to a fixed message.
            val returnNote = if (TextUtils.isEmpty(pathStore.returnNote)) "\u5904\u7406\u5931\u8d25" else pathStore.returnNote
            ToastUtil.showShort(returnNote)
        }
    }

    /**
     * Sends a network request for the course video list.
     *
     * @param typeId  the parent course ID
     * @param type    0 = video mode, other = audio mode
     */
    private fun requestCourseVideos(typeId: String, type: Int) {
        try {
            // token is added only when non-empty; courseId and currentTime always go into the JSON
            // body.
            val token = SettingUtil.getUserInfo()?.token
            val pathStoreString = PathStore()
            if (!TextUtils.isEmpty(token)) {
                pathStoreString.putPojoValue("token", token)
            }
            pathStoreString.putPojoValue("courseId", typeId)
            pathStoreString.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
            val params = RequestParams()
            params.addBodyParameter("json", pathStoreString.toJson())
            // messageHandler, the constant 1 and type are passed to HttpUtil.sendPost;
            // handleMessage treats what 1 as a reply to parse, with arg1 as the type. The catch
            // only prints exceptions raised while building or sending the request.
            HttpUtil.sendPost(params, "https://203.0.113.10:8080/v2/app/course/selectVideosByCourseId", messageHandler, 1, type)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Binds the data load result to the RecyclerView list.
     */
    private fun showHistoryList(data: ArrayList<Any>) {
        // Stops the load-more indicator on every call, before the list is updated.
        refreshLayout?.finishLoadmore()

        // The first call builds the adapter, its listeners and the layout manager. Later calls
        // only replace the data on page 1 or append it on later pages.
        if (adapter == null) {
            // RecyclerView size does not change with its content
            rcv?.setHasFixedSize(true)

            val tempAdapter = MediaListAdapter(this, data)
            adapter = tempAdapter

            tempAdapter.setCollectListener(object : TextIntListener {
                override fun onTextPair(item: String, checked: String, position: Int) {
                    // "1" adds the row to selectItems and any other value removes it; the delete
                    // button and all-select label are refreshed after each change.
                    if ("1" == checked) {
                        selectItems[item] = position
                    } else {
                        selectItems.remove(item)
                    }
                    updateSelectionUi()
                }
            })

            tempAdapter.setMediaItemListener(object : MediaListAdapter.MediaItemListener {
                override fun onItemAction(item: MediaPlayerInfo, type: Int) {
                    GeneralUtils.applyExternalStoragePower("\u9700\u8981\u6388\u6743\u5b58\u50a8\u7a7a\u95f4\u6743\u9650\uff0c\u4ee5\u8bfb\u53d6\u5f53\u524d\u5e94\u7528\u5df2\u4e0b\u8f7d\u7684\u97f3\u89c6\u9891\u6587\u4ef6") {
                        // Stored before the request because the reply is matched against it.
                        mediaPlayerInfo = item

                        requestCourseVideos(item.parentId, type)
                    }
                }
            })

            tempAdapter.setOnLongClickListener(object : TextIntListener {
                override fun onTextPair(item: String, checked: String, position: Int) {
                    // A long press discards the current selection, so the confirmed delete affects
                    // only the pressed row.
                    selectItems.clear()
                    selectItems[item] = position
                    val mDoubleChoiceDialogFragment = DoubleChoiceDialogFragment({
                        deleteSelectedRecords()
                        adapter?.setEditMode(isEdit = false, isIgnoreClear = true)
                        animateDeleteBar(false)
                    }, "\u786e\u5b9a\u5220\u9664\u5f53\u524d\u9009\u4e2d\u7684\u64ad\u653e\u5386\u53f2\u8bb0\u5f55?",
                        "\u786e\u5b9a"
                    )
                    mDoubleChoiceDialogFragment.show(supportFragmentManager, "PlayHistoryActivity")
                }
            })

            rcv.adapter = tempAdapter
            val linearLayoutManager = LinearLayoutManager(this)
            rcv.layoutManager = linearLayoutManager

            // An empty first page shows the no-content view; otherwise the loading view started in
            // initRefreshLayout is removed.
            if (data.isEmpty()) {
                showNoContent(true, -1, "\u8fd8\u6ca1\u6709\u64ad\u653e\u5386\u53f2")
            } else {
                removeLoadPageView()
            }
        } else {
            removeLoadPageView()
            if (page == 1) {
                adapter?.setData(data)
                adapter?.notifyDataSetChanged()
            } else {
                adapter?.addData(data)
            }
        }
        refreshLayout?.apply {
            // A full page of 14 rows keeps load-more on. A short page, such as 9 rows, switches it
            // off, since no further rows are expected.
            setEnableLoadmore(data.size >= PAGE_SIZE)
            setAutoLoadMore(data.size >= PAGE_SIZE)
        }
    }

    private fun deleteSelectedRecords() {
        // Each key is deleted as a mediaId from the MediaPlayerInfo table in play_history.db, one
        // delete per key. Afterwards the stored positions are passed to the adapter's removeItems.
        val deleteKeyList = selectItems.keys.toList()
        val config = DbManager.DaoConfig().setDbName("play_history.db").setDbVersion(1)
        for (mediaId in deleteKeyList) {
            x.getDb(config)
                .delete(MediaPlayerInfo::class.java, WhereBuilder.b("mediaId", "=", mediaId))
        }
        adapter?.removeItems(selectItems.values.toList().toMutableList())
    }

    private fun initRefreshLayout() {
        // Pull-to-refresh is off and only load-more drives paging. startLoadPageView shows the
        // loading state that showHistoryList or showNoContent later replaces.
        refreshLayout?.setEnableRefresh(false)
        refreshLayout?.setFloatRefresh(true)

        startLoadPageView()
    }

    private fun updateSelectionUi() {
        // Delete is enabled only when something is selected. The all-select label flips when the
        // adapter's isEndPosition returns true for the selection count, and onClick reads that
        // label to decide what a tap does.
        tv_delete?.isEnabled = selectItems.isNotEmpty()
        tv_all_select?.apply {
            text = if (adapter?.isEndPosition(selectItems.size) == true) "\u53d6\u6d88\u5168\u9009" else "\u5168\u9009"
        }
    }

    private fun loadPlayHistory() {
        // Reads one page of MediaPlayerInfo rows, ordered by updateTime and offset by the current
        // page.
        val list = x.getDb(DbManager.DaoConfig().setDbName("play_history.db").setDbVersion(1))
            .selector(MediaPlayerInfo::class.java)
            .orderBy("updateTime", true)
            .limit(PAGE_SIZE)
            .offset(PAGE_SIZE * (page - 1))
            .findAll()

        // The empty state is shown only when nothing has been displayed yet; once an adapter
        // exists, the result goes to showHistoryList.
        if (list == null && adapter == null) {
            showNoContent(true, -1, "\u8fd8\u6ca1\u6709\u64ad\u653e\u5386\u53f2")
            return
        }
        showHistoryList(list as ArrayList<Any>)
    }

    private fun bindListeners() {
        backRl?.setOnClickListener(this)
        fl_btn?.setOnClickListener(this)
        tv_all_select?.setOnClickListener(this)
        tv_delete?.setOnClickListener(this)
        tv_delete?.isEnabled = false
        refreshLayout?.setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout?) {
                super.onLoadMore(refreshLayout)
                // page is advanced before reading so that the next slice is fetched.
                page++
                loadPlayHistory()
            }
        })
    }

    @Suppress("WrongConstant")
    private fun animateDeleteBar(show: Boolean) {
        // true slides the delete bar in and swaps iv_delete for tv_ok, and false reverses both.
        // clearAnimation cancels a running slide before the new one starts.
        if (show) {
            val translataAnimation = AnimationUtils.loadAnimation(this@PlayHistoryActivity, R.anim.translate_anim)
            ll_to_delete?.clearAnimation()
            ll_to_delete?.startAnimation(translataAnimation)
            ll_to_delete?.visibility = View.VISIBLE
            tv_ok?.visibility = View.VISIBLE
            iv_delete?.visibility = View.GONE
        } else {
            val translatebackAnimation = AnimationUtils.loadAnimation(this@PlayHistoryActivity, R.anim.translate_back_anim)
            ll_to_delete?.clearAnimation()
            ll_to_delete?.startAnimation(translatebackAnimation)
            ll_to_delete?.visibility = View.GONE
            tv_ok?.visibility = View.GONE
            iv_delete?.visibility = View.VISIBLE
        }
    }

    private fun showLoadingDialog(isShow: Boolean, contentStr: String? = null) {
        if (isShow) {
            // The dialog is created once and reused. Its default content is set at creation, and
            // contentStr overrides it only when non-empty.
            if (null == loadingDialog) {
                loadingDialog = LoadingNormalDialogFragment(cancel = false)
                loadingDialog?.setContent("\u8bf7\u6c42\u5220\u9664\u4e2d\uff0c\u8bf7\u7a0d\u7b49...")
            }
            if (!TextUtils.isEmpty(contentStr)) {
                loadingDialog?.setContent(contentStr!!)
            }

            loadingDialog?.show(supportFragmentManager, "MyCollection")
        } else {
            loadingDialog?.dismiss()
        }
    }

    @Suppress("WrongConstant")
    override fun onBackPressed() {
        if (adapter != null) {
            // In edit mode (tv_ok visible), back leaves edit mode and clears the selection instead
            // of closing the screen.
            if (tv_ok?.visibility == View.VISIBLE) {
                tv_ok?.visibility = View.GONE
                iv_delete?.visibility = View.VISIBLE
                // isEmpty is read before the clear, so the adapter is told whether anything was
                // selected.
                adapter?.setEditMode(false, selectItems.isEmpty())
                selectItems.clear()
                animateDeleteBar(false)
            } else {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    @Suppress("WrongConstant")
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.backRl -> super.onBackPressed()
            R.id.fl_btn -> {
                val currentAdapter = adapter
                // Edit mode toggles only when the list has at least one row, with tv_ok visibility
                // serving as the mode flag; in both directions the selection is cleared.
                if (null != currentAdapter && currentAdapter.itemCount >= 1) {
                    if (tv_ok?.visibility == View.VISIBLE) {
                        tv_ok?.visibility = View.GONE
                        iv_delete?.visibility = View.VISIBLE
                        adapter?.setEditMode(false, selectItems.isEmpty())
                        selectItems.clear()
                        animateDeleteBar(false)
                    } else {
                        tv_ok?.visibility = View.VISIBLE
                        iv_delete?.visibility = View.GONE
                        adapter?.setEditMode(true, selectItems.isEmpty())
                        selectItems.clear()
                        animateDeleteBar(true)
                    }
                    updateSelectionUi()
                }
            }
            R.id.tv_all_select -> {
                // Compares against the label set by updateSelectionUi. The select-all label checks
                // every row and passes selectItems to fillSelectItems; the other label unchecks
                // every row and clears the map.
                if (tv_all_select?.text.toString() == "\u5168\u9009") {
                    adapter?.setAllChecked("1")
                    adapter?.fillSelectItems(selectItems)
                } else {
                    adapter?.setAllChecked("")
                    selectItems.clear()
                }
                updateSelectionUi()
            }
            R.id.tv_delete -> {
                // Confirming deletes the selected records, leaves edit mode with isIgnoreClear,
                // and slides the bar away.
                val mDoubleChoiceDialogFragment = DoubleChoiceDialogFragment({
                    deleteSelectedRecords()
                    adapter?.setEditMode(isEdit = false, isIgnoreClear = true)
                    animateDeleteBar(false)
                }, "\u786e\u5b9a\u5220\u9664\u9009\u4e2d\u7684\u64ad\u653e\u8bb0\u5f55?", "\u786e\u5b9a")
                mDoubleChoiceDialogFragment.show(supportFragmentManager, "PlayHistoryActivity")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.play_history_activity_layout)

        // The loading view must start before the first load, because showHistoryList or
        // showNoContent takes it down; bindListeners installs the load-more handler that pages
        // past the first read.
        initRefreshLayout()
        bindListeners()
        loadPlayHistory()
    }
}
