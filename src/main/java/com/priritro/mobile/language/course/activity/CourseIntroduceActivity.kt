/*
 * Shows a course's introduction page: it reads a course id from the launching intent, posts a
 * detail request, and fills prices, the title, the cover, the trial video and four tabs from the
 * reply. Network replies and one delayed UI message all arrive through a single Handler, and the
 * message's what code picks the branch, so the code passed to HttpUtil.sendPost must match a case
 * there. bindCourseDetail fills the trial video fields, which the play button and savePlayInfo
 * read later, so playback needs that reply to have arrived first. EventBus registration in
 * onCreate is paired with unregistering in onDestroy.
 */
package com.priritro.mobile.language.course.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.androidkun.xtablayout.XTabLayout
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.google.gson.Gson
import com.priritro.mobile.language.R
import com.priritro.mobile.language.adapter2.TabPagerAdapter
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.base.BaseActivity
import com.priritro.mobile.language.base.MyApplication
import com.priritro.mobile.language.base.event.BuyCourseSuccessEvent
import com.priritro.mobile.language.base.event.LoginEvent
import com.priritro.mobile.language.base.model.MediaPlayerInfo
import com.priritro.mobile.language.fragment.CachedViewFragment
import com.priritro.mobile.language.fragment.CourseInfoFragment
import com.priritro.mobile.language.fragment.CourseOutlineFragment
import com.priritro.mobile.language.fragment.PlaceholderFragment
import com.priritro.mobile.language.personal.activity.SponsorMessageActivity
import com.priritro.mobile.language.utils.CoverUtils
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.ImageLoaderUtil
import com.priritro.mobile.language.utils.SettingUtil
import com.priritro.mobile.language.utils.StatusBarUtil
import com.priritro.mobile.language.utils.ToastUtil
import com.priritro.mobile.language.view.DoubleChoiceDialogFragment
import com.priritro.mobile.language.view.LoginPopupWindow
import com.priritro.mobile.language.wxapi.WXPayEntryActivity
import com.xiao.nicevideoplayer.TxVideoPlayerController
import com.xiao.nicevideoplayer.Clarity
import com.xiao.nicevideoplayer.NiceVideoPlayer
import kotlinx.android.synthetic.main.activity_course_introduce.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.xutils.http.RequestParams

@SuppressLint("WrongConstant")
class CourseIntroduceActivity : BaseActivity(), View.OnClickListener {

    /**
     * Course id for this page. After readCourseIdFromIntent it is never null, but it is blank if
     * the extra is missing, and that blank value is still sent in requests.
     */
    private var courseId: String? = ""

    private fun readCourseIdFromIntent() {
        // A null intent or a missing extra yields "" rather than null.
        courseId = intent?.getStringExtra("courseId") ?: ""
    }

    // 视频播放器
    private var videoId: String? = null
    /**
     * These trial video fields come from the first video of the first video type in the detail
     * reply and stay null until then. They go into the saved play record.
     */
    private var videoName: String? = null
    private var videoTypeId: String? = null
    private var courseName: String? = null
    private var courseCover: String? = null
    /**
     * JSON text of the reply's videoTypes value, or "[]" when the reply lacks it. It is passed to
     * the outline tab and to CourseDetailActivity.
     */
    private var videoTypesJson: String? = null
    /**
     * Path entries of the trial video; each map is read for "definition" and "path". Null means no
     * free trial video was found, so the play button offers purchase instead.
     */
    private var videoUrls: ArrayList<MutableMap<*, *>>? = null

    companion object {
        /**
         * Does nothing for a null context; otherwise the id travels as the "courseId" extra that
         * readCourseIdFromIntent reads back.
         */
        fun start(context: Context?, courseId: String) {
            if (context == null) {
                return
            }
            val intent = Intent(context, CourseIntroduceActivity::class.java)
            intent.putExtra("courseId", courseId)
            context.startActivity(intent)
        }
    }

