// Stand-in for the sign-in/share service ShareSDK (cn.sharesdk) and MobSDK (com.mob), which are not
// served by any registry: only the members this app calls.
package cn.sharesdk.framework;

import java.util.HashMap;

/** Told the outcome of a platform action such as Platform.showUser. */
public interface PlatformActionListener {
    void onComplete(Platform platform, int action, HashMap<String, Object> res);

    void onError(Platform platform, int action, Throwable t);

    void onCancel(Platform platform, int action);
}
