/*
 * Video screen, full-screen or windowed, launched through start with a MediaPlayerInfo parcel and
 * an isNormal flag. onCreate reads the intent, sets transitions and system UI flags, then builds
 * the player. The player plays either a JSON list of clarity sources or a single path, and the
 * screen finishes with a toast when neither exists. Position and duration are written back to
 * mediaInfo and stored through SettingUtil, both from progress callbacks and from the player's
 * release listener. onStop and onDestroy release the player.
 */
package com.priritro.mobile.language.base

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.transition.Explode
import android.view.View
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.priritro.mobile.language.R
import com.priritro.mobile.language.base.model.MediaPlayerInfo
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.SettingUtil
import com.priritro.mobile.language.utils.ToastUtil
import com.xiao.nicevideoplayer.Clarity
import com.xiao.nicevideoplayer.NiceVideoPlayer
import com.xiao.nicevideoplayer.TxVideoPlayerController

class MediaPlayerActivity : BaseActivity() {
    private var mediaPath: String? = null
    private var mediaName: String? = null
    private var isNormal = false
    private var mediaInfo: MediaPlayerInfo? = null
    private var videoPaths: String? = null
    private var lastProgressTime: Long = 0

    private fun parseIntent() {
        intent.run {
            mediaInfo = getParcelableExtra<MediaPlayerInfo>("mediaInfo")

            if (null == mediaInfo) {
                ToastUtil.showShort("播放信息不完整")
                // run is inline, so this return leaves parseIntent. super.onBackPressed skips this
                // class's own back handling.
                super.onBackPressed()
                return
            }
            mediaPath = mediaInfo?.mediaPath ?: ""
            mediaName = mediaInfo?.mediaName ?: ""
            videoPaths = mediaInfo?.videoPaths ?: ""
            isNormal = getBooleanExtra("isNormal", false)
        }
    }

    /**
     * 设置全屏模式
     */
    private fun setFullScreenFlags() {
        // API 17 and 18 get a fixed raw flag. KitKat and later hide both bars in sticky immersive
        // mode, where a swipe shows them only briefly.
        if (Build.VERSION.SDK_INT in 17..18) {
            window.decorView.systemUiVisibility = 8
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    /*设置播放器*/
    private fun setupPlayer() {
        val player: NiceVideoPlayer = findViewById(R.id.nice_video_player)
        player.setPlayerType(NiceVideoPlayer.TYPE_IJK)
        player.setAccurateSeek(true)
        val controller = TxVideoPlayerController(this)

        controller.setTitle(mediaName)

        if (!TextUtils.isEmpty(videoPaths)) {
            // Expects a JSON array of objects. Each object's definition and path values become one
            // Clarity, missing keys become empty strings, and index 0 is selected first.
            val paths = Gson().fromJson<ArrayList<Map<*, *>>>(videoPaths!!, object : TypeToken<ArrayList<Map<*, *>>>() {}.type)

            if (null == paths || paths.isEmpty()) {
                ToastUtil.showLong("没找到播放路径")
                finish()
                return
            }

            val videoSourceList = ArrayList<Clarity>()

            for (path in paths) {
                val definition = path["definition"]?.toString() ?: ""
                val pathUrl = path["path"]?.toString() ?: ""
                videoSourceList.add(Clarity(definition, "", pathUrl))
            }
            controller.setClarity(videoSourceList, 0)
        } else {
            if (TextUtils.isEmpty(mediaPath)) {
                ToastUtil.showLong("没找到播放路径")
                finish()
                return
            }
            // Only the single-path branch calls setUp directly.
            player.setUp(mediaPath ?: "", null)
        }

        if (isNormal) {
            controller.showBackInNormal()
        }

        //返回时结束页面，播放超过5秒后保存播放进度
        controller.setClickListener(object : TxVideoPlayerController.OnControllerListener {
            override fun onBack() {
                if (isNormal && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    finishAfterTransition()
                else
                    finish()
            }

            override fun onPlayStart() {}

            override fun onPlayComplete() {}
            override fun onProgress(position: Long, duration: Long) {
                // A save happens only when a callback arrives more than 5000 ms after the stored
                // mark. A callback that doesn't save moves the mark to now, and a saving one
                // leaves it unchanged. Callbacks at 1000 and 2000 ms only move the mark to 2000;
                // one at 8000 saves, and later ones keep saving.
                if (lastProgressTime != 0L && (GlobalUtil.currentTime - lastProgressTime) > 5000) {
                    savePlayInfo(position, duration)
                } else
                    lastProgressTime = GlobalUtil.currentTime
            }

        })

        player.setController(controller)
        player.start()

        if (!isNormal) {
            // Without isNormal, the controller is locked to full screen and playback opens in it
            // right after start.
            controller.setFullScreenOnly()
            player.enterFullScreen()
        }
    }

    /**
     * 停止播放
     */
    private fun releasePlayer() {
        findViewById<NiceVideoPlayer>(R.id.nice_video_player)?.release()
    }

    /**
     * 保存播放进度
     */
    private fun savePlayInfo(position: Long, duration: Long) {
        mediaInfo?.position = position
        mediaInfo?.duration = duration
        // Each save overwrites fields on the same mediaInfo object before storing it, tagging it
        // as a video record.
        mediaInfo?.courseType = "video"
        SettingUtil.saveMediaPlayInfo(mediaInfo)
    }

    /**
     * 设置保存播放记录
     */
    private fun setupReleaseListener() {
        findViewById<NiceVideoPlayer>(R.id.nice_video_player)
                .setReleaseListener { position: Long, duration: Long ->
                    savePlayInfo(position, duration)
                }
    }

    override fun onBackPressed() {
        if (isNormal) {
            val player = findViewById<NiceVideoPlayer>(R.id.nice_video_player)
            if (null != player)
                // In normal mode, back first leaves full screen or the tiny window. Only when
                // neither applies does the activity close.
                if (player.isFullScreen() && player.exitFullScreen()) {
                    return
                } else if (player.isTinyWindow() && player.exitTinyWindow()) {
                    return
                }
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        parseIntent()
        // parseIntent must run first because isNormal decides whether the explode transitions are
        // installed.
        if (isNormal && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.enterTransition = Explode()
            window.exitTransition = Explode()
        }
        super.onCreate(savedInstanceState)
        // Broadcasts the stop code to the audio play service before the video starts.
        MyApplication.app.sendAudioBroadcast(this)
        setFullScreenFlags()
        setContentView(R.layout.activity_media_player)
        setupPlayer()
        setupReleaseListener()
    }

    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
    }

    override fun onStop() {
        super.onStop()
        releasePlayer()
    }

    companion object {
        fun start(context: Context?, playInfo: MediaPlayerInfo?, isNormal: Boolean) {
            // Nothing is launched when either argument is null.
            if (null != context && null != playInfo) {
                val intent = Intent(context, MediaPlayerActivity::class.java)
                intent.putExtra("isNormal", isNormal)
                intent.putExtra("mediaInfo", playInfo)
                context.startActivity(intent)
            }
        }
    }
}
