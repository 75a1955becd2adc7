/*
 * Holds app-wide constants and small helpers. Server endpoints are compile-time strings built as
 * base address + "app/" or "v2/" + route. Storage directories are derived once from APP_PATH when
 * the object is first initialised. The helpers cover a device id, the download database config,
 * fetching a bitmap over HTTP, click debouncing and input checks. Two pieces of state are shared
 * by all callers: lastClickTime, read and written under @Synchronized, and the persisted uuid in
 * the "sysCacheMap" preferences.
 */
package com.priritro.mobile.language.utils

import android.Manifest
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.text.TextUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PathUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.PhoneUtils
import com.blankj.utilcode.util.SPUtils
import org.xutils.DbManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.regex.Pattern
import javax.net.ssl.HttpsURLConnection

/**
 * 全局变量集合
 */

object GlobalUtil {
    // sp 保存的文件名称
    const val SP_CACHE_NAME: String = "dataCache"

    /**
     * Base address that every endpoint constant starts with. Because all parts are const, the full
     * URLs are fixed at compile time.
     */
    private const val URL: String = "https://203.0.113.1:8080/"
    private const val APP: String = "app/"
    /**
     * Route segment for most endpoints. For example, LOGIN becomes URL + "v2/" + "app/user/login".
     */
    private const val VERSION_2: String = "v2/"


    // 快速登录请求码
    const val TYPE_QUICK_LOGIN: Int = 2018

    const val TYPE_ONE: Int = 1
    const val TYPE_TWO: Int = 2
    const val TYPE_THREE: Int = 3
    const val TYPE_FOUR: Int = 4
    const val REQUEST_CODE_ERROR = -1
    // 发送短信
    const val SMS_URL: String = URL + APP + "dic/smsUrl"
    // 获取baseurl
    const val IDEN_TIFIT_SEE_RIMISKOOD=URL+APP+"auth/identifitseerimiskood"
    // 用户协议
    const val USER_AGREEMENT: String = "http://www.site.example/UploadSoft/user%20agreement.html"
    // 隐私协议
    const val PRIVACY_PROTOCOL: String = "http://www.site.example/UploadSoft/privacyProtocol.html"
    // 获取可选语言List
    const val GET_LANGUAGES: String = URL + VERSION_2 + "app/word/getLanguages"
    // 检查语言更新
    const val CHECK_LANGUAGE_UPDATE: String = URL + VERSION_2 + "app/word/checkLanguageUpdate"
    // 获取学生课程数据
    const val COURSE_INDEX: String = URL + VERSION_2 + "app/index"