    /**
     * Time of the last progress callback used to space out saves of the play position; 0 means no
     * progress has been seen yet.
     */
    private var lastTimestamp: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        StatusBarUtil.setTranslucentStatus(this, true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = resources.getColor(R.color.black)
        }
        super.onCreate(savedInstanceState)
        // Registered here and unregistered in onDestroy, so purchase and login events reach this
        // page only while it exists.
        EventBus.getDefault().register(this)
        initContent()
    }

    private fun initContent() {
        // The layout must be set before initViews touches the synthetic view properties, and the
        // id must be read before requestCourseDetail puts it in the request.
        setContentView(R.layout.activity_course_introduce)
        readCourseIdFromIntent()
        initViews()
        requestCourseDetail()
    }

    /**
     * 设置视图
     */
    private fun initViews() {
        // A loading view covers the page until bindCourseDetail removes it.
        startLoadPageView(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 沉浸式状态栏下，标题栏向下留出状态栏的高度
            val statusBarHeight = StatusBarUtil.getStatusBarHeight(this)
            // The cast assumes the title bar's parent is a FrameLayout.
            val titleBarParams = rl_title_bar.layoutParams as FrameLayout.LayoutParams
            titleBarParams.setMargins(0, statusBarHeight, 0, 0)
            rl_title_bar.layoutParams = titleBarParams
            // The collapsed toolbar keeps 44dp plus the status bar; on a 3x density screen with a
            // 63 px status bar that is 132 + 63 = 195 px.
            profile_collapsing_toolbar_layout.minimumHeight =
                SizeUtils.dp2px(44f) + statusBarHeight
        }
        val screenWidth = ScreenUtils.getScreenWidth()
        val lp = tv_buy_big.layoutParams
        // Splits the bottom bar so the buy button takes a third and the learn button two thirds;
        // on a 1080 px screen that is 360 px and 720 px, with integer division dropping any
        // remainder.
        lp.width = screenWidth / 3
        tv_buy_big.layoutParams = lp
        val lp1 = tv_to_learn.layoutParams
        lp1.width = screenWidth * 2 / 3
        tv_to_learn.layoutParams = lp1

        iv_play.setOnClickListener(this)
        iv_more.setOnClickListener(this)
        iv_back.setOnClickListener(this)
        tv_to_learn.setOnClickListener(this)
    }

    /**
     * 请求课程信息
     */
    private fun requestCourseDetail() {
        try {
            val pathStore = PathStore()
            // The request body is one "json" form field holding the serialized PathStore. The
            // token is added only when the user is logged in.
            pathStore.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
            pathStore.putPojoValue("courseId", courseId)
            val token = SettingUtil.getToken()
            if (!TextUtils.isEmpty(token)) {
                pathStore.putPojoValue("token", token)
            }

            val requestParams = RequestParams()
            requestParams.addBodyParameter("json", pathStore.toJson())
            // The reply reaches the handler below under what code 1, which calls bindCourseDetail.
            HttpUtil.sendPost(requestParams, "https://203.0.113.1:8080/v2/app/course/selectCourseById", handler, 1, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 渲染课程信息
     *
     * @param result 请求的返回内容
     */
    @SuppressLint("SetTextI18n", "WrongConstant")
    private fun bindCourseDetail(result: String?) {
        // A reply that comes after the page is closed has nothing to fill.
        if (isDestroyed) return
        // The loading view is removed for every reply code, including failures that then close the
        // page.
        removeLoadPageView()
        val pathStore = PathStore(result)
        if (PathStore.CODE_ZERO == pathStore.returnCode) {
            val price = pathStore.getPojoValue("price")?.toString() ?: "--"
            // A price that is missing, empty or the literal "--" closes the page before anything
            // else is filled.
            if (TextUtils.isEmpty(price) || "--" == price) {
                finish()
                return
            }

            val originalPrice = pathStore.getPojoValue("originalPrice")?.toString() ?: "--"
            val versionType = pathStore.getPojoValue("version_type")?.toString() ?: ""

            tv_preferential_price.setText("¥$price")
            tv_preferential_price_1.setText("¥$price")
            val classHour = pathStore.getPojoValue("hours")?.toString() ?: "--"
            // Version type "nf" switches the hour label and, further down, hides the play button.
            tv_class_hour.setText(classHour + if ("nf" == versionType) "专题" else "课时")
            val deadline = pathStore.getPojoValue("deadline")?.toString() ?: "--"
            tv_useful_life.setText("有效期：$deadline" + "天")
            tv_old_price.setText(
                CoverUtils.setStrikethrough(
                    "原价：¥", originalPrice
                )
            )
            courseName = pathStore.getPojoValue("courseName")?.toString() ?: ""
            val videoTypes = pathStore.getPojoValue("videoTypes")
            val appDesc = pathStore.getPojoValue("appDesc")
            val isBuyTemp = pathStore.getPojoValue("isBuy")
            // A missing isBuy becomes "", which then takes the same branches as any value other
            // than "0".
            isBuy = isBuyTemp?.toString() ?: ""
            val collectId = pathStore.getPojoValue("collectId")?.toString() ?: ""
            courseCover = pathStore.getPojoValue("courseCover")?.toString() ?: ""
            // Any non-empty collectId marks the course as already collected; the collect reply
            // later flips this selected state.
            if (!TextUtils.isEmpty(collectId)) {
                iv_more.isSelected = true
            }

            if ("nf" == versionType) {
                iv_play.visibility = View.GONE
            } else {
                iv_play.visibility = View.VISIBLE
            }
            val textBookCover = pathStore.getPojoValue("textBookCover")?.toString() ?: ""

            tv_title.setText(courseName)
            // "0" hides the purchase bar and shows the learn button; any other value wires the
            // large buy button. The small button is wired in both cases and decides at click time
            // by reading isBuy.
            if ("0" == isBuy) {
                rl_buy_course.visibility = View.GONE
                tv_to_learn.visibility = View.VISIBLE
                tv_buy_small.visibility = View.INVISIBLE
            } else {
                tv_buy_big.setOnClickListener(this)
                tv_buy_big.setEnabled(true)
            }
            tv_buy_small.setOnClickListener(this)
            tv_buy_small.setEnabled(true)
            // Only the first video type and its first video are examined. Trial URLs are kept only
            // when that type's isFree is zero; otherwise videoUrls stays null.
            if (videoTypes != null && videoTypes is ArrayList<*>) {
                if (!videoTypes.isEmpty()) {
                    val v = videoTypes[0]
                    if (v is Map<*, *>) {
                        val videoType: Map<*, *> = v
                        videoTypeId = videoType["videoTypeId"]?.toString() ?: ""
                        val o = videoType["videos"]
                        if (o != null && o is ArrayList<*>) {
                            if (o.isNotEmpty()) {
                                val videos = o[0]
                                // A missing isFree defaults to 0 and counts as free. Comparing
                                // with both 0 and 0.0 accepts a zero parsed as either Int or
                                // Double.
                                val isFree = videoType["isFree"] ?: 0
                                if (isFree == 0 || isFree == 0.0) {
                                    if (videos is Map<*, *>) {
                                        val paths = videos["paths"]
                                        videoId = videos["videoId"]?.toString() ?: ""
                                        videoName = videos["videoName"]?.toString() ?: ""

                                        if (paths != null && paths is ArrayList<*>) {
                                            videoUrls = paths as ArrayList<MutableMap<*, *>>
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Re-serializes the parsed values so the fragments and the detail activity receive
            // JSON text, using "[]" when a value is missing.
            videoTypesJson = videoTypes?.let { Gson().toJson(it) } ?: "[]"
            val appDescJson = appDesc?.let { Gson().toJson(it) } ?: "[]"

            // The not-null assertions hold because courseCover, videoTypesJson and courseName were
            // just set with non-null fallbacks.
            ImageLoaderUtil.showImageView(this, courseCover!!, iv_video_cover)
            setupTabs(appDescJson, textBookCover, videoTypesJson!!, courseName!!, isBuy, versionType)
        } else if (PathStore.CODE_THREE == pathStore.returnCode) {
            LoginPopupWindow(false, true).show(supportFragmentManager, "loginDialog")
        } else {
            ToastUtil.showLong(pathStore.returnNote)
            finish()
        }
    }

    /**
     * 设置Tabs
     */
    private fun setupTabs(appDescJson: String, textBookCover: String, videoTypesJson: String, courseName: String, isBuy: String, versionType: String) {
        // Titles and fragments are paired by index. Index 3, the message tab, is intercepted in
        // setupListeners.
        val fragments = ArrayList<Fragment>()
        val titles = ArrayList<String>()
        titles.add("课程信息")
        titles.add("课程大纲")
        titles.add("常见问题")
        titles.add("留言反馈")
        fragments.add(CourseInfoFragment.newInstance(appDescJson, textBookCover, courseName))
        fragments.add(CourseOutlineFragment.newInstance(videoTypesJson, isBuy, courseId ?: "", courseCover ?: "", courseName, versionType))
        fragments.add(PlaceholderFragment.create())
        fragments.add(CachedViewFragment())
        vp.adapter = TabPagerAdapter(supportFragmentManager, fragments, titles)
        tab.setupWithViewPager(vp)
        vp.offscreenPageLimit = 0
        // Listeners are attached only after a successful detail reply, so the release listener
        // that saves progress exists only from then on.
        setupListeners()
    }

    /**
     * Index of the last tab selected normally, used to send the pager back after the message tab
     * opens another screen.
     */
    private var currentTab = 0

    /**
     * 设置监听器
     */
    private fun setupListeners() {
        tab.setOnTabSelectedListener(object : XTabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: XTabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: XTabLayout.Tab?) {
            }

            override fun onTabSelected(tab: XTabLayout.Tab?) {
                // Selecting the message tab opens the login popup or the message screen instead of
                // staying on that tab. After 300 ms the pager returns to currentTab; for example,
                // tapping tab 3 while on tab 1 leaves the pager on tab 1.
                if (tab != null && tab.getPosition() == 3) { // 留言反馈
                    if (TextUtils.isEmpty(SettingUtil.getToken())) {
                        LoginPopupWindow(false, false).show(supportFragmentManager, "loginDialog")
                    } else {
                        SponsorMessageActivity.startWithCourse(this@CourseIntroduceActivity, courseId)
                    }
                    if (handler != null) {
                        handler.postDelayed({
                            if (vp.currentItem != 3) vp.setCurrentItem(3)
                            vp.currentItem = currentTab
                        }, 300)
                    }
                } else {
                    currentTab = tab?.getPosition() ?: 0
                    vp.setCurrentItem(tab?.getPosition() ?: 0)
                }
            }
        })

        // Saves the position and duration that the player reports when it is released.
        nice_video_player.setReleaseListener { position, duration ->
            savePlayInfo(position, duration)
        }
    }

    /**
     * 保存播放视频的信息
     */
    private fun savePlayInfo(position: Long, duration: Long) {
        // The stored path is the first entry's URL, or "" when there is no trial video.
        var path = ""
        if (videoUrls != null) {
            path = videoUrls?.get(0)?.get("path")?.toString() ?: ""
        }
        // Combines the trial video fields with the course fields; any field that is still null is
        // passed in as null.
        SettingUtil.saveMediaPlayInfo(
            MediaPlayerInfo(
                videoId, courseName, courseCover, path, videoName,
                courseId, "video", videoTypeId, position, duration
            )
        )
    }

    /**
     * 点击事件
     *
     * @param v 触发点击的view
     */
    @SuppressLint("WrongConstant")
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_play -> {
                MyApplication.getInstance().sendAudioBroadcast(this)
                // 播放视频
                if (videoUrls != null) {
                    iv_play.visibility = View.GONE
                    iv_video_cover.visibility = View.GONE

                    // One Clarity is built per path entry, in reply order, and setClarity with
                    // index 0 starts playback on the first entry.
                    val videoSources = ArrayList<Clarity>()
                    videoUrls?.let {
                        for (i in it.indices) {
                            val videoPath = it[i]
                            val definition = videoPath["definition"]?.toString() ?: ""
                            val path = videoPath["path"]?.toString() ?: ""
                            videoSources.add(Clarity(definition, "", path))
                        }
                    }

                    // 状态栏高度
                    val topMargin: Int = StatusBarUtil.getStatusBarHeight(this@CourseIntroduceActivity)
                    // The status bar height is passed as the controller's top margin.
                    val controller = TxVideoPlayerController(this, topMargin)
                    controller.setTitle(courseName)
                    controller.setClarity(videoSources, 0)
                    controller.setImageDrawable(iv_video_cover.drawable)

                    // 播放监听
                    controller.setClickListener(object : TxVideoPlayerController.OnControllerListener {
                        override fun onPlayStart() {
                        }

                        override fun onPlayComplete() {
                        }

                        override fun onBack() {
                            finish()
                        }

                        // The first call records the time. A call within 5000 ms of the stored
                        // time moves the stored time forward, and a call more than 5000 ms after
                        // it saves the position.
                        override fun onProgress(position: Long, duration: Long) {
                            val currentTime = GlobalUtil.getCurrentTime()
                            if (lastTimestamp == 0L) {
                                lastTimestamp = currentTime
                            } else if (currentTime - lastTimestamp > 5000) {
                                savePlayInfo(position, duration)
                            } else {
                                lastTimestamp = currentTime
                            }
                        }
                    })
                    nice_video_player.setPlayerType(NiceVideoPlayer.TYPE_IJK)
                    nice_video_player.setController(controller)
                    nice_video_player.start()
                    // What code 100 hides the page's back button and title half a second after
                    // playback starts.
                    handler?.sendEmptyMessageDelayed(100, 500)
                } else {
                    DoubleChoiceDialogFragment({ purchaseCourse() },
                        "购买本课程继续学习全部课时", "购买", "该课程不支持试听！")
                        .show(supportFragmentManager, "CourseIntroduceActivity")
                }
            }
            R.id.tv_buy_big -> {
                purchaseCourse()
            }
            R.id.iv_more -> { // 课程收藏
                collectCourse()
            }
            R.id.iv_back -> {
                // Calls the base class directly, so unlike the system back key it does not first
                // leave full screen or tiny window mode.
                super.onBackPressed()
            }
            R.id.tv_buy_small -> {
                // Without a token the login popup is shown. Otherwise a bought course ("0") opens
                // the outline in CourseDetailActivity and any other value starts payment.
                if (TextUtils.isEmpty(SettingUtil.getToken())) {
                    LoginPopupWindow().show(supportFragmentManager, "loginDialog")
                } else if ("0" == isBuy) {
                    videoTypesJson?.let {
                        CourseDetailActivity.startWithOutline(this, courseId
                            ?: "", it, courseName
                            ?: "", courseCover
                            ?: "")
                    }
                } else {
                    WXPayEntryActivity.start(this, courseId)
                }
            }
            R.id.tv_to_learn -> {
                videoTypesJson?.let {
                    CourseDetailActivity.startWithOutline(this, courseId
                        ?: "", it, courseName
                        ?: "", courseCover
                        ?: "")
                }
            }
        }
    }

    /**
     * 购买课程
     */
    private fun purchaseCourse() {
        // Applies the same login-then-pay rule as the small buy button's unbought branch.
        if (TextUtils.isEmpty(SettingUtil.getToken())) {
            LoginPopupWindow().show(supportFragmentManager, "loginDialog")
        } else {
            WXPayEntryActivity.start(this, courseId)
        }
    }

    /**
     * 收藏、取消收藏
     */
    private fun collectCourse() {
        val token = SettingUtil.getToken()
        if (TextUtils.isEmpty(token)) {
            LoginPopupWindow().show(supportFragmentManager, "loginDialog")
        } else {
            try {
                // The button stays disabled until the handler receives the reply (code 2) or a
                // connection error (code 0), or until the catch below re-enables it, blocking
                // repeated taps while a request is pending.
                iv_more.setEnabled(false)
                val reqObj = PathStore()
                reqObj.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
                reqObj.putPojoValue("courseId", courseId)
                reqObj.putPojoValue("token", token)
                val requestParams = RequestParams()
                requestParams.addBodyParameter("json", reqObj.toJson())
                // The request carries no add or remove flag; a successful reply flips the icon's
                // selected state in the handler.
                HttpUtil.sendPost(requestParams, "https://203.0.113.1:8080/v2/app/course/courseCollect", handler, 2)
            } catch (e: Exception) {
                e.printStackTrace()
                iv_more.setEnabled(true)
            }

        }
    }

    /**
     * Purchase flag taken from the detail reply, where "0" is treated as bought. It starts as "1",
     * so before the reply arrives the small buy button goes to payment.
     */
    private var isBuy = "1"

    /**
     * 购买结果通知
     *
     * @param event 状态事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBuyCourseEvent(event: BuyCourseSuccessEvent) {
        // 购买成功后关闭当前页面
        if (event.type == 0) {
            // Only type 0 finishes the page; other types are ignored.
            finish()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: LoginEvent) {
        // After a login (type 1), the page restarts itself with the same course id so the detail
        // request is sent again with the new token.
        if (event.eventType == 1) {
            start(this, courseId ?: "")
            finish()
        }
    }

    override fun onBackPressed() {
        if (nice_video_player != null) {
            // Back first leaves full screen or tiny window mode when the player reports success;
            // only otherwise does the activity handle back.
            if (nice_video_player.isFullScreen() && nice_video_player.exitFullScreen()) {
                return
            } else if (nice_video_player.isTinyWindow() && nice_video_player.exitTinyWindow()
            ) {
                return
            }
        }
        super.onBackPressed()
    }

    @SuppressLint("HandlerLeak")
    private val handler: Handler? = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                0 -> {
                    // A connection error re-enables the collect button that collectCourse
                    // disabled.
                    findViewById<View>(R.id.iv_more).isEnabled = true
                    ToastUtil.showShort(R.string.conn_err)
                }

                1 -> bindCourseDetail(msg.obj.toString())

                2 -> {
                    iv_more.isEnabled = true
                    // The toast is chosen from the state before the flip, so a selected icon means
                    // the request removed the collection. For example, a selected icon with a
                    // success code shows the cancel message and becomes unselected.
                    val pathStore = PathStore(msg.obj.toString())
                    when (pathStore.returnCode) {
                        PathStore.CODE_ZERO -> {
                            if (iv_more.isSelected) {
                                ToastUtil.showShort("已取消收藏")
                            } else {
                                ToastUtil.showShort("课程收藏成功")
                            }
                            iv_more.isSelected = !iv_more.isSelected
                        }
                        PathStore.CODE_THREE -> {
                            LoginPopupWindow(false, true).show(supportFragmentManager, "loginDialog")
                        }
                        else -> {
                            // On failure the icon's selected state is left unchanged.
                            if (iv_more.isSelected) {
                                ToastUtil.showShort("取消收藏失败")
                            } else {
                                ToastUtil.showShort("课程收藏失败")
                            }
                        }
                    }
                }
                100 -> {
                    iv_back.visibility = View.GONE
                    tv_title.visibility = View.GONE
                }
                -1 -> onLoadError(msg.arg1)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Pausing when the page goes out of view keeps the video from playing in the background.
        if (nice_video_player != null && nice_video_player.isPlaying) {
            nice_video_player.pause()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (nice_video_player != null) {
            // Frees the player's resources before the page unregisters from EventBus.
            nice_video_player.release()
        }
        EventBus.getDefault().unregister(this)
    }
}
