/*
 * Keeps two process-wide executors, each created on first request: a fixed pool of three threads
 * for downloads and an unbounded cached pool for other background work.
 */
package com.priritro.mobile.language.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 线程池管理：下载线程池和普通线程池
 */
object ThreadManager {
    // 下载线程池（图片、文件保存）
    private val downloadExecutor: ExecutorService by lazy { Executors.newFixedThreadPool(3) }
    // 普通线程池（缓存清理等后台任务）
    private val normalExecutor: ExecutorService by lazy { Executors.newCachedThreadPool() }

    fun getDownloadPool(): ExecutorService = downloadExecutor

    fun getNormalPool(): ExecutorService = normalExecutor
}