    /**
     * Follows the same v2 scheme as the endpoints around it.
     */
    const val AUDIO_INDEX: String = URL + VERSION_2 + "app/audioIndex"
    const val TO_REGISTER: String = URL + VERSION_2 + "app/user/toRegister"
    // 获取验证码
    const val REGISTER_SMS_SEND: String = URL + VERSION_2 + "app/user/registerSmsSend"
    // 注册第二步
    const val REGISTER: String = URL + VERSION_2 + "app/user/register"
    // 登录
    const val LOGIN: String = URL + VERSION_2 + "app/user/login"
    // 登出
    const val LOGOUT: String = URL + VERSION_2 + "app/user/logout"
    // 快速登录
    const val QUICK_LOGIN: String = URL + VERSION_2 + "app/user/quickLogin"
    // 第三方绑定手机号
    const val QUICK_BIND: String = URL + VERSION_2 + "app/user/quickBind"
    // 登录验证码获取
    const val LOGIN_SMS_SEND: String = URL + VERSION_2 + "app/user/loginSmsSend"
    // 登录验证码校验
    const val SMS_LOGIN_VALID: String = URL + VERSION_2 + "app/user/smsLoginValid"
    // 校验手机号是否存在
    const val VALID_PHONE:String=URL+VERSION_2+"app/user/validPhone"
    // token自动登录
    const val CHECK_TOKEN: String = URL + VERSION_2 + "app/user/checkToken"
    // 挑战结果提交
    const val CHALLENGE_SUBMIT: String = URL + VERSION_2 + "app/word/challengeSubmit"
    // 错词列表获取
    const val SELECT_ERROR_WORD_LIST: String = URL + VERSION_2 + "app/word/selectErrorWordList"
    // 删除过往错词
    const val DEL_MY_ERROR_WORD: String = URL + VERSION_2 + "app/word/delMyErrorWord"
    // 短信绑定手机号第一步
    const val BIND_PHONE_SME_SEND: String = URL + VERSION_2 + "app/user/bindPhoneSmeSend"
    // 短信绑定手机号第二步
    const val BIND_PHONE: String = URL + VERSION_2 + "app/user/bindPhone"
    // 忘记密码第一步获取验证码
    const val FIND_PWD_SMS_SEND: String = URL + VERSION_2 + "app/user/findPwdSmsSend"
    // 忘记密码第二步 验证验证码
    const val FIND_PWD: String = URL + VERSION_2 + "app/user/findPwd"
    // 忘记密码第三步设置密码
    const val SET_PWD: String = URL + VERSION_2 + "app/user/setPwd"
    // 查询课程详情
    const val SELECT_COURSE_BY_ID: String = URL + VERSION_2 + "app/course/selectCourseById"
    // 课程收藏
    const val COURSE_COLLECT: String = URL + VERSION_2 + "app/course/courseCollect"
    // 课程收藏列表
    const val SELECT_COURSE_COLLECT_LIST: String = URL + VERSION_2 + "app/course/selectCourseCollectList"
    // 批量删除，删除用户收藏的课程
    const val BATCH_DEL_COLLECT: String = URL + VERSION_2 + "app/course/batchDelCollect"
    // 获取指定课程的视频列表
    const val SELECT_VIDEOS_BY_COURSE_ID: String = URL + VERSION_2 + "app/course/selectVideosByCourseId"
    // 根据语种ID获取课程集合
    const val SELECT_COURSES_BY_LANGUAGEID: String = URL + VERSION_2 + "app/course/selectCoursesByLanguageId"
    // 搜索课程
    const val SEARCH_COURSE: String = URL + VERSION_2 + "app/course/searchCourse"
    // APP检测升级
    const val CHECK_UPGRADE: String = URL + VERSION_2 + "app/upgrade/checkUpgrade"
    // 创建订单
    const val ORDER_GENERATE: String = URL + VERSION_2 + "app/order/orderGenerate"
    // 订单列表
    const val ORDER_LIST: String = URL + VERSION_2 + "app/order/orderList"
    // 准备支付
    const val READY_PAY: String = URL + VERSION_2 + "app/order/readyPay"
    // 订单取消
    const val ORDER_CANCEL: String = URL + VERSION_2 + "app/order/orderCancel"
    // 留言板插入留言
    const val INSERT_NEW_REPLY= URL +VERSION_2+ "app/reply/insertNewReply"
    // 留言板中插入回复的消息
    const val ADD_MESSAGE_REPLY=URL+VERSION_2+"app/reply/addMessageReply"
    // 留言板列表获取
    const val SELECT_MESSAGE_LIST= URL + VERSION_2+"app/user/selectMessageList"
    // 查询回复的详情信息
    const val SELECT_USER_MESSAGES=URL+VERSION_2+"app/reply/selectUserMessages"
    // 留言板查询留言
    const val REPLY_LIST= URL +VERSION_2 + "app/reply/replyList"

    // 应用数据目录，外部目录为空时使用内部文件目录
    var APP_PATH: String = PathUtils.getExternalAppDataPath().let { string ->
        if (string.isEmpty()) PathUtils.getInternalAppFilesPath() else string
    }
    // 图片裁剪临时目录
    val photoTempPath = APP_PATH + "/cache/photoTempPath/"
    // 缓存目录
    val cachePath = APP_PATH + "/cache/data/"
    // 捕捉崩溃日志目录
    val crashPath = APP_PATH + "/crash/"
    // apk目录
    val APK_DOWNLOAD_PATH = APP_PATH + "/apk/"
    // 旧版本SD卡存储路径
    val DOWNLOAD_PATH = Environment.getExternalStorageDirectory().absolutePath + "/Language/download/"
    /**
     * Derived from DOWNLOAD_PATH when the object initialises, so it sits under external storage
     * rather than APP_PATH. Reassigning APP_PATH later does not change any of these derived paths.
     */
    val MY_DOWNLOAD_PATH = DOWNLOAD_PATH + "file/"
    // 下载任务数据库路径（旧）
    val DOWNLOAD_DB_SAVE_PATH_OLD = DOWNLOAD_PATH + "db/"
    // 下载任务数据库路径（新）
    val DOWNLOAD_DB_SAVE_PATH = APP_PATH + "/download/db/"

