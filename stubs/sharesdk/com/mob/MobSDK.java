// Stand-in for the sign-in/share service ShareSDK (cn.sharesdk) and MobSDK (com.mob), which are not
// served by any registry: only the members this app calls.
package com.mob;

/** Records the user's answer to the privacy policy, which the sign-in service needs first. */
public final class MobSDK {
    /** For tests: the last value given to submitPolicyGrantResult, null before the first call. */
    public static volatile Boolean lastPolicyGrantResult;

    private MobSDK() {
    }

    public static void submitPolicyGrantResult(boolean granted, OperationCallback<Void> callback) {
        lastPolicyGrantResult = granted;
        if (callback != null) {
            callback.onComplete(null);
        }
    }
}
