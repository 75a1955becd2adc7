/*
 * Deletes app data and cache files, measures and formats folder sizes, and clears an input-method
 * view reference on EMUI devices through reflection. Most clean methods use
 * deleteFilesByDirectory, which removes only the direct entries of a directory. clearAllCache and
 * clearCache use the recursive deleteDir instead. clearCache also empties Glide's memory cache on
 * the caller's thread and its disk cache on a pool thread, then removes the photo temp path.
 * getCacheSize passes the result of getFolderSize to getFormatSize, and the two reflection fields
 * are shared state used only by fixLeak.
 */
package com.priritro.mobile.language.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Environment
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.LogUtils
import com.bumptech.glide.Glide
import com.priritro.mobile.language.base.MyApplication
import java.io.File
import java.lang.reflect.Field
import java.math.BigDecimal

/**
 * 本应用数据清除管理器
 */
object DataCleanManager {
    /**
     * * 清除本应用内部缓存(/data/data/com.xxx.xxx/cache)
     * * 清除本应用数据库(/data/data/com.xxx.xxx/databases)
     * * 清除应用SharedPreference(/data/data/com.xxx.xxx/shared_prefs)
     * * 清除/data/data/com.xxx.xxx/files下的内容
     * * 清除外部cache下的内容(/mnt/sdcard/android/data/com.xxx.xxx/cache)
     * @param context
     */
    fun cleanApplicationData(context: Context, vararg filepath: String) {
        // Order is internal cache, external cache, databases, shared preferences, files, then each
        // entry of filepath as passed; with no extra paths only the five fixed locations are
        // emptied.
        cleanInternalCache(context)
        cleanExternalCache(context)
        cleanDatabases(context)
        cleanSharedPreference(context)
        cleanFiles(context)
        //清除自定义路径下的缓存
        for (item in filepath) {
            cleanCustomCache(item)
        }
    }

    /**
     * * 清除本应用内部缓存(/data/data/com.xxx.xxx/cache)
     * @param context
     */
    fun cleanInternalCache(context: Context) {
        deleteFilesByDirectory(context.cacheDir)
    }

    /**
     * * 清除本应用所有数据库(/data/data/com.xxx.xxx/databases)
     * @param context
     */
    fun cleanDatabases(context: Context) {
        deleteFilesByDirectory(File("/data/data/" + context.packageName + "/databases"))
    }

    /**
     * * 清除本应用 SharedPreference(/data/data/com.xxx.xxx/shared_prefs)
     * @param context
     */
    fun cleanSharedPreference(context: Context) {
        deleteFilesByDirectory(File("/data/data/" + context.packageName + "/shared_prefs"))
    }

    /**
     * * 按名字清除本应用数据库
     * @param context
     * @param dbName
     */
    fun cleanDatabaseByName(context: Context, dbName: String) {
        // Unlike the other clean methods, this removes one named database through
        // Context.deleteDatabase rather than emptying the databases folder.
        context.deleteDatabase(dbName)
    }

    /**
     * * 清除/data/data/com.xxx.xxx/files下的内容
     * @param context
     */
    fun cleanFiles(context: Context) {
        deleteFilesByDirectory(context.filesDir)
    }

