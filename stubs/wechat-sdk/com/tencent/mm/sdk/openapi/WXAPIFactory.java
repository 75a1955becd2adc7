// Stand-in for the WeChat payment SDK com.tencent.mm.sdk, which is not served by any registry:
// only the members this app calls.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Makes IWXAPI objects. No WeChat client is installed here, so every payment comes back unpaid
 * (errCode -2, cancelled) unless a test calls setTestPayResult.
 */
public final class WXAPIFactory {
    private static volatile int payResult = BaseResp.ErrCode.ERR_USER_CANCEL;
    private static volatile String registeredAppId;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    /**
     * checkSignature is ignored in this stub; the real SDK uses it to decide whether to check the
     * WeChat client's signature.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApiImpl(context);
    }

    /** For tests only: the errCode the following payments answer with (0 = paid). */
    public static void setTestPayResult(int errCode) {
        payResult = errCode;
    }

    /** For tests: the app id last given to registerApp, null before. */
    public static String getRegisteredAppId() {
        return registeredAppId;
    }

    static int payResult() {
        return payResult;
    }

    static void registered(String appId) {
        registeredAppId = appId;
    }
}
