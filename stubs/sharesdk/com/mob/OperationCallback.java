// Stand-in for the sign-in/share service ShareSDK (cn.sharesdk) and MobSDK (com.mob), which are not
// served by any registry: only the members this app calls.
package com.mob;

/** Told the outcome of a MobSDK operation. */
public abstract class OperationCallback<T> {
    public abstract void onComplete(T data);

    public abstract void onFailure(Throwable t);
}
