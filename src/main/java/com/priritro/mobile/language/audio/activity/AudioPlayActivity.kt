/*
 * Plays a course's audio through AudioPlayService and mirrors the service's state on screen. The
 * page opens in one of three ways. start sends the course with a playlist built by parseAudioList
 * (ACTION_INIT_PLAY). launchWithAudio swaps the track within the service's current course
 * (ACTION_APPOINT_PLAY). newIntent opens the page with no extras, so it only shows what is
 * playing. Every control is an intent to the service. The display comes from the service's static
 * state and from AudioPlayInfo and UpdateProgressInfo events, and a BuyCourseEvent offers a
 * purchase when a track cannot be tried.
 */
package com.priritro.mobile.language.audio.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.SeekBar
import com.blankj.utilcode.util.LogUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.priritro.mobile.language.R
import com.priritro.mobile.language.audio.model.AudioInfo
import com.priritro.mobile.language.audio.model.AudioParentInfo
import com.priritro.mobile.language.audio.model.AudioPlayInfo
import com.priritro.mobile.language.audio.model.UpdateProgressInfo
import com.priritro.mobile.language.audio.service.AudioPlayService
import com.priritro.mobile.language.base.BaseActivity
import com.priritro.mobile.language.base.event.BuyCourseEvent
import com.priritro.mobile.language.utils.ImageLoaderUtil
import com.priritro.mobile.language.utils.SettingUtil
import com.priritro.mobile.language.view.DoubleChoiceDialogFragment
import com.priritro.mobile.language.view.LoginPopupWindow
import com.priritro.mobile.language.wxapi.WXPayEntryActivity
import kotlinx.android.synthetic.main.activity_audio_play.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 音频播放页：把要播放的音频和播放列表交给 AudioPlayService，并跟随服务的播放状态和进度
 */
@SuppressLint("WrongConstant")
class AudioPlayActivity : BaseActivity(), View.OnClickListener {

