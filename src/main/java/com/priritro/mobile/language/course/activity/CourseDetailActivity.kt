/*
 * Shows one course's catalogue of videos, grouped by section, and opens the player for the chosen
 * video. The launcher picks the data source: start passes only the course id, name and cover, so
 * the list is fetched from the server. startWithOutline also passes the outline JSON, which is
 * shown directly with no request. Both sources end in showVideoList, which flattens sections and
 * videos into one list of maps for the adapter. The course fields read from the intent in onCreate
 * are reused when a video is selected.
 */
package com.priritro.mobile.language.course.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.widget.FrameLayout

import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.priritro.mobile.language.R
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.base.BaseWhiteStatusBarActivity
import com.priritro.mobile.language.base.MediaPlayerActivity
import com.priritro.mobile.language.base.model.MediaPlayerInfo
import com.priritro.mobile.language.adapter2.VideoListAdapter
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.ImageLoaderUtil
import com.priritro.mobile.language.utils.SettingUtil
import com.priritro.mobile.language.utils.StatusBarUtil
import com.priritro.mobile.language.utils.ToastUtil
import com.priritro.mobile.language.view.LoginPopupWindow

import kotlinx.android.synthetic.main.activity_course_detail.*

import org.xutils.http.RequestParams

/**
 * 单个课程的目录详情页（含视频列表）
 */
class CourseDetailActivity : BaseWhiteStatusBarActivity() {

