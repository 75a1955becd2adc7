package com.priritro.mobile.language.base;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.m;
import com.bumptech.glide.load.p.d.l;
import com.bumptech.glide.r.a_2;

/**
 * 自定义RequestOptions
 */
public final class AppRequestOptions extends com.bumptech.glide.r.h implements Cloneable {


    /**
     * Each override only narrows the return type so chained calls keep AppRequestOptions without
     * casts at the call site.
     */
    @Override
    public <Y> AppRequestOptions Z(com.bumptech.glide.load.h<Y> option, Y y) {
        return (AppRequestOptions) super.Z(option, y);
    }

    @Override
    public AppRequestOptions a0(com.bumptech.glide.load.g transformation) {
        return (AppRequestOptions) super.a0(transformation);
    }

    @Override
    public AppRequestOptions b0(float sizeMultiplier) {
        return (AppRequestOptions) super.b0(sizeMultiplier);
    }

    @Override
    public AppRequestOptions c0(boolean useAnimationPool) {
        return (AppRequestOptions) super.c0(useAnimationPool);
    }

    @Override
    public AppRequestOptions d0(m<Bitmap> transformation) {
        return (AppRequestOptions) super.d0(transformation);
    }
    @Override
    public AppRequestOptions h0(boolean onlyRetrieveFromCache) {
        return (AppRequestOptions) super.h0(onlyRetrieveFromCache);
    }


    /**
     * Merging another options object still returns this type, which AppRequestManager.n relies on
     * when wrapping foreign options.
     */
    @Override
    public AppRequestOptions a(a_2<?> other) {
        return (AppRequestOptions) super.a(other);
    }

    @Override
    public AppRequestOptions b() {
        return (AppRequestOptions) super.b();
    }

    /**
     * Cloning yields the subclass, so a copied option set keeps the narrowed chaining methods.
     */
    @Override
    public AppRequestOptions clone() {
        return (AppRequestOptions) super.clone();
    }

    @Override
    public AppRequestOptions e(Class<?> resourceClass) {
        return (AppRequestOptions) super.e(resourceClass);
    }

    @Override
    public AppRequestOptions f(com.bumptech.glide.load.n.j diskCacheStrategy) {
        return (AppRequestOptions) super.f(diskCacheStrategy);
    }

    @Override
    public AppRequestOptions g(l downsampleStrategy) {
        return (AppRequestOptions) super.g(downsampleStrategy);
    }

    @Override
    public AppRequestOptions h(int resourceId) {
        return (AppRequestOptions) super.h(resourceId);
    }

    @Override
    public AppRequestOptions M() {
        return (AppRequestOptions) super.M();
    }

    @Override
    public AppRequestOptions N() {
        return (AppRequestOptions) super.N();
    }

    @Override
    public AppRequestOptions O() {
        return (AppRequestOptions) super.O();
    }

    @Override
    public AppRequestOptions P() {
        return (AppRequestOptions) super.P();
    }

    @Override
    public AppRequestOptions S(int width, int height) {
        return (AppRequestOptions) super.S(width, height);
    }

    @Override
    public AppRequestOptions T(int resourceId) {
        return (AppRequestOptions) super.T(resourceId);
    }

    @Override
    public AppRequestOptions U(Drawable drawable) {
        return (AppRequestOptions) super.U(drawable);
    }

    @Override
    public AppRequestOptions V(com.bumptech.glide.h priority) {
        return (AppRequestOptions) super.V(priority);
    }
}
