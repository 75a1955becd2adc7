/*
 * Runs audio playback for course lessons as a started, unbound Android service that keeps playback
 * going with an ongoing notification. Callers start it with intents whose action picks an
 * operation, such as loading a new list, playing a given track, pausing, resuming, skipping,
 * seeking or changing the mode; the notification's buttons send broadcasts back to an inner
 * receiver that runs the same operations. The playback state, current track, list and mode live in
 * the companion object so other screens can read them through static getters. A handler polls the
 * player every 500 ms while playing, publishes progress over EventBus and saves the position about
 * every five seconds. Positions are stored per audio id in the "play_info" preferences, and
 * playStart reads them back on the next start.
 */
package com.priritro.mobile.language.audio.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.text.TextUtils
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.priritro.mobile.language.R
import com.priritro.mobile.language.audio.activity.AudioPlayActivity
import com.priritro.mobile.language.audio.model.AudioInfo
import com.priritro.mobile.language.audio.model.AudioParentInfo
import com.priritro.mobile.language.audio.model.AudioPlayInfo
import com.priritro.mobile.language.audio.model.UpdateProgressInfo
import com.priritro.mobile.language.base.GlideHelper
import com.priritro.mobile.language.base.MyApplication
import com.priritro.mobile.language.base.event.BuyCourseEvent
import com.priritro.mobile.language.base.model.MediaPlayerInfo
import com.priritro.mobile.language.utils.AudioPlayerUtil
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.SettingUtil
import com.priritro.mobile.language.utils.ThreadManager
import com.priritro.mobile.language.utils.ToastUtil

import java.util.ArrayList
import java.util.Random

import org.greenrobot.eventbus.EventBus

/**
 * Moves through three play states: init (nothing playing or a track just finished), play and
 * pause. It reports each change as an AudioPlayInfo event, and the notification reflects the state
 * at the moment the notification is built.
 */
@SuppressLint("WrongConstant")
class AudioPlayService : Service() {

