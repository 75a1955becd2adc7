/*
 * Turns a server-supplied parameter map into a WeChat pay request and sends it to WeChat. The
 * constructor creates the API handle and registers the app id once, so every later pay call reuses
 * that handle. A caller constructs the manager first, then calls pay with a PathStore whose map
 * holds the prepay fields.
 */
package com.priritro.mobile.language.pay.weixin;

import android.content.Context;

import com.priritro.mobile.language.api.PathStore;
import com.priritro.mobile.language.utils.ToastUtil;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Map;

public class WxPayManager {

    private Context context;
    private IWXAPI api;

    public WxPayManager(Context context) {
        this.context = context;
        api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");
        api.registerApp("YOUR_WX_APP_ID");
    }

    //微信支付
    public void pay(PathStore pathStore){
        PayReq req = new PayReq();
        Map<String,String> map = pathStore.getPojoMap();
        // A null map aborts with a short toast, and no request reaches WeChat.
        if(null == map) {
            ToastUtil.Companion.showShort("处理异常，请稍候重试!");
            return;
        }

        // A missing key becomes an empty string rather than null, so the request is still sent.
        // The keys are the lowercase names that the map is expected to carry.
        req.appId			= map.get("appid") == null ? "" : map.get("appid");
        req.partnerId		= map.get("partnerid") == null ? "" : map.get("partnerid");
        req.prepayId		= map.get("prepayid") == null ? "" : map.get("prepayid");
        req.nonceStr		= map.get("noncestr") == null ? "" : map.get("noncestr");
        req.timeStamp		= map.get("timestamp") == null ? "" : map.get("timestamp");
        req.sign		    = map.get("sign") == null ? "" : map.get("sign");
        // The package value is a constant and is never read from the map.
        req.packageValue	= "Sign=WXPay";
        req.extData			= "app data";
        api.sendReq(req);
    }
}
