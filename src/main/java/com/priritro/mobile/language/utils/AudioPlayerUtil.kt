/*
 * Plays one network audio stream at a time with an IjkMediaPlayer held by a single shared
 * instance. initMediaPlayer creates the player and its listeners on first use, or resets the
 * existing player, and then prepares it asynchronously. Playback starts only in the prepared
 * callback, which also applies the stored speed and notifies the listener. stop, or completion
 * without looping, releases the player and clears the field, so the next initMediaPlayer builds a
 * new one. The callbacks read playListener when they fire, so a listener set before loading
 * receives playStart and playFinish.
 */
package com.priritro.mobile.language.utils

import android.media.AudioManager
import java.io.IOException
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class AudioPlayerUtil private constructor() {
    private var mediaPlayer: IMediaPlayer? = null
    /**
     * Kept outside the player so a rate chosen before or between tracks is applied when each new
     * track is prepared.
     */
    private var speed = 1f
    /**
     * An index the caller passes together with speed; this class only stores it and returns it.
     */
    var speedPosition = 1
        private set
    var isPlaying = false
        private set
    private var playListener: OnPlayListener? = null
    /**
     * Latest buffering percent reported by the player; it is not reset when a new track loads.
     */
    var secondaryProgressPosition = 0
        private set

    /**
     * 获取音频播放进度
     *
     * @return 当前播放音频时间
     */
    // 当前播放的位置
    val currentPosition: Int
        get() = if (mediaPlayer != null) mediaPlayer!!.currentPosition.toInt() else 0

    /**
     * 获取音频总时长
     *
     * @return 音频总时长
     */
    val max: Int
        get() =// 当前的音频歌曲的总时长
            if (mediaPlayer != null) mediaPlayer!!.duration.toInt() else 0

    /**
     * 初始化播放器并异步加载音频；已有播放器时重置后复用
     *
     * @param url 网络音频URL地址
     */
    fun initMediaPlayer(url: String?) {
        // Null or empty URLs are ignored, which leaves any current player and its state untouched.
        if (url == null || url == "") {
            return
        }
        if (mediaPlayer == null) {
            mediaPlayer = IjkMediaPlayer()
            mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mediaPlayer!!.reset()
            // The completion listener is installed inside the prepared callback, so it is attached
            // again each time a track becomes prepared.
            mediaPlayer!!.setOnPreparedListener { mp: IMediaPlayer? ->
                mediaPlayer!!.setOnCompletionListener { mp1: IMediaPlayer? ->
                    if (!mediaPlayer!!.isLooping) {
                        if (mediaPlayer != null) {
                            mediaPlayer!!.stop()
                            mediaPlayer!!.release()
                            mediaPlayer = null
                        }
                        isPlaying = false
                        // Released first, so the player that playFinish prepares for the next
                        // track is kept.
                        playListener?.playFinish()
                    }
                }
                // Start first, then apply the stored speed, because a rate chosen before
                // preparation exists only in the speed field.
                mediaPlayer?.start()
                (mediaPlayer as IjkMediaPlayer).setSpeed(speed)
                isPlaying = true
                playListener?.playStart()
            }
            // Calls playFinish and shows a toast only when a listener is set, returning true to
            // mark the error handled; without a listener it returns false.
            mediaPlayer!!.setOnErrorListener { mp: IMediaPlayer?, what: Int, extra: Int ->
                if (playListener != null) {
                    playListener!!.playFinish()
                    ToastUtil.showShort("播放失败")
                    return@setOnErrorListener true
                }
                false
            }
            mediaPlayer!!.setOnBufferingUpdateListener { mp, percent -> secondaryProgressPosition = percent }
            // An IOException from setDataSource is only printed, and isPlaying and the listener
            // are left as they were.
            try {
                mediaPlayer!!.setDataSource(url)
                mediaPlayer!!.prepareAsync()
            } catch (e1: IOException) {
                e1.printStackTrace()
            }
        } else {
            // reset returns the existing player to idle so a new source can be set; the old track
            // stops without playFinish being called.
            mediaPlayer!!.reset()
            try {
                mediaPlayer!!.setDataSource(url)
                mediaPlayer!!.prepareAsync()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 音频暂停
     */
    fun pause() {
        try {
            // Pauses only a player that is actually playing, so isPlaying stays unchanged when
            // there is nothing to pause.
            if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
                mediaPlayer!!.pause()
                isPlaying = false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 音频开始
     */
    fun play() {
        try {
            if (mediaPlayer != null && !mediaPlayer!!.isPlaying) {
                mediaPlayer!!.start()
                isPlaying = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 指定音频开始播放的位置
     *
     * @param progress 音频开始播放的位置
     */
    fun seekTo(progress: Int) {
        if (mediaPlayer != null) {
            // Position is in the same units as currentPosition and max; the call is ignored while
            // no player exists.
            mediaPlayer!!.seekTo(progress.toLong())
        }
    }

    /**
     * 设置是否循环播放
     *
     * @param isLoop 是否循环播放
     */
    fun setLoop(isLoop: Boolean) {
        if (mediaPlayer != null) {
            // Looping belongs to the current player, so it is lost when stop or completion
            // releases it; a looping track never reaches the release path in the completion
            // listener.
            if (mediaPlayer!!.isLooping != isLoop) {
                mediaPlayer!!.isLooping = isLoop
            }
        }
    }

    /**
     * 设置播放监听，在播放开始和结束时回调
     *
     * @param playListener 播放状态回调
     */
    fun setPlayListener(playListener: OnPlayListener) {
        this.playListener = playListener
    }

    /**
     * 播放监听
     */
    interface OnPlayListener {
        fun playStart()
        fun playFinish()
    }

    /**
     * Stores the speed for later tracks and applies it at once when a player exists.
     */
    fun setSpeed(speed: Float, speedPosition: Int) {
        this.speed = speed
        this.speedPosition = speedPosition
        if (mediaPlayer != null) {
            (mediaPlayer as IjkMediaPlayer).setSpeed(speed)
        }
    }

    /**
     * 音乐播放结束，释放资源
     */
    fun stop() {
        //音乐播放完成之后，释放资源
        if (mediaPlayer != null) {
            // After release the field is cleared, so every other method sees no player and returns
            // its default.
            mediaPlayer!!.stop()
            mediaPlayer!!.reset()  //重置
            mediaPlayer!!.release()
            mediaPlayer = null
            isPlaying = false
        }
    }

    companion object {
        private var audioPlayerUtil: AudioPlayerUtil? = null
        val instance: AudioPlayerUtil
            get() {
                // Created on first access and reused afterward, so all callers share one player,
                // speed and listener.
                if (audioPlayerUtil == null) {
                    audioPlayerUtil = AudioPlayerUtil()
                }
                return audioPlayerUtil!!
            }
    }
}