    /**
     * The lint check is suppressed because the READ_PHONE_STATE permission is checked at runtime
     * on the next line.
     */
    @SuppressLint("MissingPermission")
    fun getDeviceId(): String {
        // The IMEI is read only when the permission is granted; otherwise the empty string forces
        // the UUID fallback.
        val deviceId = if (PermissionUtils.isGranted(Manifest.permission.READ_PHONE_STATE)) PhoneUtils.getIMEI() else ""
        // An empty or null IMEI falls back to the persisted UUID, so the id stays stable across
        // calls on the same install.
        return if (TextUtils.isEmpty(deviceId)) getUUID() else deviceId
    }

    // 获取当前时间(毫秒数)
    val currentTime: Long
        /**
         * The JvmName keeps the property getter from clashing on the JVM with the explicit
         * getCurrentTime() function below.
         */
        @JvmName("currentTimeValue") get() = System.currentTimeMillis()

    fun getCurrentTime(): Long = currentTime

    val downLoadDaoConfig: DbManager.DaoConfig
        /**
         * Same JvmName reason as currentTime. Each access builds a new config and may create the
         * directory.
         */
        @JvmName("downLoadDaoConfigValue") get() = getDownLoadDaoConfig()

    fun getDownLoadDaoConfig(): DbManager.DaoConfig {
        // Creates the directory before handing it to xUtils, so the download.db file has somewhere
        // to be created.
        val file = File(DOWNLOAD_DB_SAVE_PATH)
        if (!file.exists()) {
            file.mkdirs()
        }
        return DbManager.DaoConfig()
                .setDbDir(file) //存放数据库的目录
                .setDbName("download.db") //数据库名称
                .setDbVersion(1) //数据库版本号
                .setDbOpenListener { db: DbManager? ->
                    //开启WAL(Write-Ahead Logging)模式
                    fun onDbOpened(manager: DbManager) {
                        manager.database.enableWriteAheadLogging()
                    }
                }
    }

    /**
     * Blocking network fetch, so Android requires calling it off the main thread. It uses a 6000
     * ms connect timeout with caching off. It returns null on any exception or when the response
     * cannot be decoded.
     */
    fun getHttpBitmap(url: String): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val httpUrl = URL(url)
            val con = httpUrl.openConnection() as HttpURLConnection
            con.connectTimeout = 6000
            con.doInput = true
            con.useCaches = false

            // Only HTTPS connections get the socket factory from CustomerSocketFactory; plain HTTP
            // connections are used as opened.
            if (con is HttpsURLConnection) con.sslSocketFactory = CustomerSocketFactory.getDefaultSLLContext().getSocketFactory()

            val `is` = con.inputStream
            // decodeStream returns null for data that is not an image, so null covers bad
            // responses as well as failed connections.
            bitmap = BitmapFactory.decodeStream(`is`)
            `is`.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return bitmap
    }

    // 快速双击
    private var lastClickTime: Long = 0
    // 判断是否是快速点击
    @Synchronized
    fun isFastClick(): Boolean {
        // Debounces clicks across the whole app, since the object is a single instance.
        val time = System.currentTimeMillis()
        // With a 2000 ms window and accepted taps at 10000 and then 11500, the second returns
        // true. A tap at 12100 returns false, because rejected taps do not move lastClickTime.
        if (time - lastClickTime < 2000) {
            return true
        }
        // Only an accepted click updates the timestamp. The initial 0 means the first call returns
        // false.
        lastClickTime = time
        return false
    }


    /**
     * Reads "uuid" from the "sysCacheMap" preferences. If it is empty, it generates a random UUID
     * once and stores it, so later calls return the same value. The value is logged at error level
     * on every call.
     */
    fun getUUID(): String {
        //uuid的保存
        var uuid = SPUtils.getInstance("sysCacheMap").getString("uuid")
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString()//获取随机的UUID
            SPUtils.getInstance("sysCacheMap").put("uuid", uuid)
        }
        LogUtils.e("getUUID : $uuid")
        return uuid
    }

    /**
     * 密码检验
     */
    fun isPass(pass: String): Boolean {
        // \w allows letters, digits and underscore, 6 to 16 of them. "abc_12" passes, "abc12" is
        // too short, and "abc 123" fails on the space.
        val regex = "^\\w{6,16}$" //6-16位字符正则验证
        val p = Pattern.compile(regex)
        val m = p.matcher(pass)
        return m.matches()
    }

    /**
     * 检验手机号码
     */
    fun isPhone(phone: String): Boolean {
        // Requires exactly 11 digits: a 1, then 3 to 9, then nine more digits. "13812345678"
        // matches; "12812345678" fails on the second digit.
        val regex = "^[1][3456789][0-9]{9}$"
        val p = Pattern.compile(regex)
        val m = p.matcher(phone)
        return m.matches()
    }


}
