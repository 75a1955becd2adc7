/*
 * Glide RequestManager that makes every builder an AppRequestBuilder and every default options
 * object an AppRequestOptions. as creates the builder, and the parent's asBitmap, asDrawable and
 * load route through as, so the narrowing casts below hold. setRequestOptions converts foreign
 * options by copying them into a new AppRequestOptions.
 */
package com.priritro.mobile.language.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class AppRequestManager extends RequestManager {

    public AppRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    protected void setRequestOptions(RequestOptions requestOptions) {
        // Options already of this type are passed through unchanged. Any other RequestOptions is
        // merged into a fresh AppRequestOptions via apply, so the stored defaults always have this
        // type.
        if (requestOptions instanceof AppRequestOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            super.setRequestOptions(new AppRequestOptions().apply(requestOptions));
        }
    }


    @NonNull
    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // Passes the parent's glide instance and context so each builder is bound to this
        // manager.
        return new AppRequestBuilder<>(glide, this, resourceClass, context);
    }

    /**
     * These casts hold because as above makes every builder an AppRequestBuilder.
     */
    @Override
    public AppRequestBuilder<Bitmap> asBitmap() {
        return (AppRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder<Drawable>) super.asDrawable();
    }

    /**
     * The parent implements this as asDrawable().load(file), so the result is an AppRequestBuilder
     * produced by as.
     */
    @Override
    public AppRequestBuilder<Drawable> load(@Nullable File file) {
        return (AppRequestBuilder<Drawable>) super.load(file);
    }

    @Override
    public AppRequestBuilder<Drawable> load(@Nullable String string) {
        // The string model also goes through asDrawable, so the result targets Drawable.
        return (AppRequestBuilder<Drawable>) super.load(string);
    }

}
