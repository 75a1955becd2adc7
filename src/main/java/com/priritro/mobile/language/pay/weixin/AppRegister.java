/*
 * A broadcast receiver that, on each broadcast it receives, creates a WeChat API handle and
 * registers this app with WeChat, so that WeChat can later call back into the app.
 */
package com.priritro.mobile.language.pay.weixin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        final IWXAPI msgApi = WXAPIFactory.createWXAPI(context, null);

        // 将该app注册到微信
        msgApi.registerApp("YOUR_WX_APP_ID");

    }
}
