package com.priritro.mobile.language.audio.model

/**
 * 音频播放时的更新进度的对象
 * @param progress 进度
 * @param max 最大进度
 * @param secondaryProgress 辅助进度
 */
data class UpdateProgressInfo(var progress : Int, var max : Int, var secondaryProgress : Int) {
}