    /**
     * * 清除外部cache下的内容(/mnt/sdcard/android/data/com.xxx.xxx/cache)
     * @param context
     */
    fun cleanExternalCache(context: Context) {
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            // externalCacheDir can be null, and deleteFilesByDirectory then does nothing.
            deleteFilesByDirectory(context.externalCacheDir)
        }
    }

    /**
     * * 清除自定义路径下的文件，使用需小心，请不要误删。而且只支持目录下的文件删除
     * @param filePath
     */
    fun cleanCustomCache(filePath: String) {
        deleteFilesByDirectory(File(filePath))
    }


    /**
     * 清除所有缓存
     *
     * @param context
     */
    fun clearAllCache(context: Context) {
        // Because deleteDir never deletes a directory, this removes every file under both cache
        // trees but leaves the cache folders and their subfolders in place.
        deleteDir(context.cacheDir)
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            deleteDir(context.externalCacheDir)
        }
    }

    // 先清除本地的缓存，在单起一条线程去清理磁盘缓存
    fun clearCache(): Boolean {
        clearAllCache(MyApplication.context)
        try {
            // clearMemory() runs on the calling thread, while clearDiskCache() is moved onto the
            // pool; an exception thrown later inside the pool task is not caught by this try.
            Glide.get(MyApplication.context).clearMemory()
            ThreadManager.getNormalPool().execute(Runnable {
                Glide.get(MyApplication.context).clearDiskCache()
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Only a positive length for photoTempPath leads to deleting it; both branches show the
        // same toast, and every path returns true, so the result does not say whether anything was
        // removed.
        val cacheNum = FileUtils.getLength(File(GlobalUtil.photoTempPath))
        if (cacheNum <= 0) {
            ToastUtil.showShort("缓存清理成功")
            return true
        } else {
            FileUtils.delete(File(GlobalUtil.photoTempPath))
            ToastUtil.showShort("缓存清理成功")
        }
        return true
    }

    /**
     * Field for mLastSrvView, looked up once by fixLeak and reused by its later calls on this
     * object.
     */
    private var field: Field? = null
    /**
     * Starts true so the first fixLeak call tries the lookup; once false, every later fixLeak call
     * returns early.
     */
    private var hasField = true

    @SuppressLint("WrongConstant")
    fun fixInputMethodManagerLeak(context: Context?) {
        if (context == null) {
            return
        }//华为手机才用这种方式释放内存
        // Continues only when BuildVersionUtil reports a non-empty EMUI version; on other devices
        // the input method manager is not touched.
        if ("" == BuildVersionUtil.emuiVersion) {
            return
        }
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE)
        if (imm !is InputMethodManager) {
            return
        }
        try {
            // Reads the manager's private mLastSrvView by reflection; a missing field or failed
            // access throws and ends in the log call of the catch.
            val mLastSrvView = imm.javaClass.getDeclaredField("mLastSrvView")
            if (!mLastSrvView.isAccessible) {
                mLastSrvView.isAccessible = true
            }
            val obj = mLastSrvView.get(imm)
            if (null == obj) {
                return
            } else if (obj is View) {
                // A view created under a DecorContext does not carry the activity as its context,
                // so the owning window's context is reached through mPhoneWindow and getContext()
                // and compared instead.
                if (obj.context.javaClass.name.contains("com.android.internal.policy.DecorContext")) {
                    val phoneWindowField = obj.context.javaClass.getDeclaredField("mPhoneWindow")
                    if (!phoneWindowField.isAccessible) {
                        phoneWindowField.isAccessible = true
                    }
                    val phoneWindow = phoneWindowField.get(obj.context)
                    val windowContext =
                        phoneWindow.javaClass.getMethod("getContext").invoke(phoneWindow)
                    // The reference is cleared only when the served view belongs to the context
                    // passed in, so a view served for another window stays.
                    if (windowContext == context) {
                        mLastSrvView.set(imm, null)
                    }
                } else {
                    if (obj.context == context) {
                        mLastSrvView.set(imm, null)
                    }
                }
            }
        } catch (t: Exception) {
            LogUtils.e(t.toString())
        }
    }

    /**
     * Checks EMUI through StatusBarUtil rather than BuildVersionUtil, and unlike
     * fixInputMethodManagerLeak it sets mLastSrvView to null without comparing the view's context.
     */
    fun fixLeak(context: Context){
        //华为手机才用这种方式释放内存
        if (TextUtils.isEmpty(StatusBarUtil.getEmuiVersion())) {
            return
        }
        if (!hasField) return
        val imm =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        for (fieldName in arrayOf("mLastSrvView")) {
            try {
                // getDeclaredField runs only while field is null, so after one successful lookup
                // each call reuses the cached Field; any Throwable from lookup or set is caught
                // and logged.
                if (field == null) field = imm.javaClass.getDeclaredField(fieldName)
                field ?: run { hasField = false }
                field?.let {
                    it.isAccessible = true
                    field!!.set(imm, null)
                }
            } catch (t: Throwable) {
                LogUtils.e("华为系统内存泄漏检测中断")
            }
        }
    }

    /**
     * 删除方法 这里只会删除某个文件夹下的文件，如果传入的directory是个文件，将不做处理
     * @param directory
     */
    private fun deleteFilesByDirectory(directory: File?) {
        // Only direct children are deleted; a subdirectory that still has entries stays, since
        // File.delete removes a directory only when it is empty. A null, missing or non-directory
        // argument is ignored.
        if (directory != null && directory.exists() && directory.isDirectory) {
            for (item in directory.listFiles()) {
                item.delete()
            }
        }
    }

    // 目录只清空其中的文件并返回false，文件则直接删除
    private fun deleteDir(dir: File?): Boolean {
        // Each child is passed back in, so plain files at any depth reach the delete below while
        // directories are emptied and kept.
        if (dir != null && dir.isDirectory) {
            val children = dir.list()
            for (i in children.indices) {
                deleteDir(File(dir, children[i]))
            }
            return false
        }
        // A null dir gives false here.
        return dir?.delete() == true
    }

    /**
     * * 获取缓存大小
     * @param file
     * @return
     */
    fun getCacheSize(file: File): String {
        // Byte total from getFolderSize, turned into text with a unit by getFormatSize.
        return getFormatSize(getFolderSize(file))
    }

    // 获取文件夹大小
    fun getFolderSize(file: File): Long {
        var size: Long = 0
        try {
            // Sums file lengths, recursing into subdirectories; if listing or reading throws, the
            // trace is printed and the total gathered so far is returned.
            val fileList = file.listFiles()
            for (item in fileList) {
                size += if (item.isDirectory) {
                    getFolderSize(item)
                } else {
                    item.length()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return size
    }

    /**
     * 格式化单位
     * @param size
     * @return
     */
    fun getFormatSize(size: Long): String = getFormatSize(size.toDouble())

    /**
     * Divides by 1024 step by step and stops at the first unit whose value is below 1, rounding
     * half-up to two decimals. Example: 1572864 bytes gives 1536 KB, then 1.5 MB, so the result is
     * "1.50MB".
     */
    fun getFormatSize(size: Double): String {
        val kiloByte = size / 1024
        // Below 1024 bytes the raw double text is returned with no unit, for example 500 bytes
        // gives "500.0".
        if (kiloByte < 1) {
            return size.toString() + ""
        }

        val megaByte = kiloByte / 1024
        if (megaByte < 1) {
            // Going through Double.toString rounds the printed decimal value, such as 1.5, rather
            // than the exact binary expansion of the double.
            val result1 = BigDecimal(java.lang.Double.toString(kiloByte))
            return result1.setScale(2, BigDecimal.ROUND_HALF_UP)
                .toPlainString() + "KB"
        }

        val gigaByte = megaByte / 1024
        if (gigaByte < 1) {
            val result2 = BigDecimal(java.lang.Double.toString(megaByte))
            return result2.setScale(2, BigDecimal.ROUND_HALF_UP)
                .toPlainString() + "MB"
        }

        // From 1024 GB upward the value is shown in TB, the largest unit.
        val teraBytes = gigaByte / 1024
        return if (teraBytes < 1) {
            val result3 = BigDecimal(java.lang.Double.toString(gigaByte))
            result3.setScale(2, BigDecimal.ROUND_HALF_UP)
                .toPlainString() + "GB"
        } else {
            val result4 = BigDecimal(teraBytes)
            result4.setScale(2, BigDecimal.ROUND_HALF_UP)
                .toPlainString() + "TB"
        }

    }


}
