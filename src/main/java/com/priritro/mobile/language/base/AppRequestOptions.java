/*
 * RequestOptions subclass whose overrides call the parent and cast the result, so option chains
 * keep the AppRequestOptions type. It adds no fields, so every setting behaves exactly as in
 * RequestOptions. AppRequestManager.setRequestOptions relies on apply returning this type when it
 * converts default options. Because the class is final, no other subclass can appear behind these
 * casts.
 */
package com.priritro.mobile.language.base;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;

/**
 * 自定义RequestOptions
 */
public final class AppRequestOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {


    @Override
    public <Y> AppRequestOptions set(com.bumptech.glide.load.Option<Y> option, Y y) {
        // Stores a typed option value; the cast is sound because the parent returns this object or
        // a same-class clone.
        return (AppRequestOptions) super.set(option, y);
    }

    @Override
    public AppRequestOptions signature(com.bumptech.glide.load.Key key) {
        // The key is folded into the cache key, so changing it bypasses earlier cached results.
        return (AppRequestOptions) super.signature(key);
    }

    @Override
    public AppRequestOptions sizeMultiplier(float sizeMultiplier) {
        // Must lie between 0 and 1. For example, 0.25 asks for a quarter of the target width and
        // height.
        return (AppRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public AppRequestOptions useAnimationPool(boolean useAnimationPool) {
        return (AppRequestOptions) super.useAnimationPool(useAnimationPool);
    }

    @Override
    public AppRequestOptions transform(Transformation<Bitmap> transformation) {
        // Sets one bitmap transformation for loads that use these options.
        return (AppRequestOptions) super.transform(transformation);
    }
    @Override
    public AppRequestOptions onlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
        // When true, loads that miss the cache fail instead of reaching the source.
        return (AppRequestOptions) super.onlyRetrieveFromCache(onlyRetrieveFromCache);
    }


    /**
     * Merging another options object still returns this type, which AppRequestManager.setRequestOptions relies on
     * when wrapping foreign options.
     */
    @Override
    public AppRequestOptions apply(BaseRequestOptions<?> other) {
        return (AppRequestOptions) super.apply(other);
    }

    @Override
    public AppRequestOptions autoClone() {
        // After lock, further changes act on a clone instead of throwing, and the original stays
        // unchanged.
        return (AppRequestOptions) super.autoClone();
    }

    @Override
    public AppRequestOptions clone() {
        // Returns an independent copy of the same class, so the cast holds.
        return (AppRequestOptions) super.clone();
    }

    @Override
    public AppRequestOptions decode(Class<?> resourceClass) {
        // Sets the resource class to decode into.
        return (AppRequestOptions) super.decode(resourceClass);
    }

    @Override
    public AppRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        // Sets what goes into the disk cache.
        return (AppRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public AppRequestOptions downsample(DownsampleStrategy downsampleStrategy) {
        // Sets how the source is scaled down to the target size.
        return (AppRequestOptions) super.downsample(downsampleStrategy);
    }

    @Override
    public AppRequestOptions error(int resourceId) {
        // Drawable resource shown if the load fails.
        return (AppRequestOptions) super.error(resourceId);
    }

    @Override
    public AppRequestOptions lock() {
        // Once locked, changing these options throws unless autoClone was called.
        return (AppRequestOptions) super.lock();
    }

    @Override
    public AppRequestOptions optionalCenterCrop() {
        // The optional variants skip resource types they cannot transform instead of failing.
        return (AppRequestOptions) super.optionalCenterCrop();
    }

    @Override
    public AppRequestOptions optionalCenterInside() {
        return (AppRequestOptions) super.optionalCenterInside();
    }

    @Override
    public AppRequestOptions optionalCircleCrop() {
        return (AppRequestOptions) super.optionalCircleCrop();
    }

    @Override
    public AppRequestOptions override(int width, int height) {
        // Fixes the output size in pixels, regardless of the target view's size.
        return (AppRequestOptions) super.override(width, height);
    }

    @Override
    public AppRequestOptions placeholder(int resourceId) {
        // Drawable resource shown while the load runs.
        return (AppRequestOptions) super.placeholder(resourceId);
    }

    @Override
    public AppRequestOptions placeholder(Drawable drawable) {
        return (AppRequestOptions) super.placeholder(drawable);
    }

    @Override
    public AppRequestOptions priority(com.bumptech.glide.Priority priority) {
        // Sets how urgently Glide schedules this load relative to others.
        return (AppRequestOptions) super.priority(priority);
    }
}