    /**
     * This state is static, so it outlives a single service instance until onDestroy clears the
     * list and the current info. onBind returns null, so these getters are the only way other code
     * can read the service's state.
     */
    companion object {
        //通知点击意图
        private val ACTION_PREFIX = "AudioPlayService."
        /**
         * The same string is both the broadcast action and the extra key that carries one of the
         * CODE_* values to PlaybackReceiver.
         */
        val ACTION_NOTIFICATION = ACTION_PREFIX + "notifycation.action"
        //设置播放进度
        val ACTION_SEEK_TO_PROGRESS = ACTION_PREFIX + "SEEK_TO_PROGRESS"

        /**
         * 播放控制广播
         */
        //上一曲action
        val ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS"
        //播放音乐action
        val ACTION_PLAY = ACTION_PREFIX + "PLAY"
        //退出播放
        private val ACTION_FINISH = ACTION_PREFIX + "finish"
        //暂停音乐action
        val ACTION_PAUSE = ACTION_PREFIX + "PAUSE"
        //下一曲action
        val ACTION_NEXT = ACTION_PREFIX + "NEXT"
        //播放方式
        val ACTION_MODE = ACTION_PREFIX + "MODE"

        //初始化播放音频列表
        val ACTION_INIT_PLAY = ACTION_PREFIX + "INIT_PLAY"
        //指定音频播放
        val ACTION_APPOINT_PLAY = ACTION_PREFIX + "APPOINT_PLAY"
        //seekTo拖动播放
        val ACTION_SEEK_TO = ACTION_PREFIX + "SEEK_TO"

        //初始化
        val STATE_INIT = "states_init"
        //正在播放状态
        val STATE_PLAY = "states_play"
        //暂停状态
        val STATE_PAUSE = "states_pause"

        //播放通知编号
        private val NOTIFICATION_ID = 0x1F4

        //广播退出
        val CODE_STOP = 0x01
        //广播上一曲
        private val CODE_PREVIOUS = 0x02
        //广播下一曲
        private val CODE_NEXT = 0x03
        //广播播放or暂停
        private val CODE_TOGGLE_PLAY = 0x04

        //顺序播放
        val MODE_SEQUENTIAL = 0
        //单曲循环
        val MODE_SINGLE_LOOP = 1
        //随机播放
        val MODE_RANDOM = 2

        /**
         * Index of the current track in audioList. The next/previous methods move it, and
         * syncCurrentIndex realigns it after a track is chosen from outside.
         */
        var currentIndex = 0
        //播放器
        private var player: AudioPlayerUtil? = null
        //播放列表
        private var audioList: ArrayList<AudioInfo>? = null

        /**
         * Holds the course-level info plus the track now loaded. Next/previous replace its audio
         * field, while ACTION_INIT_PLAY and ACTION_APPOINT_PLAY replace the whole object.
         */
        private var currentParentInfo: AudioParentInfo? = null

        /**
         * Only this class changes the state, through playStart, playFinish, pause, resume,
         * stopPlayback and stopPlayer.
         */
        var playState = STATE_INIT
            private set

        /**
         * Read once when the class loads, from the default preferences under the ACTION_MODE key,
         * with single-loop as the default. stopPlayback writes it back, so the mode survives a
         * restart of the app.
         */
        var playMode = SPUtils.getInstance().getInt(AudioPlayService.ACTION_MODE, MODE_SINGLE_LOOP)
            private set

        /**
         * Set only from the optional "isLocation" extra of ACTION_INIT_PLAY, and left unchanged
         * when that extra is absent.
         */
        private var locationMode = false

        /** 设置播放状态并停止播放器 */
        fun stopPlayer(state: String) {
            // Unlike pauseAudio and stopPlayback, this posts no AudioPlayInfo event and does not
            // rebuild the notification, so listeners learn of the new state only by reading
            // playState.
            playState = state
            player?.stop()
        }

        /** 当前音频id */
        fun getAudioId(): String {
            return currentParentInfo?.audio?.audioId ?: ""
        }

        /** 当前课程的音频列表字符串 */
        fun getAudioListStr(): String {
            return currentParentInfo?.audioListStr ?: "[]"
        }

        /** 当前播放信息，为空时返回新对象 */
        fun getAudioParentInfo(): AudioParentInfo {
            // The fallback object is not stored. Changes made to it do not reach the service, and
            // the next call returns another new instance.
            if (currentParentInfo == null) {
                return AudioParentInfo()
            }
            return currentParentInfo!!
        }

        /** 是否为当前播放的音频 */
        fun isCurrentAudio(audioId: String?): Boolean {
            // Returns true only when a track is loaded, it has a non-null id and that id equals
            // the argument. A null argument always gives false.
            if (currentParentInfo != null && audioId != null) {
                if (currentParentInfo?.audio != null) {
                    if (currentParentInfo?.audio?.audioId == null) {
                        return false
                    }
                    if (currentParentInfo?.audio?.audioId == audioId) {
                        return true
                    }
                }
            }
            return false
        }

        /** 当前播放位置 */
        fun getCurrentPosition(): Int {
            // Returns 0 before the first start command has fetched the player instance. After that
            // it reads the position straight from the player.
            if (player == null) {
                return 0
            }
            return player?.currentPosition!!
        }

        /** 封面地址 */
        fun getCoverPath(): String {
            return currentParentInfo?.coverPath ?: ""
        }

        /** 音频名称 */
        fun getAudioName(): String {
            return currentParentInfo?.audio?.audioName ?: ""
        }

        /** 音频总长度 */
        fun getMaxProgress(): Int {
            if (player == null) {
                return 0
            }
            return player?.max!!
        }

        /** 当前语种id */
        fun getLanguageId(): String {
            return currentParentInfo?.languageId ?: ""
        }
    }

    private var notificationManager: NotificationManager? = null
    private var notificationBuilder: NotificationCompat.Builder? = null
    /**
     * Set by stopPlayback. Once true, ProgressHandler stops rescheduling itself, so this ends the
     * 500 ms polling loop.
     */
    private var destroyed: Boolean = false
    private var playbackReceiver: PlaybackReceiver? = null

    /**
     * 0 means no tick has been stamped yet. The first tick only records the time, and a save
     * happens on a later tick once more than 5000 ms have passed.
     */
    private var lastTickTime: Long = 0

    /**
     * 播放进度
     */
    @SuppressLint("HandlerLeak")
    private val progressHandler = ProgressHandler()

