/*
 * Shows the user's audio downloads: a main list of finished downloads grouped by languageId, and a
 * header above it that summarises the downloads still in progress or paused. Both lists are read
 * from the AudioDownloadInfo table through xUtils' DbManager and kept current by EventBus events
 * from the download service. The setup runs in a fixed order: the header views must exist before
 * listeners and the downloading list use them. The downloading check also runs before the finished
 * list is built, so headerVisible is settled before the header is attached. selectedItems is the
 * shared selection state that the select-all, edit-mode and delete paths read and clear.
 */
package com.priritro.mobile.language.personal.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.SnackbarUtils
import com.priritro.mobile.language.R
import com.priritro.mobile.language.adapter3.AudioDownloadAdapter
import com.priritro.mobile.language.adapter3.DownloadAudioAdapter
import com.priritro.mobile.language.audio.model.AudioDownloadInfo
import com.priritro.mobile.language.audio.service.AudioDownLoadService
import com.priritro.mobile.language.base.BaseWhiteStatusBarActivity
import com.priritro.mobile.language.base.event.AudioDownLoadEvent
import com.priritro.mobile.language.base.event.DLDeleteUpdateEvent
import com.priritro.mobile.language.base.event.DownLoadingEvent
import com.priritro.mobile.language.base.listener.TextIntListener
import com.priritro.mobile.language.base.model.MyLinearManager
import com.priritro.mobile.language.utils.DataCleanManager
import com.priritro.mobile.language.utils.GeneralUtils
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.view.DoubleChoiceDialogFragment

import kotlinx.android.synthetic.main.activity_my_download.*

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.xutils.DbManager
import org.xutils.common.util.KeyValue
import org.xutils.db.sqlite.WhereBuilder
import org.xutils.db.table.DbModel
import org.xutils.x

@Suppress("UNCHECKED_CAST")
class MyDownLoadActivity : BaseWhiteStatusBarActivity(), View.OnClickListener {