    private var courseId: String? = null
    private var courseName: String? = null
    private var courseCover: String? = null
    private var outlineString: String? = null
    private var adapter: VideoListAdapter? = null
    /**
     * True only when the intent carried an outline extra; initViews relies on it to skip the
     * network request.
     */
    private var hasOutline: Boolean = false

    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                -1 -> onLoadError(msg.arg1)
                0 -> ToastUtil.showShort(R.string.place_check_internet)
                1 -> handleVideoResponse(msg.obj.toString())
            }
        }
    }

    private fun readIntentExtras() {
        // Missing extras become empty strings, so id, name and cover are not null after this runs.
        // outlineString stays null unless its extra exists.
        courseId = intent?.getStringExtra("courseId") ?: ""
        courseName = intent.getStringExtra("courseName") ?: ""
        courseCover = intent.getStringExtra("courseCover") ?: ""
        if (intent.hasExtra("outlineString")) {
            outlineString = intent.getStringExtra("outlineString") ?: ""
            hasOutline = true
        }
    }

    private fun initViews() {
        tv_title.text = courseName ?: ""
        ImageLoaderUtil.showImageView(this, courseCover ?: "", iv_video_cover)
        // From API 19 onward, the title bar's top margin is set to the status bar height, so the
        // bar sits below the status bar.
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            val top = StatusBarUtil.getStatusBarHeight(this)
            val params = rl_title_bar.layoutParams as FrameLayout.LayoutParams
            params.topMargin = top
            rl_title_bar.layoutParams = params
        }
        if (hasOutline) {
            // outlineString is assigned together with hasOutline in readIntentExtras, so the
            // non-null assertion holds on this branch.
            showVideoList(outlineString!!)
        } else {
            requestVideos()
        }
    }

    /**
     * 该接口不分页
     */
    private fun requestVideos() {
        try {
            val jsonPath = PathStore()
            jsonPath.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
            jsonPath.putPojoValue("courseId", courseId)
            val token = SettingUtil.getUserInfo()?.token
            // The token is added only when present, so a user without a login still requests the
            // list, just without it.
            if (!TextUtils.isEmpty(token)) {
                jsonPath.putPojoValue("token", token)
            }
            val params = RequestParams()
            params.addBodyParameter("json", jsonPath.toJson())
            HttpUtil.sendPost(params, "https://203.0.113.10:8080/v2/app/course/selectVideosByCourseId", handler, 1, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("SetTextI18n", "WrongConstant")
    private fun handleVideoResponse(json: String) {
        // The loading view is removed for every reply before the return code is checked.
        removeLoadPageView()
        val path = PathStore(json)
        if (PathStore.CODE_ZERO == path.returnCode) {
            // A success reply without a list returns quietly, and nothing is shown.
            val videoList: Any = path.list ?: return
            showVideoList(videoList)
        } else if (PathStore.CODE_THREE == path.returnCode) {
            LoginPopupWindow(false, true).show(supportFragmentManager, "loginDialog")
        } else {
            // Any other code shows the server's note and closes the screen.
            ToastUtil.showLong(path.returnNote)
            finish()
        }
    }

    /** 接口返回的带目录的列表 */
    internal class ObjectListTypeToken : TypeToken<List<Any>>()

    /**
     * 接口返回的带目录的列表
     */
    private fun showVideoList(videoList: Any) {
        /**
         * Accepts the outline either as JSON text or as an already parsed list. For text, Gson
         * parses it with ObjectListTypeToken supplying the generic list type. Any other value, or
         * a null parse, returns without showing anything.
         */
        val returnList = when (videoList) {
            is String -> Gson().fromJson<List<*>>(videoList, ObjectListTypeToken().type)
            is List<*> -> videoList
            else -> null
        } ?: return

        /**
         * Each section map yields a header entry with type 0 plus its id and name, followed by a
         * copy of each of its video maps tagged with the section id. Non-map items are skipped.
         * Example: one section with id "s1" and videos v1, v2 becomes three rows: header s1, v1
         * tagged s1, v2 tagged s1.
         */
        val dataList = ArrayList<Any>()
        returnList.forEach {
            if (it is Map<*, *>) {
                val typeMap = HashMap<String, Any?>()
                val videoTypeId = it["videoTypeId"]?.toString() ?: ""
                val videoTypeName = it["videoTypeName"]?.toString() ?: ""
                typeMap["videoTypeName"] = videoTypeName
                typeMap["videoTypeId"] = videoTypeId
                typeMap["type"] = 0
                dataList.add(typeMap)
                val videos = it["videos"]
                if (videos != null && videos is ArrayList<*>) {
                    videos.forEach {
                        if (it is Map<*, *>) {
                            // The video map is copied before tagging, so the source list is left
                            // unchanged.
                            val video = it.toMutableMap()
                            video["videoTypeId"] = videoTypeId
                            dataList.add(video)
                        }
                    }
                }
            }
        }
        adapter = VideoListAdapter(this, dataList, "0")
        adapter?.playListener = object : VideoListAdapter.OnVideoSelectListener {
            // Fills in the course id, cover and name from this screen's fields before opening the
            // player.
            override fun onVideoSelected(playInfo: MediaPlayerInfo) {
                playInfo.parentId = courseId
                playInfo.coverPath = courseCover
                playInfo.courseName = courseName
                // 跳转到视频播放
                MediaPlayerActivity.start(this@CourseDetailActivity, playInfo, false)
            }
        }
        adapter?.title = courseId
        rcv?.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@CourseDetailActivity)
            adapter = this@CourseDetailActivity.adapter
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course_detail)
        readIntentExtras()
        initViews()
    }

    companion object {
        fun start(context: Context?, courseId: String, courseName: String, courseCover: String) {
            // A null context is ignored, and nothing is started.
            if (context == null) return
            val intent = Intent(context, CourseDetailActivity::class.java)
            intent.putExtra("courseId", courseId)
            intent.putExtra("courseName", courseName)
            intent.putExtra("courseCover", courseCover)
            context.startActivity(intent)
        }

        fun startWithOutline(context: Context?, courseId: String, outlineString: String, courseName: String, courseCover: String) {
            if (context == null) return
            val intent = Intent(context, CourseDetailActivity::class.java)
            intent.putExtra("courseId", courseId)
            intent.putExtra("courseName", courseName)
            intent.putExtra("courseCover", courseCover)
            // The presence of this extra is what sets hasOutline in the new activity.
            intent.putExtra("outlineString", outlineString)
            context.startActivity(intent)
        }
    }
}