    /** 加载封面后显示通知 */
    private fun loadCover(url: String?) {
        // With no cover URL the notification is shown at once without an image. Otherwise the
        // image is fetched off the main thread first.
        if (TextUtils.isEmpty(url)) {
            showNotification(null)
        } else {
            // Glide's submit().get() blocks, so it runs on a pool thread. The image is
            // center-cropped to 120x120 pixels for the notification's cover view.
            ThreadManager.getNormalPool().execute {
                var bitmap: Bitmap? = null
                try {
                    bitmap = GlideHelper.withContext(applicationContext)
                            .asBitmap()
                            .load(url).centerCrop().submit(120, 120).get()
                } catch (e: Exception) {
                    LogUtils.e(e.message)
                }
                // Posting to progressHandler brings notification building back to the thread the
                // handler was created on. If the load failed, bitmap stays null and the
                // notification is shown without a cover.
                progressHandler.post { showNotification(bitmap) }
            }
        }
    }

    /** 根据 [currentParentInfo] 中的音频在 audioList 中定位 [currentIndex] */
    private fun syncCurrentIndex() {
        // Scans the whole list without stopping at the first hit, so if an id appears twice the
        // last match wins. If no entry matches, currentIndex keeps its old value.
        audioList?.let { list ->
            for (i in list.indices) {
                val audioId = list[i].audioId
                if (!TextUtils.isEmpty(currentParentInfo?.audio?.audioId) && currentParentInfo?.audio?.audioId == audioId) {
                    currentIndex = i
                }
            }
        }
    }

    /** 当前音频播放 */
    private fun playCurrent() {
        // Stops the previous track unless the state is still init, then loads the new one. The
        // saved position is applied later, in playStart, once the player reports that it has
        // started.
        player = AudioPlayerUtil.instance
        if (STATE_INIT != playState) {
            player?.stop()
        }
        LogUtils.e("audioInfo.audio:" + currentParentInfo?.audio)
        // A downloaded local file takes priority. For example, a track with both localPath and
        // videoPath set plays from localPath.
        val path = if (TextUtils.isEmpty(currentParentInfo?.audio?.localPath)) currentParentInfo?.audio?.videoPath else currentParentInfo?.audio?.localPath

        // On a missing path this returns before the listener is attached and before
        // syncCurrentIndex runs. The old listener and currentIndex stay in place, and playState is
        // not changed.
        if (TextUtils.isEmpty(path)) {
            ToastUtil.showShort("媒体资源没找到,播放失败!")
            return
        }
        player?.initMediaPlayer(path!!)
        // Loop is only switched on here, after initMediaPlayer has created the player. playNext
        // and playPrevious turn it off when they leave single-loop mode.
        if (MODE_SINGLE_LOOP == playMode) {
            player?.setLoop(true)
        }
        player?.setPlayListener(object : AudioPlayerUtil.OnPlayListener {

            // Starts the 500 ms progress loop, then seeks to the position saved for this audio id,
            // or to 0 if none was saved.
            override fun playStart() {
                playState = STATE_PLAY
                progressHandler.sendEmptyMessage(500)
                EventBus.getDefault().post(AudioPlayInfo(playState))
                var currentPosition = SPUtils.getInstance("play_info").getInt(currentParentInfo?.audio?.audioId ?: "", 0)
                player?.seekTo(currentPosition)
            }

            // Resets the state to init before moving on, so playCurrent inside playNext does not
            // stop the finished player again.
            override fun playFinish() {
                LogUtils.e("playFinish")
                playState = STATE_INIT
                EventBus.getDefault().post(AudioPlayInfo(playState))
                playNext()
            }
        })

        // Runs after the listener is attached so currentIndex matches the track chosen through
        // ACTION_INIT_PLAY or ACTION_APPOINT_PLAY.
        syncCurrentIndex()
    }

    /** 当前是否可播放 */
    private fun isAccessible(info: AudioParentInfo?): Boolean {
        // A track is playable if it is free, meaning isFree is exactly "0" or "0.0", or if the
        // course's isBuy is exactly "0". For example, isFree "1" with isBuy "0" gives true, and
        // isFree "1" with isBuy "1" gives false.
        info ?: return false
        if (!TextUtils.isEmpty(info.audio?.isFree) && (info.audio?.isFree == "0.0" || info.audio?.isFree == "0")) {
            return true
        }
        return !TextUtils.isEmpty(info.isBuy) && info.isBuy == "0"
    }

