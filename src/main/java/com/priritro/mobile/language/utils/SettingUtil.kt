/*
 * Keeps the logged-in user's profile in the "userInfo" SharedPreferences file and records video
 * playback history in an xUtils SQLite database. Writers fill that file key by key, through
 * SPUtils or a raw editor on the same file name. getUserInfo rebuilds a UserInfo by turning the
 * whole stored map into JSON and letting Gson map the keys onto its fields. saveMediaPlayInfo
 * stamps the record on the calling thread, then does all database and file work on the download
 * pool.
 */
package com.priritro.mobile.language.utils

import android.content.Context
import android.text.TextUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.SPUtils
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.priritro.mobile.language.base.MyApplication
import com.priritro.mobile.language.base.model.MediaPlayerInfo
import com.priritro.mobile.language.personal.model.UserInfo
import java.io.File
import java.lang.reflect.Type
import org.xutils.DbManager
import org.xutils.db.sqlite.WhereBuilder
import org.xutils.x

object SettingUtil {

    /**
     * 清除保存的用户信息
     */
    fun clearUserInfo() {
        // Removes every key, including token and userId, so getToken and getUserId return ""
        // afterwards and getUserInfo returns null.
        SPUtils.getInstance("userInfo").clear()
    }

    /**
     * 构造泛型
     *
     * @return 泛型 T 的 Type
     */
    inline fun <reified T> genericType(): Type {
        // The anonymous subclass records T's full generic type for Gson; reified lets T stay
        // concrete at each call site.
        return object : TypeToken<T>() {
        }.getType()
    }

    fun getToken(): String {
        // Returns "" when no login has been saved or after clearUserInfo.
        return SPUtils.getInstance("userInfo").getString("token", "")
    }

    fun getUserId(): String {
        return SPUtils.getInstance("userInfo").getString("userId", "")
    }

    /**
     * 获取保存的用户数据
     *
     * @return
     */
    fun getUserInfo(): UserInfo? {
        val map = SPUtils.getInstance("userInfo").all
        // Null when nothing has been stored yet or the file was cleared.
        if (map == null || map.isEmpty()) {
            return null
        }
        try {
            // Turns the key/value map into one JSON object so Gson can fill UserInfo fields by
            // key; any parse error becomes null rather than an exception.
            val json = Gson().toJson(map)
            return Gson().fromJson<UserInfo>(json, genericType<UserInfo>())
        } catch (e: Exception) {
            return null
        }

    }

    /**
     * 存储播放视频记录
     * @param playerInfo
     */
    fun saveMediaPlayInfo(playerInfo: MediaPlayerInfo?) {
        if (playerInfo == null) {
            return
        }
        // Set before queuing, so the time is when the call was made, not when the job runs.
        playerInfo.updateTime = GlobalUtil.getCurrentTime()
        ThreadManager.getDownloadPool().execute {
            val daoConfig = DbManager.DaoConfig().setDbName("play_history.db").setDbVersion(1)
            val coverPath = playerInfo.coverPath ?: ""
            val parentId = playerInfo.parentId ?: ""
            // Deleting rows with the same parentId first makes each save replace the earlier
            // history entry for that parent rather than add to it.
            x.getDb(daoConfig).delete(MediaPlayerInfo::class.java, WhereBuilder.b("parentId", "=", parentId))
            // No cover URL: the record is saved without a local cover path.
            if (TextUtils.isEmpty(coverPath)) {
                x.getDb(daoConfig).saveOrUpdate(playerInfo)
            } else {
                if (!TextUtils.isEmpty(parentId)) {
                    // Covers are cached as "coverPicture" inside a folder named after parentId, so
                    // an existing file is reused without downloading again.
                    val folder = GlobalUtil.MY_DOWNLOAD_PATH + parentId
                    FileUtils.createOrExistsDir(folder)
                    val destFile = File(folder, "coverPicture")
                    if (destFile.exists()) {
                        playerInfo.localCoverPath = destFile.absolutePath
                        x.getDb(daoConfig).saveOrUpdate(playerInfo)
                    } else {
                        try {
                            // get() blocks until Glide has the image on disk; this is acceptable
                            // only because the job already runs on the pool thread.
                            val file: File? = Glide.with(MyApplication.getInstance()).load(coverPath).downloadOnly(-1, -1).get()
                            if (file != null && file.exists() && FileUtils.copy(file, destFile, object : FileUtils.OnReplaceListener {
                                        override fun onReplace(srcFile: File, destFile: File): Boolean {
                                            // Returning false means an existing destination is not
                                            // overwritten; here the file is known not to exist
                                            // yet.
                                            return false
                                        }
                                    })) {
                                playerInfo.localCoverPath = destFile.absolutePath
                                x.getDb(daoConfig).saveOrUpdate(playerInfo)
                            }
                        } catch (e: Exception) {
                            // A failed download still saves the history entry, just without
                            // localCoverPath.
                            x.getDb(daoConfig).saveOrUpdate(playerInfo)
                        }
                    }
                }

            }
        }
    }

