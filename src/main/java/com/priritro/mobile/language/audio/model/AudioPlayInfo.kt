package com.priritro.mobile.language.audio.model

/**
 * 音频播放进行管理的对象类
 * @param state  播放音频的状态
 */
data class AudioPlayInfo(var state : String) {
}
