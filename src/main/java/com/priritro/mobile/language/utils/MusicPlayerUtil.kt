/*
 * Plays one audio track at a time through a single shared MediaPlayer and reports prepare, start,
 * finish and error events to listeners the caller registers. Callers take the instance from
 * getInstance, set listeners, then call one of the two initMediaPlayer overloads. The indexed
 * overload starts playback itself once the player is prepared and releases the player when the
 * track completes. The path-only overload only reports that the player is prepared, and the caller
 * then calls start(). The nullable mediaPlayer and the playing flag are the shared state: stop()
 * and completion release the player and set it to null, and most other methods do nothing while it
 * is null.
 */
package com.priritro.mobile.language.utils

import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaPlayer.OnErrorListener
import java.io.IOException

@Suppress("RECEIVER_NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
class MusicPlayerUtil private constructor() {
    /**
     * Only the path-only initMediaPlayer calls this, once preparation finishes; the indexed
     * overload starts playback without calling it.
     */
    fun interface OnPlayPrepared {
        fun playPrepared()
    }

    /**
     * 播放开始监听
     */
    fun interface OnPlayStart {
        fun playStart(index: Int)
    }

    /**
     * 播放完成监听
     */
    fun interface OnPlayFinish {
        fun playFinish(index: Int)
    }

    /**
     * 播放发生异常时监听
     */
    fun interface OnPlayError {
        fun playError()
    }

    companion object {
        private var musicPlayerUtil: MusicPlayerUtil? = null
        fun getInstance(): MusicPlayerUtil {
                // Every call returns the same player, so one that started a sound can stop it.
                if (musicPlayerUtil == null) {
                    musicPlayerUtil = MusicPlayerUtil()
                }
                return musicPlayerUtil!!
            }
    }

    /**
     * Set to true as soon as a player is built, before preparation ends, and by start(); set to
     * false by pause, stop and completion. isPlaying reads this flag rather than asking
     * MediaPlayer.
     */
    private var playing = false
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Holds the current item's index; it becomes -1 once stop() has reported a finish, so a second
     * report for the same item is skipped.
     */
    var playIndex = 0

    /**
     * Only the indexed initMediaPlayer writes this, and it is never reset to -1, so it still holds
     * the last started index after playIndex is cleared.
     */
    var lastPlayIndex = 0
        private set

    private var onPlayStart: OnPlayStart? = null
    private var onPlayFinish: OnPlayFinish? = null
    private var onPlayPrepared: OnPlayPrepared? = null
    private var onPlayError: OnPlayError? = null

    /**
     * This value stays set after stop and completion; only a later initMediaPlayer replaces it.
     */
    private var currentUrl: String? = null

    /**
     * Returns "" until a track has been set.
     */
    val url: String get() {
        return if (currentUrl != null) {
            currentUrl!!
        } else ""
    }

    /**
     * Gives the position in milliseconds from MediaPlayer, or 0 when no player exists.
     */
    fun getCurrentPosition(): Int {
        return if (mediaPlayer != null) {
            mediaPlayer!!.currentPosition
        } else 0
    }

    /**
     * Gives the track duration in milliseconds from MediaPlayer, or 0 when no player exists.
     */
    fun getMax(): Int {
        return if (mediaPlayer != null) {
            mediaPlayer!!.duration
        } else 0
    }

    /**
     * 正在播放
     */
    val isPlaying: Boolean get() = playing


    /**
     * 播放音乐
     */
    fun initMediaPlayer(
        videoUrl: String,
        playIndex: Int, loop: Boolean
    ) {
        // 正在播放时不重复初始化
        if (playing) {
            return
        }
        // A paused track gives way to a new one.
        if (mediaPlayer != null && videoUrl != currentUrl) stop()
        // For example, suppose track A at index 2 is paused and this is called with track B at
        // index 5. stop() has just reported finish(2) and released A, and now index 5 is stored
        // and a fresh player is built below.
        this.playIndex = playIndex
        this.lastPlayIndex = playIndex
        // 注意，这里存起来的是视频的路径
        currentUrl = videoUrl
        // A new player is built only when none exists; a paused player of the same track keeps
        // playing false and still blocks this branch.
        if (mediaPlayer == null) {
            // This is set before the asynchronous prepare, so a second call made during
            // preparation returns at the early exit above.
            playing = true
            mediaPlayer = MediaPlayer()
            mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mediaPlayer!!.reset() // 重置为初始状态
            mediaPlayer!!.isLooping = loop
            // The completion listener is registered only after preparation, so a track that fails
            // before it is prepared never reaches it.
            mediaPlayer!!.setOnPreparedListener {
// 设置播放监听
                mediaPlayer!!.setOnCompletionListener {
                    // 播放结束后停止并释放资源
                    if (mediaPlayer != null) {
                        mediaPlayer!!.stop()
                        mediaPlayer!!.release()
                        mediaPlayer = null
                    }
                    if (onPlayFinish != null) {
                        // Inside these listeners the plain name playIndex is the method's
                        // parameter, so the start and finish callbacks get the index this track
                        // began with, even though the property has just been set to -1.
                        this.playIndex = -1
                        onPlayFinish!!.playFinish(playIndex)
                    }
                    // Completion leaves both mediaPlayer and playing cleared, so the next indexed
                    // call builds a new player.
                    playing = false
                }
                mediaPlayer!!.start()
                if (onPlayStart != null) {
                    onPlayStart!!.playStart(playIndex)
                }
            }
            try {
                // An IOException skips prepareAsync and the error listener. The player then stays
                // non-null with playing still true, so later calls to either overload return
                // without rebuilding it until stop() runs.
                mediaPlayer!!.setDataSource(videoUrl)
                mediaPlayer!!.prepareAsync()
                mediaPlayer!!.setOnErrorListener(OnErrorListener { mp, what, extra ->
                    // 错误码 -38 不回调
                    if (what != -38) {
                        if (onPlayError != null) {
                            onPlayError!!.playError()
                        }
                    }
                    // Returning false marks the error as unhandled, and MediaPlayer then calls the
                    // completion listener if one is set.
                    false
                })
            } catch (e: IOException) {
                e.printStackTrace()
                if (onPlayError != null) {
                    onPlayError!!.playError()
                }
            }
        }
    }

    /**
     * Returns true from the moment a player is built until stop or completion releases it.
     */
    fun isOk(): Boolean {
        return if (mediaPlayer != null) {
            true
        } else false
    }

    fun pause() {
        if (mediaPlayer != null) {
            // The player is kept, so start() can resume it. Passing the same URL to the indexed
            // overload neither rebuilds nor restarts it.
            mediaPlayer!!.pause()
            playing = false
        }
    }

    fun seekTo(msec: Int) {
        if (mediaPlayer != null) {
            mediaPlayer!!.seekTo(msec)
        }
    }

    fun setOnPlayError(onPlayError: OnPlayError) {
        this.onPlayError = onPlayError
    }

    fun setOnPlayFinishListener(onPlayFinish: OnPlayFinish) {
        this.onPlayFinish = onPlayFinish
    }

    fun setOnPlayPrepared(onPlayPrepared: OnPlayPrepared) {
        this.onPlayPrepared = onPlayPrepared
    }

    fun setOnPlayStartListener(onPlayStart: OnPlayStart) {
        this.onPlayStart = onPlayStart
    }

    fun setPlayLoop() {
        if (mediaPlayer != null) {
            mediaPlayer!!.isLooping = true
        }
    }

    /**
     * The same level goes to the left and right channels; MediaPlayer takes values from 0.0 to
     * 1.0.
     */
    fun setVolume(volume: Float) {
        if (mediaPlayer != null) {
            mediaPlayer!!.setVolume(volume, volume)
        }
    }

    fun start() {
        // If MediaPlayer is already playing, this does nothing.
        if (mediaPlayer != null && !mediaPlayer!!.isPlaying) {
            mediaPlayer!!.start()
            playing = true
        }
    }

    fun stop() {
        if (mediaPlayer != null) {
            playing = false
            mediaPlayer!!.stop()
            mediaPlayer!!.release()
            mediaPlayer = null
            // The path-only overload never sets playIndex. Stopping its player therefore reports
            // whatever index is held: 0 if none was ever set, or no report at all if it is -1.
            if (onPlayFinish != null && playIndex != -1) {
                onPlayFinish!!.playFinish(playIndex)
                playIndex = -1
            }
        }
    }

    /**
     * 播放音乐
     */
    fun initMediaPlayer(musicPath: String) {
        // If any player already exists, even for a different path, this does nothing. The player
        // it builds gets no completion listener, so playing stays true after the track ends until
        // stop() is called.
        if (mediaPlayer == null) {
            playing = true
            currentUrl = musicPath
            mediaPlayer = MediaPlayer()
            mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mediaPlayer!!.setOnPreparedListener {
                if (onPlayPrepared != null) {
                    onPlayPrepared!!.playPrepared()
                }
            }
            try {
                mediaPlayer!!.setDataSource(musicPath)
                mediaPlayer!!.prepareAsync()
                mediaPlayer!!.setOnErrorListener(OnErrorListener { mp, what, extra ->
                    // 错误码 -38 不回调
                    if (what != -38) {
                        if (onPlayError != null) {
                            onPlayError!!.playError()
                        }
                    }
                    false
                })
            } catch (e: IOException) {
                e.printStackTrace()
                if (onPlayError != null) {
                    onPlayError!!.playError()
                }
            }
        }
    }

}