    /**
     * 保存
     *
     * @param pwdIden
     */
    fun savePwdIden(pwdIden: String?) {
        // A null or empty value leaves the stored pwdIden unchanged.
        if (TextUtils.isEmpty(pwdIden)) {
            return
        }
        val sp = SPUtils.getInstance("userInfo")
        sp.put("pwdIden", pwdIden!!)
    }

    fun saveUserInfo(face: String,
                     phone: String,
                     weixin: String,
                     token: String,
                     nickName: String,
                     userId: String,
                     pwdIden: String,
                     type: String,
                     qq: String): Boolean {
        // Same file name as the SPUtils calls, so getUserInfo reads these keys; commit writes
        // synchronously and returns whether the write succeeded.
        val preferences = MyApplication.getInstance().getSharedPreferences("userInfo", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString("face", face)
        editor.putString("phone", phone)
        editor.putString("weixin", weixin)
        editor.putString("token", token)
        editor.putString("nickName", nickName)
        editor.putString("userId", userId)
        editor.putString("pwdIden", pwdIden)
        editor.putString("type", type)
        editor.putString("qq", qq)
        return editor.commit()
    }

    fun saveUserPhone(phone: String?){
        // Only null is ignored; an empty string is stored.
        if (phone == null){
            return
        }
        SPUtils.getInstance("userInfo").put("phone",phone)
    }

    /**
     * 保存登录数据
     *
     * @param map
     * @return
     */
    fun saveUserInfo(map: Map<*, *>?): Boolean {
        if (map == null) {
            return false
        }
        val preferences = MyApplication.getInstance().getSharedPreferences("userInfo", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        // Missing or null entries become "", so every key except token always exists; values go
        // through toString, e.g. an Int userId 12 is stored as "12".
        editor.putString("face", if (map["face"] == null) "" else map["face"]!!.toString())
        editor.putString("phone", if (map["phone"] == null) "" else map["phone"]!!.toString())
        editor.putString("weixin", if (map["weixin"] == null) "" else map["weixin"]!!.toString())
        // Token is written only when the key is present, so a profile map without it keeps the
        // saved login token, while an explicit null clears it to "".
        if (map.containsKey("token")) {
            editor.putString("token", if (map["token"] == null) "" else map["token"]!!.toString())
        }
        editor.putString("nickName", if (map["nickName"] == null) "" else map["nickName"]!!.toString())
        editor.putString("userId", if (map["userId"] == null) "" else map["userId"]!!.toString())
        editor.putString("pwdIden", if (map["pwdIden"] == null) "" else map["pwdIden"]!!.toString())
        editor.putString("type", if (map["type"] == null) "" else map["type"]!!.toString())
        editor.putString("qq", if (map["qq"] == null) "" else map["qq"]!!.toString())
        return editor.commit()
    }
}
