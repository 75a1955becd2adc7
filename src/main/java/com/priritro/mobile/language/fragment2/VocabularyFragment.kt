/*
 * Fetches a list of vocabulary languages from a server, shows it in a RecyclerView and lets each
 * row be downloaded or checked for an update. Server replies and the background importer report
 * back through one Handler, keyed by message what: 0 for timeout, 1 for the language list, 2 for
 * an update check, 3 for a finished import and 4 for a failed one. A download saves the file
 * through xUtils, then a pool thread parses it line by line into Question rows of Question.db,
 * after which the adapter is told the row is downloaded. downloadingMap, downloadDialog and
 * downloadingLanguageId are shared by these callbacks, so one dialog follows one language while
 * other downloads run unseen.
 */
package com.priritro.mobile.language.fragment2

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.CacheDiskUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.google.gson.Gson
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.priritro.mobile.language.R
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.base.listener.TextIntListener
import com.priritro.mobile.language.course.adapter.LanguageAdapter

import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.ThreadManager
import com.priritro.mobile.language.utils.ToastUtil
import com.priritro.mobile.language.view.DownloadDialogFragment
import com.priritro.mobile.language.vocabulary.model.Question
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import org.xutils.DbManager
import org.xutils.common.Callback
import org.xutils.http.RequestParams
import org.xutils.x

class VocabularyFragment : Fragment() {
    private var adapter: LanguageAdapter? = null
    private var downloadDialog: DownloadDialogFragment? = null
    /**
     * The language whose progress the single dialog shows; it is set only when a dialog is
     * created, and onLoading, importWordsAsync and message 3 compare against it so that other
     * parallel downloads never drive or close that dialog.
     */
    private var downloadingLanguageId: String? = null
    // the language of each update check waiting for its reply, by list position
    private val pendingLanguageIds = HashMap<Int, String>()

