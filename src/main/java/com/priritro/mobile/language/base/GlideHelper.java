/*
 * Returns Glide's request manager for a Context or a Fragment, cast to AppRequestManager. The cast
 * succeeds only when Glide hands back that subclass.
 */
package com.priritro.mobile.language.base;

import android.content.Context;

import androidx.fragment.app.Fragment;

public final class GlideHelper {
    public static AppRequestManager withContext(Context context) {
        return (AppRequestManager) com.bumptech.glide.Glide.with(context);
    }
    public static AppRequestManager withFragment(Fragment fragment) {
        return (AppRequestManager) com.bumptech.glide.Glide.with(fragment);
    }
}
