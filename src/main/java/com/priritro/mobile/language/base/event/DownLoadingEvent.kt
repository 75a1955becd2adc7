package com.priritro.mobile.language.base.event

/**
 * 下载中。。。
 */
data class DownLoadingEvent(var audioId: String, var progress: Long, var max: Long)
