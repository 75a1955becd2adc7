/*
 * Buys one course with WeChat Pay through a chain of server calls whose replies reach the handler
 * by message code: 1 creates the order, 2 fetches the pay parameters and passes them to
 * WxPayManager, and WeChat's result comes back in onResp. A failure after the order exists goes
 * through closeOrCancel, which asks the server to cancel the order (code 3) before closing; code 0
 * shows a network error. On success a BuyCourseSuccessEvent is posted and the success screen
 * opens. orderId and cancelling carry state between these steps.
 */
package com.priritro.mobile.language.wxapi

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import com.priritro.mobile.language.R
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.base.BaseWhiteStatusBarActivity
import com.priritro.mobile.language.base.event.BuyCourseSuccessEvent
import com.priritro.mobile.language.pay.PaySuccessActivity
import com.priritro.mobile.language.pay.weixin.WxPayManager
import com.priritro.mobile.language.registerOrLogin.activity.LoginActivity
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.SettingUtil
import com.priritro.mobile.language.utils.ToastUtil
import com.priritro.mobile.language.view.LoginPopupWindow
import com.tencent.mm.sdk.constants.ConstantsAPI
import com.tencent.mm.sdk.modelbase.BaseReq
import com.tencent.mm.sdk.modelbase.BaseResp
import com.tencent.mm.sdk.openapi.IWXAPI
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler
import com.tencent.mm.sdk.openapi.WXAPIFactory
import kotlinx.android.synthetic.main.activity_wx_pay_entry.*
import org.greenrobot.eventbus.EventBus
import org.xutils.http.RequestParams

/**
 * 课程购买（微信支付）画面
 * Creates the order, asks the server for the pay parameters and hands them to WeChat. WeChat
 * delivers the pay result back to this activity (singleTop), through onNewIntent.
 */
class WXPayEntryActivity : BaseWhiteStatusBarActivity(), IWXAPIEventHandler {

    private var api: IWXAPI? = null
    /**
     * Read from the launch extra; sent with order creation and with the success event.
     */
    private var courseId: String? = null
    /**
     * Set from the order reply; a non-empty value makes closeOrCancel ask the server to cancel the
     * order.
     */
    private var orderId: String? = null
    private var cancelling = false

    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                0 -> {
                    ToastUtil.showShort(R.string.network_error)
                    closeOrCancel()
                }
                1 -> { // 生成订单
                    val pathStore = PathStore(msg.obj.toString())
                    // "0000" is the success code in each reply handled here; CODE_THREE opens the
                    // login popup and leaves the activity open.
                    if ("0000" == pathStore.returnCode) {
                        orderId = pathStore.getPojoValue("orderId")?.toString()
                        readyPay()
                    } else if (PathStore.CODE_THREE == pathStore.returnCode) {
                        LoginPopupWindow(false, true).show(supportFragmentManager, "loginDialog")
                    } else {
                        // No order exists yet, so there is nothing to cancel and the activity just
                        // closes.
                        ToastUtil.showShort(pathStore.returnNote ?: "订单生成失败")
                        finish()
                    }
                }
                2 -> { // 获取支付参数
                    val pathStore = PathStore(msg.obj.toString())
                    if ("0000" == pathStore.returnCode) {
                        tv_pay_state.text = "正在支付…"
                        WxPayManager(this@WXPayEntryActivity).pay(pathStore)
                    } else {
                        ToastUtil.showShort(pathStore.returnNote ?: "支付失败")
                        // With orderId set by step 1, closeOrCancel first asks the server to
                        // cancel that order.
                        closeOrCancel()
                    }
                }
                3 -> { // 取消订单
                    // Closes whatever the cancel reply says.
                    finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wx_pay_entry)
        titleTt.text = "课程购买"
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID")
        // Started by WeChat with a pay result
        if (api!!.handleIntent(intent, this)) {
            // A launch that carries a result skips the order flow; onResp handles the result.
            return
        }
        courseId = intent.getStringExtra("courseId")
        // Without a token no order can be made, so the login screen opens and this activity
        // closes.
        if (TextUtils.isEmpty(SettingUtil.getUserInfo()?.token)) {
            LoginActivity.launch(this, true)
            finish()
            return
        }
        generateOrder()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the newest intent.
        setIntent(intent)
        api?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        // Only pay responses are handled; any other response type is ignored.
        if (resp == null || resp.type != ConstantsAPI.COMMAND_PAY_BY_WX) return
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // 支付成功
            EventBus.getDefault().post(BuyCourseSuccessEvent(0, courseId))
            startActivity(Intent(this, PaySuccessActivity::class.java))
            finish()
        } else {
            // A user cancel and other errors differ only in the toast; both go through
            // closeOrCancel to cancel the unpaid order.
            ToastUtil.showShort(if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) "支付已取消" else "支付失败")
            closeOrCancel()
        }
    }

    private fun generateOrder() {
        tv_pay_state.text = "正在生成订单…"
        send(GlobalUtil.ORDER_GENERATE, 1, "courseId", courseId)
    }

    private fun readyPay() {
        send(GlobalUtil.READY_PAY, 2, "orderId", orderId)
    }

    /** Posts the user's token, the id and the time as "json"; the reply comes to the handler as [what]. */
    private fun send(url: String, what: Int, idKey: String, id: String?): Boolean {
        // Any exception while building or sending becomes a false return, so closeOrCancel can
        // still close when the cancel request can't be sent.
        try {
            val pathStore = PathStore()
            pathStore.putPojoValue("token", SettingUtil.getUserInfo()?.token)
            pathStore.putPojoValue(idKey, id)
            pathStore.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
            val params = RequestParams()
            params.addBodyParameter("json", pathStore.toJson())
            HttpUtil.sendPost(params, url, handler, what)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Cancels the unpaid order and closes when its reply comes; closes at once when no order
     * exists or cancelling already failed.
     */
    private fun closeOrCancel() {
        if (TextUtils.isEmpty(orderId) || cancelling) {
            finish()
            return
        }
        // Set before sending, e.g. if the cancel reply comes back as code 0, closeOrCancel runs
        // again, sees the flag and finishes instead of sending another cancel.
        cancelling = true
        tv_pay_state.text = "正在取消订单…"
        if (!send(GlobalUtil.ORDER_CANCEL, 3, "orderId", orderId)) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending replies so none reaches handleMessage, which updates views and calls
        // finish, after destroy.
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        /**
         * 购买课程
         * @param courseId 课程id，为空则不跳转
         */
        fun start(context: Context?, courseId: String?) {
            if (context == null || TextUtils.isEmpty(courseId)) return
            val intent = Intent(context, WXPayEntryActivity::class.java)
            intent.putExtra("courseId", courseId)
            context.startActivity(intent)
        }
    }
}
