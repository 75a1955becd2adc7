/*
 * Turns an outline JSON into a flat list of section-header maps and audio-entry maps and shows it
 * through AudioListAdapter in a RecyclerView. Each audio entry's download state comes from the
 * download database and from files already in a per-language download folder. newInstance writes
 * the arguments and onCreate reads them. onCreateView inflates once and builds the list inside the
 * callback given to applyExternalStoragePower. Download events reach the adapter through EventBus
 * from onCreate until onDestroy.
 */
package com.priritro.mobile.language.audiooutline

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.priritro.mobile.language.R
import com.priritro.mobile.language.adapter.AudioListAdapter
import com.priritro.mobile.language.audio.activity.AudioPlayActivity
import com.priritro.mobile.language.audio.model.AudioDownloadInfo
import com.priritro.mobile.language.audio.model.AudioInfo
import com.priritro.mobile.language.audio.model.AudioParentInfo
import com.priritro.mobile.language.audio.service.AudioPlayService
import com.priritro.mobile.language.base.event.AudioDownLoadEvent
import com.priritro.mobile.language.base.listener.TextListener
import com.priritro.mobile.language.utils.GeneralUtils
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.view.DoubleChoiceDialogFragment
import com.priritro.mobile.language.view.viewpager.LazyFragmentPagerAdapter
import com.priritro.mobile.language.wxapi.WXPayEntryActivity
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.xutils.DbManager
import org.xutils.x

class AudioOutlineFragment() : Fragment(), LazyFragmentPagerAdapter.Laziable {
    private var outLineJson: String? = null//目录大纲
    private var audioParentInfo: AudioParentInfo? = null//音频所属大分类（目录大纲所属的大分类目录）
    private var rootView: View? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: AudioListAdapter? = null

    /**
     * Subclassing keeps the generic ArrayList<Any> type at runtime, so Gson can parse the
     * top-level JSON array; elements that are JSON objects come back as maps.
     */
    private class ObjectListTypeToken : TypeToken<ArrayList<Any>>()

    /**
     * Each category map adds one header map (type 0) followed by one map per video, each carrying
     * the category's videoTypeId; array elements that are not maps are dropped. Needs outLineJson
     * to be non-null, or the !! throws.
     */
    private fun setData() {
        /**
         * The adapter and layout manager both need a context, so nothing is built while detached.
         */
        if (context==null)
            return
        LogUtils.i("outLineJson:$outLineJson")
        val parseList = Gson().fromJson<ArrayList<Any>>(outLineJson!!, ObjectListTypeToken().type)
        val resultList = ArrayList<Any>()
        parseList.forEach {
            when(it){
                is Map<*, *> -> {
                    val videoTypeId = it["videoTypeId"]?.toString() ?: ""
                    val videoTypeName = it["videoTypeName"]?.toString() ?: ""
                    val map = HashMap<String, Any>()
                    map["videoTypeName"] = videoTypeName
                    map["videoTypeId"] = videoTypeId
                    map["type"] = 0
                    resultList.add(map)
                    // Only a "videos" value that Gson produced as an ArrayList is expanded; any
                    // other shape leaves the category with just its header.
                    it["videos"]?.let { if (it is ArrayList<*>) {
                        it.forEach {
                            val objectMap = HashMap<String, Any>()
                            // The video's fields are copied into a new map, so the keys added
                            // below do not touch the parsed tree.
                            objectMap.putAll(it as Map<String, Any>)
                            objectMap["videoTypeId"] = videoTypeId
                            var videoId = objectMap["videoId"]?.toString() ?: ""
                            // The first download record whose audioId equals this videoId
                            // overrides the parsed state. The lookup is skipped when no database
                            // was opened.
                            downloadDb?.selector(AudioDownloadInfo::class.java)?.where("audioId","=",videoId)?.findFirst()?.let {
                                if (it is AudioDownloadInfo&&it.audioId==videoId){
                                    objectMap["state"] = it.state
                                }
                            }
                            resultList.add(objectMap)
                        }
                    }}
                }
            }
        }
        // Mark entries whose audio file already exists in the download folder as downloaded
        val path = "${GlobalUtil.MY_DOWNLOAD_PATH}${audioParentInfo?.languageId}"
        val file = File(path)
        if (file.exists()&&file.isDirectory){
            file.listFiles()?.let {
                if (it.isNotEmpty())
                    // Every entry is compared with every file name. For example, videoName "Lesson
                    // 1" matches "Lesson 1.mp3", and that entry then gets state "4" and
                    // localAudioPath. This pass runs after the database lookup, so a file on disk
                    // wins over the stored state.
                    0.until(resultList.size).forEach {index->
                        it.forEach {
                            val mapValue = resultList[index]
                            when(mapValue){
                                is Map<*, *> -> {
                                    val audioTitle = it.name
                                    if (audioTitle == (mapValue["videoName"]?.toString() ?: "") + ".mp3"){
                                        // A mutable copy replaces the entry at the same index, so
                                        // the list's order and size stay unchanged.
                                        val modifyMap = (mapValue as Map<Any?, Any?>).toMutableMap()
                                        modifyMap["state"] = "4"
                                        modifyMap["localAudioPath"] = it.absolutePath
                                        resultList[index] = modifyMap
                                    }
                                }
                            }
                        }
                    }
            }
        }
        /**
         * The adapter gets the list plus the purchase flag, cover path and language id from the
         * parent info.
         */
        adapter = AudioListAdapter(context!!, resultList, audioParentInfo?.isBuy, audioParentInfo?.coverPath, audioParentInfo?.languageId)
        adapter?.setCourseName(audioParentInfo?.courseName)
        adapter?.setHours(audioParentInfo?.hours)
        adapter?.setPlayListener(object : AudioListAdapter.PlayListener {
            override fun onPlay(audioInfo: AudioInfo, outListStr: String) {
                // When the play service already holds this language, only the chosen audio is sent
                // to the player. Otherwise the audio and list string are stored on the shared
                // audioParentInfo, which then starts the player.
                if (audioParentInfo?.languageId== AudioPlayService.getLanguageId()){
                    AudioPlayActivity.launchWithAudio(context,audioInfo)
                }else{
                    audioParentInfo?.audio = audioInfo
                    audioParentInfo?.audioListStr = outListStr
                    AudioPlayActivity.start(context, audioParentInfo)
                }
            }
        })
        adapter?.setBuyListener(object : TextListener {
            override fun onText(text: String) {
                // The dialog's confirm action starts WXPayEntryActivity with the text supplied by
                // the adapter.
                val goodDialog = DoubleChoiceDialogFragment({
                    WXPayEntryActivity.start(context, text)
                }, "购买本课程学习全部课时", "购买", "该课程不支持试听！")
                // The cast requires the host activity to be an AppCompatActivity.
                goodDialog.show((context as AppCompatActivity).supportFragmentManager, "AudioOutlineFragment")
            }
        })
        recyclerView?.setHasFixedSize(true)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.adapter = adapter
    }