    companion object {
        private const val PARENT_INFO_KEY = "AudioParentInfo"
        private const val AUDIO_INFO_KEY = "AudioInfo"
        private const val LOCATION_KEY = "isLocation"

        /**
         * 从头播放一个课程的音频
         * @param parentInfo 课程，audio 为要播放的音频，audioListStr 为播放列表
         * @param isLocation 是否为已下载到本地的音频
         */
        fun start(context: Context?, parentInfo: AudioParentInfo?, isLocation: Boolean = false) {
            // Nothing starts for a null context or a null course.
            if (context == null || parentInfo == null) {
                return
            }
            val intent = Intent(context, AudioPlayActivity::class.java)
            intent.putExtra(PARENT_INFO_KEY, parentInfo)
            intent.putExtra(LOCATION_KEY, isLocation)
            context.startActivity(intent)
        }

        /**
         * 播放当前已加载课程中的另一个音频
         */
        fun launchWithAudio(context: Context?, audioInfo: AudioInfo) {
            if (context == null) {
                return
            }
            val intent = Intent(context, AudioPlayActivity::class.java)
            // Only the track is sent; onCreate takes the course and the playlist from the service.
            intent.putExtra(AUDIO_INFO_KEY, audioInfo)
            context.startActivity(intent)
        }

        /**
         * 打开正在播放的音频，不重新开始播放
         * @param newTask 从通知等非 Activity 的地方打开时为 true
         */
        fun newIntent(context: Context, newTask: Boolean): Intent {
            val intent = Intent(context, AudioPlayActivity::class.java)
            // Starting an activity from outside an activity, such as a notification, needs
            // FLAG_ACTIVITY_NEW_TASK.
            if (newTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return intent
        }
    }

    /**
     * The course and track on show. onCreate sets it through whichever route opened the page, and
     * it is the fallback for replay in onClick.
     */
    private var parentInfo: AudioParentInfo? = null
    /**
     * Read from the extra in onCreate and sent with every ACTION_INIT_PLAY from this page.
     */
    private var isLocation = false
    // 拖动进度条时不跟随播放进度
    private var isTracking = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_play)
        EventBus.getDefault().register(this)
        tv_back.setOnClickListener(this)
        iv_play.setOnClickListener(this)
        tv_previous.setOnClickListener(this)
        tv_next.setOnClickListener(this)
        tv_mode.setOnClickListener(this)
        seek_bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags update the time label here; showProgress sets the label itself
                // when progress comes from the service.
                if (fromUser) {
                    tv_current_time.text = formatTime(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isTracking = true
            }

            // The thumb position, in the same units as the service's progress events, is sent as
            // the seek target. Progress events move the bar again once isTracking is false.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                isTracking = false
                val intent = Intent(this@AudioPlayActivity, AudioPlayService::class.java)
                intent.action = AudioPlayService.ACTION_SEEK_TO
                // A null seekBar seeks to 0.
                intent.putExtra(AudioPlayService.ACTION_SEEK_TO_PROGRESS, seekBar?.progress ?: 0)
                startService(intent)
            }
        })

        val startInfo = intent.getParcelableExtra<AudioParentInfo>(PARENT_INFO_KEY)
        val audioInfo = intent.getParcelableExtra<AudioInfo>(AUDIO_INFO_KEY)
        isLocation = intent.getBooleanExtra(LOCATION_KEY, false)
        // A course extra takes priority over a track extra; with neither, the page only shows the
        // service's current state.
        if (startInfo != null) {
            parentInfo = startInfo
            sendInitPlay(startInfo)
        } else if (audioInfo != null) {
            // 同一课程换一个音频，播放列表仍是服务里的
            val info = AudioPlayService.getAudioParentInfo().copy(audio = audioInfo)
            parentInfo = info
            val playIntent = Intent(this, AudioPlayService::class.java)
            playIntent.action = AudioPlayService.ACTION_APPOINT_PLAY
            playIntent.putExtra("AudioInfo", info)
            startService(playIntent)
        } else {
            // 从通知打开：显示正在播放的音频
            parentInfo = AudioPlayService.getAudioParentInfo()
            // The buffered part starts at 0 until the next progress event arrives.
            showProgress(AudioPlayService.getCurrentPosition(), AudioPlayService.getMaxProgress(), 0)
        }
        // The first display is read from the service's static state; events keep it current from
        // then on.
        parentInfo?.let { showAudioInfo(it) }
        showPlayState(AudioPlayService.playState)
        showPlayMode(AudioPlayService.playMode)
    }

    /**
     * 初始化服务的播放列表并播放 info.audio
     */
    private fun sendInitPlay(info: AudioParentInfo) {
        // The playlist is rebuilt from info.audioListStr on every call, so a replay after the
        // service has stopped gets the full list again.
        val intent = Intent(this, AudioPlayService::class.java)
        intent.action = AudioPlayService.ACTION_INIT_PLAY
        intent.putExtra("AudioInfo", info)
        intent.putParcelableArrayListExtra("AudioInfoList", parseAudioList(info))
        intent.putExtra("isLocation", isLocation)
        startService(intent)
    }

    /**
     * audioListStr 有两种：课程目录的行（含分类标题行，音频以 videoId 表示）和已下载音频的行（audioId）
     */
    private fun parseAudioList(info: AudioParentInfo): ArrayList<AudioInfo> {
        val audioList = ArrayList<AudioInfo>()
        try {
            // The TypeToken keeps the list type through Gson's parse. A null string gives null
            // rows and therefore an empty list.
            val rows: ArrayList<Any>? = Gson().fromJson<ArrayList<Any>>(info.audioListStr, object : TypeToken<ArrayList<Any>>() {}.type)
            // Holds the latest header's id. For example, a header with videoTypeId "A" followed by
            // two rows without their own id gives both tracks "A".
            var videoTypeId = ""
            rows?.forEach { row ->
                if (row !is Map<*, *>) {
                    // Rows that are not JSON objects are skipped.
                    return@forEach
                }
                // Any non-null "type" marks a header, which adds no track.
                if (row["type"] != null) {
                    // 分类标题行
                    videoTypeId = row["videoTypeId"]?.toString() ?: ""
                } else if (row.containsKey("audioId")) {
                    // Downloaded rows prefer the local cover over the remote one. The slot that
                    // outline rows fill from isFree is fixed at "0", and the type slot is empty.
                    val coverPath = row["coverPath"]?.toString() ?: ""
                    val localCoverPath = row["localCoverPath"]?.toString() ?: ""
                    audioList.add(AudioInfo(
                        row["audioId"]?.toString() ?: "",
                        if (TextUtils.isEmpty(localCoverPath)) coverPath else localCoverPath,
                        row["audioPath"]?.toString() ?: "",
                        row["audioName"]?.toString() ?: "",
                        row["localAudioPath"]?.toString() ?: "",
                        "0",
                        ""))
                } else {
                    // Outline rows play the "path" of the first entry in "paths". An empty or
                    // missing list gives an empty path, and the cover is the course's cover.
                    val paths = row["paths"]
                    val path = if (paths is List<*> && paths.isNotEmpty()) {
                        (paths[0] as? Map<*, *>)?.get("path")?.toString() ?: ""
                    } else {
                        ""
                    }
                    audioList.add(AudioInfo(
                        row["videoId"]?.toString() ?: "",
                        info.coverPath,
                        path,
                        row["videoName"]?.toString() ?: "",
                        row["localAudioPath"]?.toString() ?: "",
                        row["isFree"]?.toString() ?: "0",
                        row["videoTypeId"]?.toString() ?: videoTypeId))
                }
            }
        } catch (e: Exception) {
            // A malformed string is only logged; the tracks read before the failure are still
            // returned.
            LogUtils.e(e.toString())
        }
        return audioList
    }

    /**
     * Sends a bare action with no extras to the service.
     */
    private fun sendAction(action: String) {
        val intent = Intent(this, AudioPlayService::class.java)
        intent.action = action
        startService(intent)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_back -> {
                super.onBackPressed()
            }
            R.id.iv_play -> {
                // The button toggles from the service's state, not from the icon shown.
                when (AudioPlayService.playState) {
                    AudioPlayService.STATE_PLAY -> sendAction(AudioPlayService.ACTION_PAUSE)
                    AudioPlayService.STATE_PAUSE -> sendAction(AudioPlayService.ACTION_PLAY)
                    else -> {
                        // 播放已结束或服务已停止：重新播放当前音频
                        val info = if (AudioPlayService.getAudioParentInfo().audio != null) AudioPlayService.getAudioParentInfo() else parentInfo
                        info?.let { sendInitPlay(it) }
                    }
                }
            }
            R.id.tv_previous -> {
                sendAction(AudioPlayService.ACTION_PREVIOUS)
            }
            R.id.tv_next -> {
                sendAction(AudioPlayService.ACTION_NEXT)
            }
            R.id.tv_mode -> {
                // The mode cycles sequential → single loop → random → sequential; any unknown mode
                // restarts at sequential.
                val mode = when (AudioPlayService.playMode) {
                    AudioPlayService.MODE_SEQUENTIAL -> AudioPlayService.MODE_SINGLE_LOOP
                    AudioPlayService.MODE_SINGLE_LOOP -> AudioPlayService.MODE_RANDOM
                    else -> AudioPlayService.MODE_SEQUENTIAL
                }
                val intent = Intent(this, AudioPlayService::class.java)
                intent.action = AudioPlayService.ACTION_MODE
                intent.putExtra(AudioPlayService.ACTION_MODE, mode)
                startService(intent)
                // The label changes at once rather than waiting for the service to report the new
                // mode.
                showPlayMode(mode)
            }
        }
    }

    private fun showAudioInfo(info: AudioParentInfo) {
        tv_title.text = info.courseName
        tv_audio_name.text = info.audio?.audioName ?: ""
        ImageLoaderUtil.showImageView(this, info.coverPath, iv_cover)
    }

    private fun showPlayState(state: String) {
        if (AudioPlayService.STATE_PLAY == state) {
            iv_play.setImageResource(R.drawable.aures_pause)
        } else {
            iv_play.setImageResource(R.drawable.aures_play)
        }
    }

    private fun showPlayMode(mode: Int) {
        tv_mode.text = when (mode) {
            // The else branch shows the single-loop label for MODE_SINGLE_LOOP and for any unknown
            // value.
            AudioPlayService.MODE_SEQUENTIAL -> "顺序播放"
            AudioPlayService.MODE_RANDOM -> "随机播放"
            else -> "单曲循环"
        }
    }

    private fun showProgress(progress: Int, max: Int, secondaryProgress: Int) {
        seek_bar.max = max
        seek_bar.progress = progress
        seek_bar.secondaryProgress = secondaryProgress
        tv_current_time.text = formatTime(progress)
        tv_total_time.text = formatTime(max)
    }

    private fun formatTime(millis: Int): String {
        // 125000 ms is 125 s, shown as "02:05". Minutes are not capped, so 3725000 ms shows
        // "62:05".
        val seconds = millis / 1000
        return String.format("%02d:%02d", seconds / 60, seconds % 60)
    }

    /**
     * 播放状态变化；换了音频时显示新的音频
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPlayInfoEvent(event: AudioPlayInfo) {
        showPlayState(event.state)
        showPlayMode(AudioPlayService.playMode)
        val info = AudioPlayService.getAudioParentInfo()
        // Text and cover change only while the service holds a track.
        if (info.audio != null) {
            showAudioInfo(info)
        }
    }

    /**
     * 播放进度，secondaryProgress 为缓冲的百分比
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onProgressEvent(event: UpdateProgressInfo) {
        if (!isTracking) {
            // secondaryProgress is a percentage, turned into bar units by dividing max by 100
            // first: max 250000 and 40 give 2500 × 40 = 100000. While the user drags, every event
            // is ignored.
            showProgress(event.progress, event.max, event.max / 100 * event.secondaryProgress)
        }
    }

    /**
     * 下一个音频不能试听时，提示购买课程
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBuyCourseEvent(event: BuyCourseEvent) {
        // Showing a DialogFragment after the state is saved throws IllegalStateException, so the
        // prompt is skipped then.
        if (isFinishing || supportFragmentManager.isStateSaved) {
            return
        }
        // The confirm button runs purchaseCourse with the course id carried by the event.
        DoubleChoiceDialogFragment({ purchaseCourse(event.courseId) },
            "购买本课程学习全部课时", "购买", "该课程不支持试听！")
            .show(supportFragmentManager, "AudioPlayActivity")
    }

    private fun purchaseCourse(courseId: String) {
        // Without a stored token, the login popup opens instead of payment.
        if (TextUtils.isEmpty(SettingUtil.getToken())) {
            LoginPopupWindow().show(supportFragmentManager, "loginDialog")
        } else {
            WXPayEntryActivity.start(this, courseId)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
