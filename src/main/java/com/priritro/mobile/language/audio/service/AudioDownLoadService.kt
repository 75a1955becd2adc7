/*
 * Downloads queued audio tracks one at a time and keeps their state in the download database.
 * onStartCommand passes the intent's action to addTask, pauseTasks or removeTasks, then calls
 * startNext. startNext takes the head of waitingList when no track is current. Each download's
 * callbacks compare the service's current field with their own track and return once it has moved
 * on, so cancelCurrent and finishCurrent can clear the current fields first. When the queue runs
 * empty, the service leaves the foreground and stops itself.
 */
package com.priritro.mobile.language.audio.service

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.text.TextUtils

import androidx.core.app.NotificationCompat

import com.blankj.utilcode.util.LogUtils
import com.priritro.mobile.language.R
import com.priritro.mobile.language.audio.model.AudioDownloadInfo
import com.priritro.mobile.language.base.event.AudioDownLoadEvent
import com.priritro.mobile.language.base.event.DownLoadingEvent
import com.priritro.mobile.language.utils.CustomerSocketFactory
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.ToastUtil

import java.io.File
import java.util.LinkedList

import org.greenrobot.eventbus.EventBus
import org.xutils.DbManager
import org.xutils.common.Callback
import org.xutils.common.util.KeyValue
import org.xutils.db.sqlite.WhereBuilder
import org.xutils.http.RequestParams
import org.xutils.x

/**
 * 音频下载服务：排队下载，同一时间只下载一个音频
 *
 * States saved in the download database and posted as AudioDownLoadEvent: "1" waiting, "2"
 * downloading, "3" paused, "4" done. All work runs on the main thread (intents and xUtils
 * callbacks), so the queue needs no locking.
 */
@SuppressLint("WrongConstant")
class AudioDownLoadService : Service() {

    companion object {
        /**
         * Every action string shares this prefix.
         */
        private val ACTION_PREFIX = "AudioDownLoadService."

        /**
         * Action that queues the AudioDownloadInfo in extra "audio"; also the extra key of the id
         * array that removeAction drops.
         */
        @get:JvmName("idListKeyValue")
        val idListKey = ACTION_PREFIX + "ID_LIST"

        /**
         * The JvmName on the property's getter frees the name getIdListKey for this function,
         * which would otherwise clash with it.
         */
        fun getIdListKey(): String {
            return idListKey
        }

        //暂停下载，extra "audioId" 为音频id数组
        private val pauseAction = ACTION_PREFIX + "INIT"

        /**
         * pauseAction is private, so senders read it through this getter.
         */
        fun getPauseAction(): String {
            return pauseAction
        }

        //取消并移除下载任务，extra [idListKey] 为音频id数组
        val removeAction = ACTION_PREFIX + "REMOVE"

        /**
         * Whether the service is downloading now; when false, rows left at "2" belong to a process
         * that is gone.
         */
        fun isDownloading(): Boolean {
            return downloading
        }

        @Volatile
        private var downloading = false

        private val NOTIFICATION_ID = 0x1F5
        private val CHANNEL_ID = "02"

        private val STATE_WAITING = "1"
        private val STATE_DOWNLOADING = "2"
        private val STATE_PAUSE = "3"
        private val STATE_DONE = "4"
    }

    //等待下载的任务
    private val waitingList = LinkedList<AudioDownloadInfo>()
    //正在下载的任务
    private var current: AudioDownloadInfo? = null
    /**
     * Handle of the running download that cancelCurrent cancels; null while idle.
     */
    private var currentTask: Callback.Cancelable? = null

