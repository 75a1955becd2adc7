// Stand-in for the WeChat payment SDK com.tencent.mm.sdk, which is not served by any registry:
// only the members this app calls.
package com.tencent.mm.sdk.modelbase;

/** A request sent to WeChat. */
public abstract class BaseReq {
    public String transaction;

    /** One of the ConstantsAPI.COMMAND_ values. */
    public abstract int getType();
}