    /**
     * The two keys tie the bundle written by newInstance to the reads in onCreate; getKey exposes
     * the parcelable key.
     */
    companion object AudioOutlineFactory{
        private const val outLineJsonKey = "outLineJson"
        private const val audioParentInfoKey = "AudioParentInfo"
        fun getKey():String{
            return audioParentInfoKey
        }
        fun newInstance(outlineJson: String, audioInfo: AudioParentInfo): AudioOutlineFragment {
            val fragment = AudioOutlineFragment()
            val argument = Bundle()
            argument.putString(outLineJsonKey, outlineJson)
            argument.putParcelable(getKey(), audioInfo)
            fragment.setArguments(argument)
            return fragment
        }    }
    /**
     * Opened once in onCreate and then queried for every video while the list is built.
     */
    private var downloadDb : DbManager?= null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (getArguments() != null) {
            outLineJson = (getArguments()!!.getString(AudioOutlineFactory.outLineJsonKey))
            audioParentInfo = getArguments()!!.getParcelable(AudioOutlineFactory.audioParentInfoKey)
        }
        if(downloadDb==null){
            downloadDb = x.getDb(GlobalUtil.getDownLoadDaoConfig())
        }
        // Registration lasts until onDestroy rather than onDestroyView, so events still reach the
        // adapter while the view is detached.
        EventBus.getDefault().register(this)//订阅事件
    }

    /**
     * rootView is cached, so a recreated view gets the same hierarchy and setData does not run
     * again.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_audiooutline, container, false)
            recyclerView = rootView?.findViewById(R.id.recycler_view)
            GeneralUtils.applyExternalStoragePower(permissionsTips = "需要授权存储空间权限，以读取当前应用已下载的音频文件以及存放下载的文件") {
                setData()
            }
        }
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)//取消订阅事件
    }

    /**
     * Delivered on the main thread, so the adapter can update its views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: AudioDownLoadEvent) {
        adapter?.onDownloadEvent(event)
    }
    /**
     * rootView is not cleared here, which is what lets onCreateView reuse it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