    /**
     * Opened lazily by getDb and kept for the life of the service.
     */
    private var dbManager: DbManager? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Each command shows the notification first, then handles its action. startNext runs after any
     * action, so pausing or removing the current track starts the next one, and an intent with no
     * work stops the service. START_NOT_STICKY means the system does not restart the service after
     * its process is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // ServiceUtils starts this service as a foreground service from Android O on.
        showNotification()
        when (intent?.action) {
            idListKey -> addTask(intent.getSerializableExtra("audio") as AudioDownloadInfo?)
            pauseAction -> pauseTasks(intent.getStringArrayExtra("audioId"))
            removeAction -> removeTasks(intent.getStringArrayExtra(idListKey))
        }
        startNext()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing current here makes any callback fired by the cancel see a different track and
        // skip its state change.
        currentTask?.cancel()
        currentTask = null
        current = null
        downloading = false
    }

    private fun addTask(info: AudioDownloadInfo?) {
        // An unusable record is only logged, and nothing is saved for it.
        if (info == null || TextUtils.isEmpty(info.audioId) || TextUtils.isEmpty(info.audioPath)) {
            LogUtils.e("下载任务无效:" + info)
            return
        }
        // A track already queued or downloading is not queued twice.
        if (current?.audioId == info.audioId || waitingList.any { it.audioId == info.audioId }) {
            return
        }
        waitingList.add(info)
        saveState(info, STATE_WAITING)
    }

    private fun pauseTasks(ids: Array<String>?) {
        if (ids == null) {
            return
        }
        for (id in ids) {
            // Paused tracks leave the queue, so startNext will not pick them; the file already
            // written stays in place for a later resume.
            waitingList.removeAll { it.audioId == id }
            if (current?.audioId == id) {
                cancelCurrent()
            }
            // Only waiting or downloading rows become paused; a finished row keeps its state.
            val count = try {
                getDb().update(
                    AudioDownloadInfo::class.java,
                    WhereBuilder.b("audioId", "=", id).and("state", "in", arrayOf(STATE_WAITING, STATE_DOWNLOADING)),
                    KeyValue("state", STATE_PAUSE)
                )
            } catch (e: Exception) {
                LogUtils.e("暂停下载失败:" + e)
                0
            }
            // An event is posted only when a row actually changed, so pausing a finished track
            // stays silent.
            if (count > 0) {
                EventBus.getDefault().post(AudioDownLoadEvent(id, STATE_PAUSE, ""))
            }
        }
    }

    private fun removeTasks(ids: Array<String>?) {
        if (ids == null) {
            return
        }
        for (id in ids) {
            // Copied to a local because cancelCurrent clears the field before the temp file is
            // deleted.
            val current = this.current
            if (current?.audioId == id) {
                cancelCurrent()
                // Only the partial ".tmp" file is deleted; the database row is not changed here.
                File(getSavePath(current) + ".tmp").delete()
            }
            val iterator = waitingList.iterator()
            while (iterator.hasNext()) {
                val info = iterator.next()
                if (info.audioId == id) {
                    iterator.remove()
                    File(getSavePath(info) + ".tmp").delete()
                }
            }
        }
    }

    /**
     * Leaves the current download; its callbacks are ignored from then on.
     */
    private fun cancelCurrent() {
        // The fields are cleared before cancel, so every callback the cancel triggers finds
        // current !== info and returns; onFinished then only calls startNext.
        val task = currentTask
        current = null
        currentTask = null
        downloading = false
        task?.cancel()
    }

    private fun startNext() {
        // Only one download runs at a time.
        if (current != null) {
            return
        }
        val info = waitingList.poll()
        if (info == null) {
            // Nothing left to download.
            stopForeground(true)
            stopSelf()
            return
        }
        current = info
        downloading = true
        // The track is marked downloading before the request starts, so the screens see it move at
        // once.
        saveState(info, STATE_DOWNLOADING)
        downloadCover(info)

        val params = RequestParams(info.audioPath)
        // The file is named after language and track, and isAutoRename false keeps that name.
        params.saveFilePath = getSavePath(info)
        params.isAutoRename = false
        // A paused track goes on from the bytes already saved.
        params.isAutoResume = true
        params.isCancelFast = true
        params.sslSocketFactory = CustomerSocketFactory.getDefaultSLLContext().socketFactory
        currentTask = x.http().get(params, object : Callback.ProgressCallback<File> {
            override fun onWaiting() {}

            override fun onStarted() {}

            override fun onLoading(total: Long, current: Long, isDownloading: Boolean) {
                if (this@AudioDownLoadService.current !== info || !isDownloading) return
                EventBus.getDefault().post(DownLoadingEvent(info.audioId, current, total))
            }

            override fun onSuccess(result: File) {
                // A callback of a cancelled or already finished track changes nothing.
                if (current !== info) return
                info.localAudioPath = result.absolutePath
                val cover = File(getCoverPath(info))
                // The cover path is recorded only when the cover file exists by now.
                if (cover.exists()) {
                    info.localCoverPath = cover.absolutePath
                }
                finishCurrent(info, STATE_DONE)
            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                if (current !== info) return
                LogUtils.e("音频下载失败:" + info.audioPath + " " + ex)
                ToastUtil.showShort("下载失败:" + info.audioName)
                // A failed track is saved as paused, so it can be queued again and go on from its
                // saved bytes.
                finishCurrent(info, STATE_PAUSE)
            }

            override fun onCancelled(cex: Callback.CancelledException) {}

            // Runs after success, error or cancel. After finishCurrent the field already points to
            // the next track, so this check is skipped and startNext returns at once.
            override fun onFinished() {
                if (current === info) {
                    current = null
                    currentTask = null
                    downloading = false
                }
                startNext()
            }
        })
    }

    /**
     * The next track is started (and reported as downloading) before this one is reported, so
     * the downloads page never sees an empty downloading list between two queued tracks.
     */
    private fun finishCurrent(info: AudioDownloadInfo, state: String) {
        current = null
        currentTask = null
        downloading = false
        startNext()
        saveState(info, state)
    }

    /**
     * The course cover is saved once per course, beside its tracks.
     */
    private fun downloadCover(info: AudioDownloadInfo) {
        // Nothing is fetched when the course has no cover or the language folder already holds
        // one.
        val coverPath = info.coverPath
        if (TextUtils.isEmpty(coverPath) || File(getCoverPath(info)).exists()) {
            return
        }
        HttpUtil.downFile(coverPath, getCoverPath(info))
    }

    /**
     * Saves the record with its new state, then tells the screens.
     */
    private fun saveState(info: AudioDownloadInfo, state: String) {
        // The record's state is set before saving, so the row and the event always agree.
        info.state = state
        try {
            getDb().saveOrUpdate(info)
        } catch (e: Exception) {
            LogUtils.e("下载记录保存失败:" + e)
        }
        // Only a finished track reports its local path; every other state reports "".
        val localPath = if (state == STATE_DONE) info.localAudioPath ?: "" else ""
        EventBus.getDefault().post(AudioDownLoadEvent(info.audioId, state, localPath))
    }

    private fun getSavePath(info: AudioDownloadInfo): String {
        // For languageId "3" and audioName "Lesson1" this is MY_DOWNLOAD_PATH + "3/Lesson1.mp3";
        // partial files carry ".tmp" after it.
        return GlobalUtil.MY_DOWNLOAD_PATH + info.languageId + "/" + info.audioName + ".mp3"
    }

    private fun getCoverPath(info: AudioDownloadInfo): String {
        // One cover file per languageId folder, shared by every track in it.
        return GlobalUtil.MY_DOWNLOAD_PATH + info.languageId + "/coverPicture"
    }

    private fun getDb(): DbManager {
        // Opened on first use with the download database config.
        if (dbManager == null) {
            dbManager = x.getDb(GlobalUtil.getDownLoadDaoConfig())
        }
        return dbManager!!
    }

    private fun showNotification() {
        // Before Android O there are no channels and no foreground start is needed here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists with the same values does nothing, so repeating
        // this on every command is harmless.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "音频下载", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.aures_logo)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("正在下载音频")
            .build()
        // The same NOTIFICATION_ID is reused, so repeated commands update one notification rather
        // than adding more.
        startForeground(NOTIFICATION_ID, notification)
    }
}
