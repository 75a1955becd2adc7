// Stand-in for the WeChat payment SDK com.tencent.mm.sdk, which is not served by any registry:
// only the members this app calls.
package com.tencent.mm.sdk.constants;

/** Request and response types. */
public final class ConstantsAPI {
    public static final int COMMAND_PAY_BY_WX = 5;

    private ConstantsAPI() {
    }
}
