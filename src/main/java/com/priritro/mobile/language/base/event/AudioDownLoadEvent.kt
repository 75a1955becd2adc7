package com.priritro.mobile.language.base.event

/**
 * 音频资源下载事件
 */
data class AudioDownLoadEvent(var audioId: String, var state: String, var audioLocalPath: String)