    /**
     * Adapter for the nested list inside the header, fed with rows whose state is "2"; created
     * once by showDownloadingList and reused afterwards.
     */
    private var downloadingAdapter: AudioDownloadAdapter? = null
    /**
     * Adapter of the main list rcv, one row per languageId group; stays null until
     * showDownloadedList first runs.
     */
    private var downloadedAdapter: DownloadAudioAdapter? = null
    /**
     * Inflated once and handed to downloadedAdapter as its header; pauseButton, countLabel and
     * recyclerView below all live inside it.
     */
    private var headerView: View? = null
    private var pauseButton: TextView? = null
    private var countLabel: TextView? = null
    /**
     * Holds the header's own nested list, not the activity's rcv.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Read only when downloadedAdapter is first created; after that, hiding the header goes
     * through removeHeader instead.
     */
    private var headerVisible = true
    /**
     * Maps a selected languageId to its adapter position; deleteSelected uses the keys for
     * database and file removal and the values for removeItems.
     */
    private val selectedItems = HashMap<String, Int>()
    /**
     * Created lazily by getDbManager; read the field only through that method.
     */
    private var dbManager: DbManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_download)
        // Registered before the permission request, and paired with the unregister in onDestroy.
        EventBus.getDefault().register(this)

        // Every view setup waits for the storage-permission callback, because the lists and cache
        // size read the download folder on external storage.
        GeneralUtils.applyExternalStoragePower(
            "需要授权存储空间权限，以存放下载的文件以及读取当前应用已下载的文件",
            fun() {
                showHeaderView()
                bindClickListeners()
                showDownloadingList()
                loadDownloadedList()
                refreshCacheSize()
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Shows the loading page before any query runs; each list path later removes it or replaces it
     * with the empty view.
     */
    private fun showHeaderView() {
        startLoadPageView()
        rcv.layoutManager = MyLinearManager(this)
        // Inflating with rcv as parent but attachToRoot false gives the header RecyclerView layout
        // params without adding it to rcv yet.
        headerView = layoutInflater.inflate(R.layout.view_download_status_header, rcv, false)
        pauseButton = headerView?.findViewById<TextView>(R.id.tv_pause_all_download)
        countLabel = headerView?.findViewById<TextView>(R.id.tv_downloading_count)
        recyclerView = headerView?.findViewById<RecyclerView>(R.id.rcv)
    }

    /**
     * Keeps the bottom bar in step with selectedItems: delete is enabled only when something is
     * selected.
     */
    private fun refreshSelectState() {
        tv_delete.isEnabled = !selectedItems.isEmpty()

        // The select-all label becomes "取消全选" when the adapter reports the selection size as its
        // last position. onClick reads this label back to decide the direction of select-all.
        val isLastPosition = downloadedAdapter?.isLastPosition(selectedItems.size) ?: false
        if (isLastPosition) {
            tv_all_select.text = "取消全选"
        } else {
            tv_all_select.text = "全选"
        }
    }

    /**
     * Groups the rows with state "4" by languageId. Each group yields its course fields plus
     * count(languageId), the number of rows in that group.
     */
    private fun loadDownloadedList() {
        val dbDataList: List<DbModel>? = getDbManager()
            .selector(AudioDownloadInfo::class.java)
            .groupBy("languageId")
            .select("courseName", "languageId", "hours", "coverPath", "count(languageId)")
            .where("state", "=", "4")
            .findAll()

        val dataList = ArrayList<HashMap<String, String>>()
        if (dbDataList != null) {
            for (row in dbDataList) {
                var languageId = row.getString("languageId")

                // A null id is turned into "" so the next check drops null and empty ids alike.
                if (languageId == null) {
                    languageId = ""
                }

                if (TextUtils.isEmpty(languageId)) {
                    continue
                }

                // The cover is looked up at MY_DOWNLOAD_PATH + languageId + "/coverPicture". For
                // example, id "12" gives MY_DOWNLOAD_PATH + "12/coverPicture". The key
                // localCoverPath is added only when that file exists.
                val coverPic = File(GlobalUtil.MY_DOWNLOAD_PATH + languageId, "coverPicture")
                val dataMap = row.dataMap
                if (coverPic.exists()) {
                    dataMap["localCoverPath"] = coverPic.absolutePath
                }
                dataList.add(dataMap)
            }
        }
        // Called even with an empty list, so the empty-state view can be shown.
        showDownloadedList(dataList)
    }

    @SuppressLint("WrongConstant")
    private fun showDownloadingList() {
        // Unless the service is downloading now, rows still marked state "2" belong to a process
        // that is gone and are rewritten to "3" before the downloading query runs.
        if (!AudioDownLoadService.isDownloading()) {
            getDbManager().update(
                AudioDownloadInfo::class.java,
                WhereBuilder.b("state", "=", "2"),
                KeyValue("state", "3")
            )
        }

        // When the service is idle, this runs after the rewrite to "3", so it finds nothing and
        // the paused branch is taken.
        val dbDataList: List<AudioDownloadInfo>? = getDbManager()
            .selector(AudioDownloadInfo::class.java)
            .where("state", "=", "2")
            .findAll()

        // The nested list and its adapter are configured only on the first call; later calls just
        // refresh the data and labels.
        if (downloadingAdapter == null) {
            (recyclerView?.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            recyclerView?.setHasFixedSize(true)
            recyclerView?.setLayoutManager(MyLinearManager(this))

            downloadingAdapter = AudioDownloadAdapter(this)

            // The listener reacts whenever the adapter's active count changes. At zero, the header
            // switches to its paused form or is removed, and the finished list is reloaded from
            // the table.
            downloadingAdapter?.setCountListener(object : AudioDownloadAdapter.CountChangedListener {
                override fun onCountChanged(count: Int) {
                    if (count > 0) {
                        countLabel?.text = "" + count + "个视频正在下载"
                        pauseButton?.text = "暂停下载"
                        recyclerView?.visibility = View.VISIBLE
                    } else {
                        showPausedList()
                        loadDownloadedList()
                    }
                    // Resizes the nested list to match the count; a count of 0 collapses it to
                    // zero height.
                    setHeaderHeight(count)
                }

            })

            recyclerView?.setAdapter(downloadingAdapter)
        }

        // An empty or null result falls through to the paused check, which decides whether the
        // header survives.
        if (dbDataList != null && !dbDataList.isEmpty()) {
            countLabel?.text = "" + dbDataList.size + "个视频正在下载"
            downloadingAdapter?.setData(dbDataList as ArrayList<AudioDownloadInfo>)
            recyclerView?.visibility = View.VISIBLE
            removeLoadPageView()
        } else {
            showPausedList()
        }
    }

    @SuppressLint("WrongConstant")
    private fun showPausedList() {
        val dbDataList: List<AudioDownloadInfo>? = getDbManager()
            .selector(AudioDownloadInfo::class.java)
            .where("state", "=", "3")
            .findAll()

        if (dbDataList != null && !dbDataList.isEmpty()) {
            recyclerView?.visibility = View.GONE
            countLabel?.text = "点击进入下载列表"
            pauseButton?.text = "继续下载"
        } else {
            // On the first call from onCreate, downloadedAdapter is still null, so only this flag
            // takes effect and the header is never attached.
            headerVisible = false
            downloadedAdapter?.removeHeader()
        }

    }

    /**
     * The first call builds the adapter, its listeners and the optional header; later calls only
     * swap the data.
     */
    private fun showDownloadedList(dataList: ArrayList<HashMap<String, String>>) {
        if (downloadedAdapter == null) {
            rcv.setHasFixedSize(true)


            downloadedAdapter = DownloadAudioAdapter(this, dataList)
            downloadedAdapter?.setSelectListener(object : TextIntListener {
                override fun onTextPair(id: String, name: String, pos: Int) {
                    // The adapter reports "1" for a checked row; any other value removes the id
                    // from the selection.
                    if (name == "1") {
                        selectedItems.put(id, pos)
                    } else {
                        selectedItems.remove(id)
                    }

                    refreshSelectState()
                }
            })

            downloadedAdapter?.setClickListener(object : TextIntListener {
                override fun onTextPair(id: String, name: String, pos: Int) {
                    // A single-item action replaces any earlier selection, so the confirm dialog
                    // deletes only this language.
                    selectedItems.clear()
                    selectedItems.put(id, pos)

                    DoubleChoiceDialogFragment(
                        { deleteSelected() },
                        "确定删除当前选中的下载?",
                        "确定"
                    ).show(supportFragmentManager, "MyDownLoad")
                }
            })

            if (headerVisible) {
                downloadedAdapter?.addHeader(headerView)
            }

            rcv.adapter = downloadedAdapter
            rcv.layoutManager = MyLinearManager(this)

            // The empty-state check runs only on first creation; the refresh path below always
            // removes the loading page.
            if (dataList.isEmpty()) {
                showNoContent(true, -1, "还没有下载")
            } else {
                removeLoadPageView()
            }
        } else {
            downloadedAdapter?.setData(dataList)

            removeLoadPageView()
        }
    }

    @Synchronized
    private fun setHeaderHeight(count: Int) {
        var layoutParams = recyclerView?.getLayoutParams()
        layoutParams?.height = SizeUtils.dp2px(44f) * count
        recyclerView?.setLayoutParams(layoutParams)
    }

    private fun bindClickListeners() {
        backRl.setOnClickListener(this)
        fl_btn.setOnClickListener(this)
        tv_all_select.setOnClickListener(this)
        tv_delete.setOnClickListener(this)
        // Delete starts disabled until refreshSelectState sees a non-empty selection.
        tv_delete.setEnabled(false)
        pauseButton?.setOnClickListener(this)
        // Tapping anywhere on the header opens the full downloading screen.
        headerView?.setOnClickListener(
            fun(it: View?) {
                DownLoadingActivity.start(this)
            }
        )
    }

    @SuppressLint("WrongConstant")
    override fun onClick(v: View?) {
        when (v?.getId()) {
            R.id.tv_all_select -> {
                // The direction of select-all comes from the current label text set by
                // refreshSelectState. fillSelectItems lets the adapter populate selectedItems with
                // every row.
                if (tv_all_select.getText().toString() == "全选") {
                    downloadedAdapter?.setAllCheck("1")
                    downloadedAdapter?.fillSelectItems(selectedItems)
                } else {
                    downloadedAdapter?.setAllCheck("")
                    selectedItems.clear()
                }

                refreshSelectState()
            }

            R.id.tv_delete -> {
                DoubleChoiceDialogFragment(
                    { deleteSelected() },
                    "确定删除选中的下载?",
                    "确定"
                ).show(supportFragmentManager, "MyDownLoad")
            }

            R.id.backRl -> {
                super.onBackPressed()
            }

            R.id.fl_btn -> {
                // Edit mode cannot be entered while the adapter reports no items.
                val itemCount = downloadedAdapter?.itemCount ?: 0
                if (itemCount < 1) {
                    return
                }

                // The visibility of tv_ok serves as the edit-mode flag. Both branches pass the old
                // emptiness of the selection to setEditMode before clearing it.
                if (tv_ok.getVisibility() == View.VISIBLE) {
                    tv_ok.setVisibility(View.GONE)
                    iv_delete.setVisibility(View.VISIBLE)
                    downloadedAdapter?.setEditMode(false, selectedItems.isEmpty())
                    selectedItems.clear()
                    toggleDeleteBar(false)
                } else {
                    tv_ok.setVisibility(View.VISIBLE)
                    iv_delete.setVisibility(View.GONE)
                    downloadedAdapter?.setEditMode(true, selectedItems.isEmpty())
                    selectedItems.clear()
                    toggleDeleteBar(true)
                }

                refreshSelectState()
            }

            R.id.tv_pause_all_download -> {
                // The action is chosen by the button text last written by showDownloadingList, the
                // count listener or showPausedList.
                val buttonText = pauseButton?.getText() ?: ""
                if (buttonText == "暂停下载") {
                    // Collects the audioId of every row in state "1" or "2". A null id becomes "",
                    // and a null result sends nothing.
                    val dbDataList = getDbManager()
                        .selector(AudioDownloadInfo::class.java)
                        .select("audioId")
                        .where(
                            "state",
                            "in",
                            arrayOf("1", "2")
                        )
                        .findAll() ?: return

                    var ids: Array<String>
                    var i = 0
                    ids = Array(dbDataList.size) { "" }
                    while (i < dbDataList.size) {
                        val info = dbDataList[i]
                        var id = info.getString("audioId")
                        if (id == null) {
                            id = ""
                        }

                        ids[i] = id
                        i++
                    }

                    // One service intent carries the whole id array under the extra "audioId".
                    val intent = Intent(this, AudioDownLoadService::class.java)
                    intent.setAction(AudioDownLoadService.getPauseAction())
                    intent.putExtra("audioId", ids)
                    GeneralUtils.startService(this, intent)
                } else if (buttonText == "继续下载") {
                    // Resuming sends one intent per paused row, each carrying the full
                    // AudioDownloadInfo. For example, three paused rows start the service three
                    // times.
                    val dbDataList: List<AudioDownloadInfo> = getDbManager()
                        .selector(AudioDownloadInfo::class.java)
                        .where("state", "=", "3")
                        .findAll() ?: return

                    for (audioDownloadInfo in dbDataList) {
                        val intent = Intent(this, AudioDownLoadService::class.java)
                        intent.setAction(AudioDownLoadService.getIdListKey())
                        intent.putExtra("audio", audioDownloadInfo)
                        GeneralUtils.startService(this, intent)
                    }
                }
            }
        }
    }

    /**
     * For each selected languageId, removes every table row with that language, whatever its
     * state, and the language's folder under MY_DOWNLOAD_PATH.
     */
    private fun deleteSelected() {
        try {
            for (languageId in selectedItems.keys) {
                getDbManager().delete(
                    AudioDownloadInfo::class.java,
                    WhereBuilder.b("languageId", "=", languageId)
                )

                FileUtils.delete(GlobalUtil.MY_DOWNLOAD_PATH + languageId)
            }
        } catch (e: Exception) {
            LogUtils.e("数据移除失败:" + e)
        }

        // The stored adapter positions tell the adapter which rows to drop, without reloading from
        // the table.
        val positions = selectedItems.values.toMutableList()
        downloadedAdapter?.removeItems(positions)
        downloadedAdapter?.setEditMode(false, true)
        selectedItems.clear()
        toggleDeleteBar(false)
        SnackbarUtils.with(rcv)
            .setBgColor(getResources().getColor(R.color.theme))
            .setMessage("已删除")
            .show()

        // Recomputed because the deleted folders change the downloaded size.
        refreshCacheSize()
    }

    /**
     * Builds the text "已缓存<download folder size>，剩余<usable external space>可用". On failure it only
     * logs, leaving the previous text in place.
     */
    private fun refreshCacheSize() {
        try {
            val downloadSize = FileUtils.getSize(File(GlobalUtil.MY_DOWNLOAD_PATH))
            val freeSize =
                DataCleanManager.getFormatSize(Environment.getExternalStorageDirectory().usableSpace)
            val cacheInfoBuilder = StringBuffer()
                .append("已缓存" + downloadSize)
                .append("，剩余")
                .append(freeSize)
                .append("可用")
            tv_cache_size.text = cacheInfoBuilder.toString()
        } catch (e: Exception) {
            LogUtils.e("getCacheSize:" + e)
        }
    }

    @SuppressLint("WrongConstant")
    private fun toggleDeleteBar(show: Boolean) {
        // Any running open or close animation is cleared first, so a quick toggle does not leave
        // the old one playing.
        ll_to_delete.clearAnimation()
        // The tv_ok and iv_delete visibilities set here are what the fl_btn branch reads back as
        // the edit-mode state. The cache line is hidden while the delete bar is shown.
        if (show) {
            val animation = AnimationUtils.loadAnimation(this, R.anim.to_ok_open)
            ll_to_delete.startAnimation(animation)
            ll_to_delete.setVisibility(View.VISIBLE)
            tv_ok.setVisibility(View.VISIBLE)
            iv_delete.setVisibility(View.GONE)
            ll_cache.setVisibility(View.GONE)
        } else {
            val animation = AnimationUtils.loadAnimation(this, R.anim.to_ok_close)
            ll_to_delete.startAnimation(animation)
            ll_to_delete.setVisibility(View.GONE)
            tv_ok.setVisibility(View.GONE)
            iv_delete.setVisibility(View.VISIBLE)
            ll_cache.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Progress events are delivered on the main thread and forwarded to the nested list; they do
     * nothing before downloadingAdapter exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownLoadingEvent(event: DownLoadingEvent) {
        downloadingAdapter?.onDownloadProgress(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAudioDownLoadEvent(event: AudioDownLoadEvent) {
        downloadingAdapter?.updateDownloadState(event)
    }

    /**
     * Another screen's delete triggers a reload of the finished list from the table.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDLDeleteUpdateEvent(event: DLDeleteUpdateEvent) {
        loadDownloadedList()
    }

    /**
     * Opens the download database once with the shared dao config and reuses it for every query in
     * this screen.
     */
    private fun getDbManager(): DbManager {
        if (dbManager == null) {
            dbManager = x.getDb(GlobalUtil.getDownLoadDaoConfig())
        }
        return dbManager!!
    }

    companion object {

        fun start(context: Context?) {
            // A null context is ignored, so no screen is started.
            if (context == null) {
                return
            }
            val intent = Intent(context, MyDownLoadActivity::class.java)
            context.startActivity(intent)
        }
    }
}