    /** 播放上一首 */
    private fun playPrevious() {
        // Sequential and single-loop modes step back by one and refuse at index 0. Random mode
        // picks any other index. A locked target restores the old index and asks for a purchase
        // through BuyCourseEvent instead of playing.
        audioList?.let { list ->
            if (list.isNotEmpty()) {
                val originIndex = currentIndex
                // At index 0 the decrement gives -1, so the toast is shown and the index goes back
                // to 0. Nothing else changes, including the mode.
                if (MODE_SEQUENTIAL == playMode || MODE_SINGLE_LOOP == playMode) {
                    currentIndex--
                    if (audioList == null || audioList?.isEmpty() == true || currentIndex < 0) {
                        ToastUtil.showShort("没有上一曲了")
                        currentIndex++
                        return
                    }
                } else if (MODE_RANDOM == playMode) {
                    // This redraws until the index differs from the original one. The size check
                    // above 1 keeps a one-item list from looping forever, because with size 1 the
                    // only draw is 0 and it is kept.
                    currentIndex = Random().nextInt(audioList?.size ?: 0)
                    while (originIndex == currentIndex && (audioList?.size ?: 0) > 1) {
                        currentIndex = Random().nextInt(audioList?.size ?: 0)
                    }
                }
                // A manual skip in single-loop mode drops the mode to sequential and turns looping
                // off. The change is only saved to preferences when stopPlayback runs.
                if (MODE_SINGLE_LOOP == playMode) {
                    player?.setLoop(false)
                    playMode = MODE_SEQUENTIAL
                }
                // This has to run before the audio field is replaced so the position is stored
                // under the outgoing track's id. Note that it runs even when the target turns out
                // to be locked.
                saveProgress()
                currentParentInfo?.audio = audioList!![currentIndex]
                // The new track is set first because isAccessible reads currentParentInfo. If the
                // track is locked, both the index and the audio are put back.
                if (isAccessible(currentParentInfo)) {
                    playCurrent()
                } else {
                    currentIndex = originIndex
                    currentParentInfo?.audio = audioList!![currentIndex]
                    EventBus.getDefault().post(BuyCourseEvent(currentParentInfo?.languageId ?: ""))
                }
            } else {
                ToastUtil.showShort("找不到上一曲播放源")
            }
        } ?: run {
            ToastUtil.showShort("找不到上一曲播放源")
        }
    }

    /**
     * Only has an effect once playCurrent has loaded a player. Before that, ACTION_MODE stores the
     * mode, and playCurrent applies looping when it next loads a track.
     */
    private fun enableLoop() {
        player?.setLoop(true)
    }

    /** 播放下一首 */
    private fun playNext() {
        // Mirrors playPrevious with an increment. For example, with 3 tracks at index 2,
        // sequential mode makes the index 3, which is above 2, so it toasts "no more" and returns
        // to 2. playFinish also calls this, so the end of the list stops automatic advancing.
        audioList?.let { list ->
            if (list.isNotEmpty()) {
                val originIndex = currentIndex
                if (MODE_SEQUENTIAL == playMode || MODE_SINGLE_LOOP == playMode) {
                    currentIndex++
                    if (audioList == null || audioList?.isEmpty() == true || currentIndex > audioList!!.size - 1) {
                        LogUtils.e("audioList.size:" + audioList?.size)
                        ToastUtil.showShort("没有更多音频了")
                        currentIndex--
                        return
                    }
                } else if (MODE_RANDOM == playMode) {
                    currentIndex = Random().nextInt(audioList?.size ?: 0)
                    while (originIndex == currentIndex && (audioList?.size ?: 0) > 1) {
                        currentIndex = Random().nextInt(audioList?.size ?: 0)
                    }
                }
                if (MODE_SINGLE_LOOP == playMode) {
                    player?.setLoop(false)
                    playMode = MODE_SEQUENTIAL
                }

                saveProgress()
                currentParentInfo?.audio = audioList!![currentIndex]
                if (isAccessible(currentParentInfo)) {
                    playCurrent()
                } else {
                    currentIndex = originIndex
                    currentParentInfo?.audio = audioList!![currentIndex]
                    EventBus.getDefault().post(BuyCourseEvent(currentParentInfo?.languageId ?: ""))
                }
            } else {
                ToastUtil.showShort("找不到下一曲播放源")
            }
        } ?: run {
            ToastUtil.showShort("找不到下一曲播放源")
        }
    }

