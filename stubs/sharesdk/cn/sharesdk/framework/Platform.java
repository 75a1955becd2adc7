// Stand-in for the sign-in/share service ShareSDK (cn.sharesdk) and MobSDK (com.mob), which are not
// served by any registry: only the members this app calls.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * A sign-in platform (QQ, WeChat). No platform client is installed here, so showUser answers
 * onError, unless a test gave the platform an account through ShareSDK.setTestAccount.
 */
public abstract class Platform {
    public static final int ACTION_USER_INFOR = 8;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;
    private boolean ssoDisabled;

    protected Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    /** true: sign in through a web page rather than the platform's app. */
    public void SSOSetting(boolean disable) {
        // In this stub the setting only changes the onError text; no web sign-in is ever offered.
        ssoDisabled = disable;
    }

    /** Forgets the signed-in account. */
    public void removeAccount(boolean removeCookie) {
        db.set(null, null, null);
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** Signs in and fetches the user's profile; the answer comes on the main thread. */
    public void showUser(String account) {
        final PlatformActionListener l = listener;
        if (l == null) {
            return;
        }
        final String[] user = ShareSDK.testAccount(name);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (user == null) {
                    l.onError(Platform.this, ACTION_USER_INFOR, new IllegalStateException(
                            "no " + name + " client installed" + (ssoDisabled ? " and no web sign-in available" : "")));
                    return;
                }
                db.set(user[0], user[1], user[2]);
                HashMap<String, Object> res = new HashMap<>();
                res.put("id", user[0]);
                res.put("nickname", user[1]);
                res.put("icon", user[2]);
                l.onComplete(Platform.this, ACTION_USER_INFOR, res);
            }
        });
    }
}
