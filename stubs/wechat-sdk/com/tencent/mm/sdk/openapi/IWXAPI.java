// Stand-in for the WeChat payment SDK com.tencent.mm.sdk, which is not served by any registry:
// only the members this app calls.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/** The app's link to WeChat; made by WXAPIFactory. */
public interface IWXAPI {
    boolean registerApp(String appId);

    /** Sends req to WeChat; the answer arrives at the app's wxapi.WXPayEntryActivity. */
    boolean sendReq(BaseReq req);

    /** Passes the answer carried by intent to handler; false when intent carries none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
