// Stand-in for the sign-in/share service ShareSDK (cn.sharesdk) and MobSDK (com.mob), which are not
// served by any registry: only the members this app calls.
package cn.sharesdk.framework;

import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import java.util.HashMap;
import java.util.Map;

/** Hands out the sign-in platforms by name. */
public final class ShareSDK {
    private static final Map<String, Platform> PLATFORMS = new HashMap<>();
    private static final Map<String, String[]> TEST_ACCOUNTS = new HashMap<>();

    private ShareSDK() {
    }

    /** The platform called name (Wechat.NAME, QQ.NAME), or null for an unknown name. */
    public static synchronized Platform getPlatform(String name) {
        Platform platform = PLATFORMS.get(name);
        if (platform == null) {
            if (Wechat.NAME.equals(name)) {
                platform = new Wechat();
            } else if (QQ.NAME.equals(name)) {
                platform = new QQ();
            } else {
                return null;
            }
            PLATFORMS.put(name, platform);
        }
        return platform;
    }

    /**
     * For tests only: makes showUser on platformName answer onComplete with this account; a null
     * userId clears it, so showUser answers onError again.
     */
    public static synchronized void setTestAccount(String platformName, String userId, String userName, String userIcon) {
        if (userId == null) {
            TEST_ACCOUNTS.remove(platformName);
        } else {
            TEST_ACCOUNTS.put(platformName, new String[] {userId, userName, userIcon});
        }
    }

    static synchronized String[] testAccount(String platformName) {
        return TEST_ACCOUNTS.get(platformName);
    }
}