    @SuppressLint("HandlerLeak")
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                0 -> {
                    ToastUtil.showLong(R.string.network_timeout)
                    downloadDialog?.dismiss()
                }
                1 -> {
                    //获取词库成功
                    val json: String = msg.obj.toString()
                    val pathStore: PathStore = PathStore(json)
                    if (PathStore.CODE_ZERO == pathStore.returnCode) {//获取词库列表成功
                        //更新词库的时间戳
                        val keepUs: String = pathStore.getPojoValue("keepUs")?.toString().orEmpty()
                        // Falls back to the current time when the reply has no timestamp; the
                        // value is stored even when keepUs is set, and requestLanguages sends it
                        // back as updateTime next time.
                        val timeStampStr: String = pathStore.getPojoValue("timestamp")?.toString() ?: GlobalUtil.getCurrentTime().toString()
                        CacheDiskUtils.getInstance(GlobalUtil.cachePath).put("cache_vocabulary_time", timeStampStr)
                        // An empty keepUs means the reply is a full list, so it is cached and
                        // rendered as is; otherwise the list from the last full reply is rendered
                        // from the disk cache.
                        if (TextUtils.isEmpty(keepUs)) { //无需保留之前的词库
                            //缓存词库数据
                            CacheDiskUtils.getInstance(GlobalUtil.cachePath).put("cache_vocabulary_data", json)
                            loadVocabulary(pathStore, "")
                        } else {
                            //加载缓存
                            val cacheData: String = CacheDiskUtils.getInstance(GlobalUtil.cachePath).getString("cache_vocabulary_data")
                            loadVocabulary(null, cacheData)
                        }
                    } else { //获取题库列表失败
                        ToastUtil.showLong(pathStore.returnNote)
                    }
                }
                2 -> { //查询词库升级
                    val checkStore: PathStore = PathStore(msg.obj.toString())
                    if (PathStore.CODE_ZERO == checkStore.returnCode) {
                        val url: String = checkStore.getPojoValue("wordsUrl")?.toString().orEmpty()
                        if (!TextUtils.isEmpty(url)) { //不是最新,可以下载
                            // remove takes and clears the language id that checkLanguageUpdate
                            // saved for this position, e.g. position 3 saved "en", so a reply with
                            // arg1 3 downloads for "en"; with no saved id downloadWords returns at
                            // its empty check.
                            downloadWords(url, msg.arg1, pendingLanguageIds.remove(msg.arg1))
                        } else { //已是最新
                            ToastUtil.showShort("当前词库已是最新！")
                        }
                    } else {
                        ToastUtil.showLong(checkStore.returnNote)
                    }
                }
                3 -> {
                    //下载完成
                    val position: Int = msg.arg1
                    val languageId: String = msg.obj.toString()
                    // Only the language that owns the dialog closes it; a download finishing in
                    // the background just updates its row.
                    if (downloadingLanguageId == languageId) {
                        downloadDialog?.dismiss()
                        downloadDialog = null
                    }
                    adapter?.markDownloaded(languageId, position)
                    ToastUtil.showShort("词库更新完毕")
                }
                4 -> {
                    // 导入词库出错
                    ToastUtil.showLong("词库更新失败")
                }
            }
        }
    }
    /**
     * Keys are the language ids whose transfer is in progress; only presence matters. An id is
     * added in onStarted and removed on success, error or cancel.
     */
    private val downloadingMap: HashMap<String?, Any?> = HashMap()

    companion object {
        fun newInstance(): VocabularyFragment {
            return VocabularyFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_vocabulary, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initView()
        requestLanguages()
    }

    private fun initView() {
        // The picture is two thirds of the screen width, e.g. 1080 px wide gives 720 px, and
        // loadVocabulary gives the list header the same height so the first row starts below the
        // picture.
        val picHeight: Int = ScreenUtils.getScreenWidth() * 2 / 3
        val ivVocabularyPic: ImageView = requireView().findViewById(R.id.iv_vocabulary_pic)
        val params: ViewGroup.LayoutParams = ivVocabularyPic.layoutParams
        params.height = picHeight
        ivVocabularyPic.layoutParams = params
        //上啦刷新,下拉加载的层
        val refreshLayout: TwinklingRefreshLayout = requireView().findViewById(R.id.refreshLayout)
        refreshLayout.setMaxHeadHeight(picHeight.toFloat())
        refreshLayout.setMaxBottomHeight(picHeight.toFloat())
        // Head and bottom heights are set to the picture height, but both refresh and load-more
        // pulls are turned off.
        refreshLayout.setEnableRefresh(false)
        refreshLayout.setEnableLoadmore(false)
    }

    /**
     * Posts the current time, the words URL and the language id; the id is kept under the position
     * because the reply in message 2 carries only the position. A second check for the same
     * position before the reply replaces the kept id.
     */
    fun checkLanguageUpdate(url: String, languageId: String, position: Int) {
        try {
            val params: RequestParams = RequestParams()
            val pathStore: PathStore = PathStore()
            pathStore.putPojoValue("currentTime", System.currentTimeMillis())
            pathStore.putPojoValue("wordsUrl", url)
            pathStore.putPojoValue("languageId", languageId)
            params.addBodyParameter("json", pathStore.toJson())
            pendingLanguageIds[position] = languageId
            HttpUtil.sendPost(params, "https://203.0.113.10:8080/v2/app/word/checkLanguageUpdate", handler, 2, position)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * updateTime is sent only when both a cached list and its timestamp exist, so a first run or a
     * cleared cache asks for the whole list. An exception here is only printed, and nothing is
     * shown to the user.
     */
    fun requestLanguages() {
        val languages: String? = CacheDiskUtils.getInstance(GlobalUtil.cachePath).getString("cache_vocabulary_data")
        val updateTime: String? = CacheDiskUtils.getInstance(GlobalUtil.cachePath).getString("cache_vocabulary_time")
        try {
            val params: RequestParams = RequestParams()
            val pathStore: PathStore = PathStore()
            pathStore.putPojoValue("currentTime", System.currentTimeMillis())
            if (!TextUtils.isEmpty(languages) && !TextUtils.isEmpty(updateTime)) {
                pathStore.putPojoValue("updateTime", updateTime)
            }
            params.addBodyParameter("json", pathStore.toJson())
            HttpUtil.sendPost(params, "https://203.0.113.10:8080/v2/app/word/getLanguages", handler, 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Asks again only while no adapter exists, which is until a list reply has been rendered.
     */
    fun ensureLanguagesLoaded() {
        if (adapter == null) {
            requestLanguages()
        }
    }

    private fun downloadWords(wordsUrl: String?, position: Int, languageId: String?) {
        if (TextUtils.isEmpty(wordsUrl) || TextUtils.isEmpty(languageId)) {
            return
        }
        // A language already downloading does not start a second transfer; the dialog is shown for
        // it if none is open.
        if (downloadingMap.containsKey(languageId)) {
            showDownloadDialog(languageId)
            return
        }
        // The file is named after the current time in the cache folder, and auto-rename is off so
        // the download is saved at exactly this path.
        val filePath: String = File(GlobalUtil.cachePath, GlobalUtil.getCurrentTime().toString()).getAbsolutePath()
        val params: RequestParams = RequestParams(wordsUrl)
        params.setSaveFilePath(filePath)
        params.setAutoRename(false)
        x.http().get(params, object : Callback.ProgressCallback<File> {
            override fun onSuccess(result: File) {
                LogUtils.e("文件下载成功:" + result.absolutePath)
                downloadingMap.remove(languageId)
                //子线程异步导入词库
                importWordsAsync(result.absolutePath, position, languageId)
            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                LogUtils.e("文件下载失败:$wordsUrl:${ex.message}")
                ToastUtil.showLong("词库更新失败!")
                downloadingMap.remove(languageId)
                downloadDialog?.dismiss()
            }

            override fun onCancelled(cex: Callback.CancelledException) {
                downloadingMap.remove(languageId)
            }

            override fun onFinished() {}

            override fun onWaiting() {}

            override fun onStarted() {
                // The language counts as downloading from the moment the transfer starts, so later
                // taps for it go to the early return above.
                downloadingMap[languageId] = "1"
                ToastUtil.showShort("开始下载")
                showDownloadDialog(languageId)
            }

            // Progress reaches the dialog only when it belongs to this language.
            override fun onLoading(total: Long, current: Long, isDownloading: Boolean) {
                if (downloadingLanguageId == languageId) {
                    downloadDialog?.setProgress(total, current)
                }
            }
        })
    }

    /**
     * Creates a dialog only when none exists, so an open dialog stays tied to its first language.
     * Its callback calls destroyDownloadDialog, which clears the reference so the next download
     * can open a new one; cancel is turned off.
     */
    private fun showDownloadDialog(languageId: String?) {
        if (downloadDialog == null) {
            downloadDialog = DownloadDialogFragment({ destroyDownloadDialog() }, "下载中", "收起")
            downloadDialog?.setCancelAble(false)
            downloadDialog?.showNow(childFragmentManager, "VocabularyFragment")
            downloadingLanguageId = languageId
        }
    }

    /**
     * 异步导入词库
     */
    private fun importWordsAsync(path: String?, position: Int, languageId: String?) {
        if (downloadingLanguageId == languageId) {
            downloadDialog?.setContentStr("解压中，请稍等!")
        }
        // Parsing and database writes run on the download pool, and the result returns to the main
        // code only through handler messages 3 and 4.
        ThreadManager.getDownloadPool().execute(Runnable { importWordsFromFile(path, position, languageId) })
    }

    /**
     * 把本地的词库文件逐行解析后导入到数据库中
     */
    private fun importWordsFromFile(importPath: String?, position: Int, languageId: String?) {
        // Reads the whole file into memory; each non-empty line is one JSON Question, stamped with
        // this language id and one shared update time and saved with saveOrUpdate.
        var fis: FileInputStream? = null
        var isr: InputStreamReader? = null
        try {
            val importFile = File(importPath)
            fis = FileInputStream(importFile)
            isr = InputStreamReader(fis)
            val lineList: List<String> = isr.readLines()
            fis.close()
            isr.close()
            val gson = Gson()
            val db = x.getDb(DbManager.DaoConfig()
                    .setDbName("Question.db")
                    .setDbVersion(1))
            // One timestamp per import, so every row of this language shares it; loadVocabulary
            // later reads it back from the first matching row.
            val updateTime = GlobalUtil.getCurrentTime()
            lineList.asSequence()
                    .filter { !TextUtils.isEmpty(it) }
                    .forEach {
                        LogUtils.e(it)
                        val question = gson.fromJson<Question>(it, Question::class.java)
                        question.languageId = languageId
                        question.updateTime = updateTime
                        db.saveOrUpdate(question)
                    }
            // Message 3 carries the position in arg1 and the language id as obj, matching what the
            // handler reads.
            val message = handler.obtainMessage(3, position, 0, languageId)
            handler.sendMessage(message)
        } catch (e: Exception) {
            // 导入过程中发生异常
            LogUtils.e(e.toString())
            // Any exception, including a line Gson cannot parse, ends the import and reports
            // message 4.
            handler.sendEmptyMessage(4)
        } finally {
            fis?.close()
            isr?.close()
        }
    }

    private fun destroyDownloadDialog() {
        downloadDialog?.onDestroy()
        downloadDialog = null
    }

    /**
     * Renders either a fresh reply or, when pathStore is null, the cached JSON in data.
     */
    private fun loadVocabulary(pathStore: PathStore?, data: String) {
        // A reply that comes after the view is gone has nothing to fill.
        view ?: return
        val vocabularyStore: PathStore = pathStore ?: PathStore(data)
        // A failed code, as from an empty cache, returns without building anything.
        if (PathStore.CODE_ZERO != vocabularyStore.returnCode) {
            return
        }
        val list: ArrayList<Any> = (vocabularyStore.getList() as ArrayList<Any>?) ?: ArrayList()
        //标记本地已下载的词库
        val db = x.getDb(DbManager.DaoConfig()
                .setDbName("Question.db")
                .setDbVersion(1))
        val len: Int = list.size
        for (index: Int in 0 until len) {
            val item: Any = list.get(index)
            // A row counts as downloaded when any Question with its language id exists; a copy of
            // the row gets isDownload "1" and that question's update time and replaces the
            // original in the list.
            if (item is Map<*, *>) {
                val map = item.toMutableMap()
                val id: String? = map["languageId"]?.toString()
                if (id != null) {
                    val question: Question? = db.selector(Question::class.java).where("language_id", "=", id).findFirst()
                    if (question != null) {
                        map["isDownload"] = "1"
                        map["updateTime"] = question.updateTime
                        list[index] = map
                    }
                }
            }
        }
        //增加更多的控件布局
        val vocabulary = HashMap<String,Any>()
        vocabulary["type"] = 2
        list.add(vocabulary)
        // A new adapter replaces any earlier one on every render, and both listeners send text1 as
        // the language id and text2 as the URL.
        adapter = LanguageAdapter(requireContext(), list)
        adapter?.setOnDownLoadListener(object : TextIntListener {
            override fun onTextPair(text1: String, text2: String, int1: Int) {
                downloadWords(text2, int1, text1)
            }
        })
        adapter?.setOnUpdateListener(object : TextIntListener {
            override fun onTextPair(text1: String, text2: String, int1: Int) {
                checkLanguageUpdate(text2, text1, int1)
            }
        })
        //添加头部布局
        val header: View = View(requireContext())
        val picHeight: Int = ScreenUtils.getScreenWidth() * 2 / 3
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, picHeight)
        header.layoutParams = layoutParams
        adapter?.addHeader(header)
        requireView().findViewById<RecyclerView>(R.id.rcv)?.setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rcv)?.layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.rcv).adapter = adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
