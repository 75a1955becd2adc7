package com.priritro.mobile.language.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.k;
import com.bumptech.glide.o.l;
import com.bumptech.glide.o.q;

import java.io.File;

/**
 * Returns AppRequestBuilder from every load entry so helper callers get the app's builder type.
 */
public class AppRequestManager extends k {

    public AppRequestManager(com.bumptech.glide.c_2 glide, l lifecycle, q treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Foreign option objects are merged into a fresh AppRequestOptions first, so stored default
     * options are always the app subclass.
     */
    @Override
    protected void n(com.bumptech.glide.r.h requestOptions) {
        if (requestOptions instanceof AppRequestOptions) {
            super.n(requestOptions);
        } else {
            super.n(new AppRequestOptions().a(requestOptions));
        }
    }


    @NonNull
    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> a(@NonNull Class<ResourceType> resourceClass) {
        // Passes the parent's glide instance d and context e so each builder is bound to this
        // manager.
        return new AppRequestBuilder<>(d, this, resourceClass, e);
    }

    /**
     * These casts hold because a above makes every builder an AppRequestBuilder.
     */
    @Override
    public AppRequestBuilder<Bitmap> b() {
        return (AppRequestBuilder<Bitmap>) super.b();
    }

    @Override
    public AppRequestBuilder<Drawable> c() {
        return (AppRequestBuilder<Drawable>) super.c();
    }

    @Override
    public AppRequestBuilder<Drawable> h(@Nullable File file) {
        return (AppRequestBuilder<Drawable>) super.h(file);
    }

    @Override
    public AppRequestBuilder<Drawable> i(@Nullable String string) {
        return (AppRequestBuilder<Drawable>) super.i(string);
    }

}
