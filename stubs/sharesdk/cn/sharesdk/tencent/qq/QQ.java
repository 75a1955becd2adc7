// Stand-in for the sign-in/share service ShareSDK (cn.sharesdk) and MobSDK (com.mob), which are not
// served by any registry: only the members this app calls.
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

/** The QQ sign-in platform. */
public class QQ extends Platform {
    public static final String NAME = "QQ";

    public QQ() {
        super(NAME);
    }
}
