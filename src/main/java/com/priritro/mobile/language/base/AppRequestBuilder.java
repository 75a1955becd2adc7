package com.priritro.mobile.language.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.k;
import com.bumptech.glide.load.b_2;
import com.bumptech.glide.load.m;
import com.bumptech.glide.load.p.d.l;
import com.bumptech.glide.r.a_2;

import java.io.File;

/**
 * Every override here calls the parent and casts the result back, so a chain of calls stays typed
 * as AppRequestBuilder.
 */
public class AppRequestBuilder<TranscodeType> extends com.bumptech.glide.j<TranscodeType> implements Cloneable {


    /**
     * Package-private so only AppRequestManager in this package creates builders.
     */
    AppRequestBuilder(com.bumptech.glide.c_2 glide, k requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Copies state from another builder while switching the result type, as p0 does for files.
     */
    AppRequestBuilder(Class<TranscodeType> transcodeClass, com.bumptech.glide.j<?> other) {
        super(transcodeClass, other);
    }


    @Override
    public AppRequestBuilder<TranscodeType> i0(com.bumptech.glide.r.g<TranscodeType> listener) {
        return (AppRequestBuilder<TranscodeType>) super.i0(listener);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(a_2<?> requestOptions) {
        return (AppRequestBuilder<TranscodeType>) super.a(requestOptions);
    }

    /**
     * Exposes the parent's c under a readable name, keeping the cast to this builder type.
     */
    public AppRequestBuilder<TranscodeType> applyBaseOption() {
        return (AppRequestBuilder<TranscodeType>) super.c();
    }

    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public AppRequestBuilder<TranscodeType> e(Class<?> resourceClass) {
        return (AppRequestBuilder<TranscodeType>) super.e(resourceClass);
    }

    @Override
    public AppRequestBuilder<TranscodeType> f(com.bumptech.glide.load.n.j diskCacheStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.f(diskCacheStrategy);
    }

    @Override
    public AppRequestBuilder<TranscodeType> g(l downsampleStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.g(downsampleStrategy);
    }

    @Override
    public AppRequestBuilder<TranscodeType> h(int resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.h(resourceId);
    }

    /**
     * Renamed wrapper for parent i, which takes a cache key signature; changing it makes cached
     * results miss.
     */
    public AppRequestBuilder<TranscodeType> signature(b_2 signature) {
        return (AppRequestBuilder<TranscodeType>) super.i(signature);
    }

    //----------------------下面的为加载资源的部分-------------------------------------------------
    //加载一个磁盘文件
    @Override
    protected AppRequestBuilder<File> p0() {
        // Builds a File-typed builder from this one and applies the options in B, so file
        // downloads share this builder's settings.
        return new AppRequestBuilder<File>(File.class, this).a(B);
    }

    @Override
    public AppRequestBuilder<TranscodeType> y0(File model) {
        return (AppRequestBuilder<TranscodeType>) super.y0(model);
    }

    @Override
    public AppRequestBuilder<TranscodeType> z0(Object model) {
        return (AppRequestBuilder<TranscodeType>) super.z0(model);
    }

    @Override
    public AppRequestBuilder<TranscodeType> A0(String string) {
        return (AppRequestBuilder<TranscodeType>) super.A0(string);
    }
    //---------------------------------------------------------------------------------------
    @Override
    public AppRequestBuilder<TranscodeType> N() {
        return (AppRequestBuilder<TranscodeType>) super.N();
    }

    @Override
    public AppRequestBuilder<TranscodeType> O() {
        return (AppRequestBuilder<TranscodeType>) super.O();
    }

    @Override
    public AppRequestBuilder<TranscodeType> P() {
        return (AppRequestBuilder<TranscodeType>) super.P();
    }

    @Override
    public AppRequestBuilder<TranscodeType> S(int width, int height) {
        return (AppRequestBuilder<TranscodeType>) super.S(width, height);
    }

    @Override
    public AppRequestBuilder<TranscodeType> T(int resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.T(resourceId);
    }

    @Override
    public AppRequestBuilder<TranscodeType> U(Drawable drawable) {
        return (AppRequestBuilder<TranscodeType>) super.U(drawable);
    }

    @Override
    public AppRequestBuilder<TranscodeType> V(com.bumptech.glide.h priority) {
        return (AppRequestBuilder<TranscodeType>) super.V(priority);
    }

    @Override
    public <Y> AppRequestBuilder<TranscodeType> Z(com.bumptech.glide.load.h<Y> option, Y y) {
        return (AppRequestBuilder<TranscodeType>) super.Z(option, y);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a0(com.bumptech.glide.load.g transformation) {
        return (AppRequestBuilder<TranscodeType>) super.a0(transformation);
    }

    @Override
    public AppRequestBuilder<TranscodeType> b0(float sizeMultiplier) {
        return (AppRequestBuilder<TranscodeType>) super.b0(sizeMultiplier);
    }

    @Override
    public AppRequestBuilder<TranscodeType> c0(boolean useAnimationPool) {
        return (AppRequestBuilder<TranscodeType>) super.c0(useAnimationPool);
    }

    @Override
    public AppRequestBuilder<TranscodeType> d0(m<Bitmap> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.d0(transformation);
    }

    /**
     * Transition options must accept the transcode type or a supertype, matching the parent's
     * generic bound.
     */
    @Override
    public AppRequestBuilder<TranscodeType> E0(com.bumptech.glide.l<?, ? super TranscodeType> transitionOptions) {
        return (AppRequestBuilder<TranscodeType>) super.E0(transitionOptions);
    }

    @Override
    public AppRequestBuilder<TranscodeType> h0(boolean onlyRetrieveFromCache) {
        return (AppRequestBuilder<TranscodeType>) super.h0(onlyRetrieveFromCache);
    }
}
