/*
 * Provides login helpers: MD5 hex hashing and saving a returned user map, which broadcasts a
 * LoginEvent on success. It builds JSON bodies for third-party quick login and token login and
 * posts them through HttpUtil to GlobalUtil endpoints, passing the caller's Handler and a request
 * code. It also starts ShareSDK authorization for WeChat or QQ, whose result reaches the supplied
 * PlatformActionListener.
 */
package com.priritro.mobile.language.utils

import android.content.Context
import android.os.Handler
import android.text.TextUtils
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.tencent.qq.QQ
import cn.sharesdk.wechat.friends.Wechat
import com.blankj.utilcode.util.LogUtils
import com.priritro.mobile.language.R
import com.priritro.mobile.language.base.event.LoginEvent
import com.priritro.mobile.language.api.PathStore
import org.greenrobot.eventbus.EventBus
import org.xutils.http.RequestParams
import java.nio.charset.Charset
import java.security.MessageDigest

object LoginUtil {
    const val TENCENT_QQ = "qq"
    const val WECHAT = "weixin"
    const val LOGIN_TYPE = "LOGIN_TYPE"
    // 账号和密码登录
    const val LOGIN_TYPE_PS = 1
    // 验证码
    const val LOGIN_TYPE_SMS = 2
    // 微信登录
    const val LOGIN_TYPE_WX = 3
    // 腾讯qq登录
    const val LOGIN_TYPE_QQ = 4

    /**
     * Adds 256 to negative bytes to get 0..255, then emits two hex digits. Byte -1 becomes 255,
     * giving digits 15 and 15, "ff"; byte 10 gives "0a".
     */
    private fun byteToHexString(b: Byte): String {
        var n = b.toInt()
        if (n < 0) n += 256
        val d1 = n / 16
        val d2 = n % 16
        return hexDigits[d1] + hexDigits[d2]
    }

    /**
     * Declared after byteToHexString but initialised when the object loads, before any call can
     * use it.
     */
    private val hexDigits =
            arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f")


    /**
     * Hashes the UTF-8 bytes and returns 32 lowercase hex characters. If anything throws, it
     * returns the input unchanged.
     */
    fun MD5Encode(origin: String): String {
        var result = origin
        try {
            val md = MessageDigest.getInstance("MD5")
            val charset = Charset.forName("UTF-8")
            result = byteArrayToHexString(md.digest(origin.toByteArray(charset)))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return result
    }

    /**
     * Two characters per byte, so a 16-byte digest gives 32 characters and an empty array gives
     * "".
     */
    fun byteArrayToHexString(b: ByteArray): String {
        val resultSb = StringBuilder()
        for (i in b.indices)
            resultSb.append(byteToHexString(b[i]))
        return resultSb.toString()
    }

    /**
     * Returns false for a null context, or when SettingUtil.saveUserInfo fails (after a toast).
     * LoginEvent(1) is posted only after the save succeeds.
     */
    fun dealWithUserInfo(context: Context?, mutableMap: MutableMap<*, *>): Boolean {
        if (context == null) return false
        val keepInfo = SettingUtil.saveUserInfo(mutableMap)
        if (!keepInfo) {
            ToastUtil.showShort(R.string.login_error_info)
            return false
        }
        EventBus.getDefault().post(LoginEvent(1))
        return true
    }


    /**
     * The body is sent as a single "json" form field. Any exception is only logged, so the handler
     * then receives nothing for this request.
     */
    fun quickLogin(openId: String, nickName: String, face: String, thirdType: String, handler: Handler) {
        val params = RequestParams()
        val pathStore = PathStore()
        try {
            pathStore.putPojoValue("openId", openId)
            pathStore.putPojoValue("nickName", nickName)
            pathStore.putPojoValue("face", face)
            pathStore.putPojoValue("thirdType", thirdType)
            pathStore.putPojoValue("deviceNo", GlobalUtil.getDeviceId())
            pathStore.putPojoValue("currentTime", GlobalUtil.currentTime)
            params.addBodyParameter("json", pathStore.toJson())
            HttpUtil.sendPost(params, GlobalUtil.QUICK_LOGIN, handler, GlobalUtil.TYPE_QUICK_LOGIN)
        } catch (e: Exception) {
            LogUtils.e("quickLogin:$e")
        }

    }

    /**
     * Maps "weixin" and "qq" to ShareSDK platforms. Any other value shows a toast and returns
     * without calling the listener.
     */
    fun thirdPartyLogin(context: Context, platformNo: String, listener: PlatformActionListener) {
        var app: Platform? = null
        when (platformNo) {
            WECHAT -> {
                app = ShareSDK.getPlatform(Wechat.NAME)
            }
            TENCENT_QQ -> {
                app = ShareSDK.getPlatform(QQ.NAME)
                // SSOSetting(false) is applied to QQ only.
                app?.SSOSetting(false)
            }
            else -> {
                app = null
            }
        }
        if (app == null) {
            ToastUtil.showShort("没有相应的平台")
            return
        }
        //这里的作用是移除用户信息
        app.removeAccount(true)
        app.setPlatformActionListener(listener)
        // Requests the user's info; results and errors arrive through the listener set on the line
        // above.
        app.showUser(null)
    }

    fun tokenLogin(handler: Handler, checkTokenNo: Int) {
        val userInfo = SettingUtil.getUserInfo()
        // Returns silently when there is no stored user, no token or an empty token; nothing is
        // sent in those cases.
        val token = userInfo?.token ?: return
        if (TextUtils.isEmpty(token)) return
        try {
            val params = RequestParams()
            val pathStore = PathStore()
            pathStore.putPojoValue("token", token)
            pathStore.putPojoValue("deviceNo", GlobalUtil.getDeviceId())
            pathStore.putPojoValue("currentTime", System.currentTimeMillis())
            params.addBodyParameter("json", pathStore.toJson())
            // Uses the non-caching send and tags the response with the caller's checkTokenNo.
            HttpUtil.sendPostNotCache(params, GlobalUtil.CHECK_TOKEN, handler, checkTokenNo)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

}