    /** 暂停播放 */
    private fun pauseAudio() {
        // Acts only while playing. Exceptions from the player are printed, and when one occurs the
        // state is left unchanged.
        if (STATE_PLAY == playState) {
            try {
                player?.let {
                    it.pause()
                    playState = STATE_PAUSE
                    EventBus.getDefault().post(AudioPlayInfo(playState))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /** 恢复播放 */
    private fun resumeAudio() {
        // Acts only from the pause state. A call while in init, such as after a track has
        // finished, does nothing.
        if (STATE_PAUSE == playState) {
            try {
                player?.let {
                    it.play()
                    playState = STATE_PLAY
                    EventBus.getDefault().post(AudioPlayInfo(playState))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Registered once in onCreate and unregistered in onDestroy. Only the ACTION_NOTIFICATION
     * action is accepted.
     */
    private fun registerPlaybackReceiver() {
        val filter = IntentFilter()
        playbackReceiver = PlaybackReceiver()
        //设置广播的Action
        filter.addAction(ACTION_NOTIFICATION)
        registerReceiver(playbackReceiver, filter)
    }

    /** 保存播放进度 */
    private fun saveProgress() {
        // A player that is still null gives -1, which removes any stored position for the track
        // instead of saving one.
        val currentPosition = player?.currentPosition ?: -1
        val maxProgress = player?.max ?: 0
        if (currentPosition == -1) {
            SPUtils.getInstance("play_info").remove(currentParentInfo?.audio?.audioId ?: "")
        } else {
            SPUtils.getInstance("play_info").put(currentParentInfo?.audio?.audioId ?: "", currentPosition)
        }
        // Also stores a summary of the current item, including position and duration, through
        // SettingUtil with the type "audio".
        SettingUtil.saveMediaPlayInfo(
                MediaPlayerInfo(currentParentInfo?.audio?.audioId, currentParentInfo?.courseName, currentParentInfo?.coverPath, currentParentInfo?.audio?.videoPath, currentParentInfo?.audio?.audioName,
                        currentParentInfo?.languageId, "audio", currentParentInfo?.audio?.videoTypeId, currentPosition.toLong(), maxProgress.toLong()))
    }

    private fun showNotification(bitmap: Bitmap?) {
        // Skips building the notification when there is no cover path, so a track without one
        // never reaches startForeground here.
        if (currentParentInfo?.coverPath == null) {
            return
        }

        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // On API 26 and later a notification needs a channel. Creating a channel with the same id
        // again updates it, so this is repeated on every rebuild.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            // 26 新增
            val channel = NotificationChannel("01", "音频播放", NotificationManager.IMPORTANCE_HIGH)
            channel.enableLights(true)
            channel.lightColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.base_color_main)
            channel.setShowBadge(true)
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            channel.setBypassDnd(true)
            notificationManager?.createNotificationChannel(channel)

            val list = ArrayList<NotificationChannelGroup>()
            list.add(NotificationChannelGroup("01", "后台播放"))
            notificationManager?.createNotificationChannelGroups(list)
            channel.group = "01"

            // Before API 26 the builder is made without a channel id.
            notificationBuilder = NotificationCompat.Builder(MyApplication.getInstance(), "01")
        } else {
            notificationBuilder = NotificationCompat.Builder(this)
        }

        // The expanded layout. Its play/pause icon and target are chosen from playState at build
        // time, so a change of state is not shown until the notification is rebuilt.
        val bigContentView = RemoteViews(packageName, R.layout.audio_notification)
        // One Intent is reused and its extra is overwritten before each getBroadcast. Each
        // PendingIntent keeps the extra it had when it was created, and the different request
        // codes (1, 3, 5, 6) keep them as separate PendingIntents.
        val notificationIntent1 = Intent(ACTION_NOTIFICATION)

        // Init counts as playing here, so a freshly started track shows the pause icon. Both
        // branches send the same toggle code, and the receiver decides the action from the state
        // at the moment of the tap.
        if (STATE_PLAY == playState || STATE_INIT == playState) {
            // 播放
            notificationIntent1.putExtra(ACTION_NOTIFICATION, CODE_TOGGLE_PLAY)
            val playIntent = PendingIntent.getBroadcast(this, 1, notificationIntent1, PendingIntent.FLAG_UPDATE_CURRENT)
            bigContentView.setImageViewResource(R.id.notification_play_pause_big, R.drawable.aures_pause)
            bigContentView.setOnClickPendingIntent(R.id.notification_play_pause_big, playIntent)
        } else {
            // 暂停
            notificationIntent1.putExtra(ACTION_NOTIFICATION, CODE_TOGGLE_PLAY)
            val pauseIntent = PendingIntent.getBroadcast(this, 1, notificationIntent1, PendingIntent.FLAG_UPDATE_CURRENT)
            bigContentView.setImageViewResource(R.id.notification_play_pause_big, R.drawable.aures_play)
            bigContentView.setOnClickPendingIntent(R.id.notification_play_pause_big, pauseIntent)
        }

        notificationIntent1.putExtra(ACTION_NOTIFICATION, CODE_STOP)
        // FLAG_CANCEL_CURRENT discards any earlier PendingIntent with request code 3 and makes a
        // new one.
        val stopIntent = PendingIntent.getBroadcast(this, 3, notificationIntent1, PendingIntent.FLAG_CANCEL_CURRENT)
        bigContentView.setOnClickPendingIntent(R.id.notification_close_big, stopIntent)

        // Both views open the player screen through request code 4 with FLAG_UPDATE_CURRENT, so
        // the second creation reuses this one.
        val openIntent = PendingIntent.getActivity(this, 4, AudioPlayActivity.newIntent(this, true), PendingIntent.FLAG_UPDATE_CURRENT)
        bigContentView.setImageViewUri(R.id.notification_iv_cover, Uri.parse(currentParentInfo?.coverPath))
        bigContentView.setOnClickPendingIntent(R.id.notification_info_big, openIntent)

        notificationIntent1.putExtra(ACTION_NOTIFICATION, CODE_NEXT)
        val nextIntent = PendingIntent.getBroadcast(this, 5, notificationIntent1, PendingIntent.FLAG_UPDATE_CURRENT)
        bigContentView.setOnClickPendingIntent(R.id.notification_next_big, nextIntent)

        notificationIntent1.putExtra(ACTION_NOTIFICATION, CODE_PREVIOUS)
        val previousIntent = PendingIntent.getBroadcast(this, 6, notificationIntent1, PendingIntent.FLAG_UPDATE_CURRENT)
        bigContentView.setOnClickPendingIntent(R.id.notification_previous_big, previousIntent)

        bigContentView.setTextViewText(R.id.notification_text_big, currentParentInfo?.audio?.audioName)

        // This overrides the URI set above on the same view. With a null bitmap, the cover view is
        // left without an image.
        bigContentView.setImageViewBitmap(R.id.notification_iv_cover, bitmap)

        // The compact layout uses the same view ids as the expanded one and is wired up the same
        // way.
        val contentView = RemoteViews(packageName, R.layout.audio_notification_min)
        val notificationIntent = Intent(ACTION_NOTIFICATION)

        if (STATE_PLAY == playState || STATE_INIT == playState) {
            // 播放
            notificationIntent.putExtra(ACTION_NOTIFICATION, CODE_TOGGLE_PLAY)
            val playIntent = PendingIntent.getBroadcast(this, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            contentView.setImageViewResource(R.id.notification_play_pause_big, R.drawable.aures_pause)
            contentView.setOnClickPendingIntent(R.id.notification_play_pause_big, playIntent)
        } else {
            // 暂停
            notificationIntent.putExtra(ACTION_NOTIFICATION, CODE_TOGGLE_PLAY)
            val pauseIntent = PendingIntent.getBroadcast(this, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            contentView.setImageViewResource(R.id.notification_play_pause_big, R.drawable.aures_play)
            contentView.setOnClickPendingIntent(R.id.notification_play_pause_big, pauseIntent)
        }
        notificationIntent.putExtra(ACTION_NOTIFICATION, CODE_STOP)
        val cancelIntent = PendingIntent.getBroadcast(this, 3, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT)
        contentView.setOnClickPendingIntent(R.id.notification_close_big, cancelIntent)
        // Creating cancelIntent with request code 3 and FLAG_CANCEL_CURRENT cancels stopIntent,
        // which is already attached to the expanded view. This line rebinds the expanded close
        // button to the live PendingIntent.
        bigContentView.setOnClickPendingIntent(R.id.notification_close_big, cancelIntent)

        val openIntent2 = PendingIntent.getActivity(this, 4, AudioPlayActivity.newIntent(this, true), PendingIntent.FLAG_UPDATE_CURRENT)
        contentView.setImageViewBitmap(R.id.notification_iv_cover, bitmap)
        contentView.setOnClickPendingIntent(R.id.notification_info_big, openIntent2)

        notificationIntent.putExtra(ACTION_NOTIFICATION, CODE_NEXT)
        val nextIntent2 = PendingIntent.getBroadcast(this, 5, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        contentView.setOnClickPendingIntent(R.id.notification_next_big, nextIntent2)

        notificationIntent.putExtra(ACTION_NOTIFICATION, CODE_PREVIOUS)
        val previousIntent2 = PendingIntent.getBroadcast(this, 6, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        contentView.setOnClickPendingIntent(R.id.notification_previous_big, previousIntent2)
        contentView.setTextViewText(R.id.notification_text_big, currentParentInfo?.audio?.audioName)

        notificationBuilder?.setSmallIcon(R.drawable.aures_logo)
        val notification = notificationBuilder?.build()
        // set big content view for newer android devices
        notification?.contentView = contentView
        notification?.bigContentView = bigContentView
        // The ongoing flag is added to whatever flags build() produced. If notification is null,
        // nothing is assigned, because the whole assignment is a safe call.
        notification?.flags = notification?.let { it.flags or Notification.FLAG_ONGOING_EVENT } ?: Notification.FLAG_ONGOING_EVENT
        notification?.icon = R.drawable.aures_logo

        notificationManager?.notify(NOTIFICATION_ID, notification)
        // Posting and then calling startForeground with the same id makes this one notification
        // the foreground notice. Each rebuild replaces it.
        startForeground(NOTIFICATION_ID, notification)
    }

    private fun startProgressUpdates() {
        progressHandler.sendEmptyMessage(500)
    }

    /**
     * Marks the service destroyed first so the progress loop stops. If a player exists, it saves
     * the position and stops it, then posts the init state.
     */
    private fun stopPlayback() {
        destroyed = true
        if (player != null) {
            saveProgress()
            player?.stop()
            playState = STATE_INIT
            EventBus.getDefault().post(AudioPlayInfo(playState))
        }
        // The notification channel, group and notification are torn down only if showNotification
        // ever ran, because otherwise notificationManager is null. The play mode is saved in every
        // case.
        notificationManager?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                it.deleteNotificationChannel("01")
                notificationManager?.deleteNotificationChannelGroup("01")
            }
            notificationManager?.cancel(NOTIFICATION_ID)
            stopForeground(true)
        }
        // 退出程序保存当前播放模式
        SPUtils.getInstance().put(ACTION_MODE, playMode)
    }

    /**
     * The receiver is registered before any start command can arrive, so notification buttons work
     * as soon as the notification appears.
     */
    override fun onCreate() {
        super.onCreate()
        registerPlaybackReceiver()
    }

    /**
     * stopPlayback runs before the receiver is unregistered and the shared list and info are
     * cleared. This keeps currentParentInfo available for its final saveProgress.
     */
    override fun onDestroy() {
        LogUtils.e("onDestroy")
        stopPlayback()

        playbackReceiver?.let {
            unregisterReceiver(it)
        }

        audioList?.clear()
        audioList = null
        currentParentInfo = null

        stopForeground(true)
        destroyed = true
        progressHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Refreshes the static player reference on each start so the companion getters can reach it.
     * Every path returns START_NOT_STICKY, so the system does not recreate the service with a null
     * intent after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        player = AudioPlayerUtil.instance
        if (intent != null) {
            val action = intent.action ?: ""
            LogUtils.e("action:$action")
            when (action) {
                // Without an "AudioInfo" extra, this returns early and keeps the previous track
                // info. When the extra is present, the track list is replaced, and it may become
                // null if "AudioInfoList" is absent.
                ACTION_INIT_PLAY -> {
                    //初始化播放
                    currentParentInfo = intent.getParcelableExtra("AudioInfo") ?: return START_NOT_STICKY
                    LogUtils.e("audioInfo:$currentParentInfo")
                    audioList = intent.getParcelableArrayListExtra<AudioInfo>("AudioInfoList")
                    if (intent.hasExtra("isLocation")) {
                        locationMode = intent.getBooleanExtra("isLocation", false)
                    }
                    // Posted rather than called directly, so the notification is built after this
                    // command returns and after playCurrent has run.
                    progressHandler.post { loadCover(currentParentInfo?.coverPath) }
                    playCurrent()
                    startProgressUpdates()
                }
                // Saves the outgoing track's position before replacing the info. The track list
                // from ACTION_INIT_PLAY is kept, and playCurrent then relocates currentIndex
                // within it.
                ACTION_APPOINT_PLAY -> {
                    //播放指定音频
                    saveProgress()
                    currentParentInfo = intent.getParcelableExtra("AudioInfo") ?: return START_NOT_STICKY
                    progressHandler.post { loadCover(currentParentInfo?.coverPath) }
                    playCurrent()
                    startProgressUpdates()
                }
                ACTION_PLAY -> {
                    //播放音频
                    resumeAudio()
                }
                ACTION_PAUSE -> {
                    //暂停播放
                    pauseAudio()
                }
                ACTION_PREVIOUS -> {
                    //上一曲
                    playPrevious()
                }
                ACTION_NEXT -> {
                    //下一曲
                    playNext()
                }
                ACTION_MODE -> {
                    //播放模式
                    val mode = intent.getIntExtra(ACTION_MODE, -1)
                    // -1 means the extra was absent, and the mode is then left as it is. A mode
                    // other than single-loop turns looping off, so a finished track goes on.
                    if (mode != -1) {
                        playMode = mode
                        if (MODE_SINGLE_LOOP == playMode) {
                            enableLoop()
                        } else {
                            player?.setLoop(false)
                        }
                    }
                }
                ACTION_SEEK_TO -> {
                    //seek拖动播放 seekTo
                    val seekToProgress = intent.getIntExtra(ACTION_SEEK_TO_PROGRESS, -1)
                    // The value is passed to the player as is, including -1 when the progress
                    // extra is missing.
                    player?.seekTo(seekToProgress)
                }
                ACTION_FINISH -> {
                    //停止播放服务
                    stopSelf()
                }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates it, which is the
     * service's main thread. The same handler runs the posted notification work.
     */
    private inner class ProgressHandler : Handler() {
        override fun handleMessage(msg: Message) {
            // Reschedules itself only while playing and not destroyed, so pausing or stopping ends
            // the loop. The next send of message 500 starts it again.
            if (msg.what == 500 && !destroyed && playState == STATE_PLAY) {
                // 发送更新进度消息
                val progress = player?.currentPosition ?: 0
                val duration = player?.max ?: 0
                val secondProgress = player?.secondaryProgressPosition ?: 0
                EventBus.getDefault().post(UpdateProgressInfo(progress, duration, secondProgress))
                // For example, a first tick at t=1000 only stamps the time. Ticks at 1500 through
                // 6000 do not save, because they are at most 5000 ms later, and the tick at 6500
                // saves and stamps 6500.
                if (lastTickTime != 0L && GlobalUtil.getCurrentTime() - lastTickTime > 5000) {
                    // 距上次记录超过5秒时保存播放进度
                    saveProgress()
                    lastTickTime = GlobalUtil.getCurrentTime()
                } else if (lastTickTime == 0L) {
                    lastTickTime = GlobalUtil.getCurrentTime()
                }
                sendEmptyMessageDelayed(500, 500)
            }
        }
    }

    /**
     * Turns notification button taps into calls to the same methods the start-command actions use.
     * An unknown or missing code, read as -1, is ignored.
     */
    private inner class PlaybackReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (ACTION_NOTIFICATION == action) {
                val extra = intent.getIntExtra(ACTION_NOTIFICATION, -1)
                // A toggle tap in the init state does nothing.
                if (extra == CODE_TOGGLE_PLAY) {
                    if (STATE_PLAY == playState) {
                        //暂停播放
                        pauseAudio()
                    } else if (STATE_PAUSE == playState) {
                        //恢复播放
                        resumeAudio()
                    }
                } else if (extra == CODE_STOP) {
                    LogUtils.e("NOCATION_STOP")
                    this@AudioPlayService.stopSelf()
                } else if (extra == CODE_NEXT) {
                    playNext()
                } else if (extra == CODE_PREVIOUS) {
                    playPrevious()
                }
            }
        }
    }
}
