/*
 * Wraps Glide loads into image views. Every method returns silently when its context or fragment
 * is null, and most also do so when the view is null. The overloads differ only in placeholder and
 * error drawables, decode format, crossfade, circle crop and disk cache strategy. Most go through
 * GlideHelper; loadImgFromFile calls Glide directly with default options. One overload uses
 * MyApplication.getInstance() instead of a caller-supplied context.
 */
package com.priritro.mobile.language.utils

import android.content.Context
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.joooonho.SelectableRoundedImageView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.base.GlideHelper
import com.priritro.mobile.language.base.MyApplication
import java.io.File

/**
 * 图片加载工具
 */

object ImageLoaderUtil {
    /**
     * 从文件加载图片
     */
    fun loadImgFromFile(context: Context?, file: File, view: ImageView?) {
        if (context == null) return
        if (view == null) return
        Glide.with(context).load(file).into(view)
    }

    /**
     * 加载处理
     *
     * @param context context
     * @param url     地址
     * @param view    imageView
     */
    fun showImageView(context: Context?, url: String, view: ImageView?) {
        if (context == null) return
        if (view == null) return
        // PREFER_ARGB_8888 decodes at full colour depth. DiskCacheStrategy.ALL caches both the
        // original data and the transformed result.
        GlideHelper.withContext(context).load(url).placeholder(R.drawable.ic_launcher).error(R.drawable.ic_launcher).format(DecodeFormat.PREFER_ARGB_8888).transition(DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.ALL).into(view)
    }

    /**
     * 加载处理
     *
     * @param url 地址
     */
    fun showImageView(url: String?, view: ImageView?) {
        if (view == null) return
        // The url may be null. Glide treats a null model as a failed load and shows the error
        // drawable when no fallback is set.
        GlideHelper.withContext(MyApplication.getInstance()).load(url).placeholder(R.drawable.ic_launcher).error(R.drawable.ic_launcher).placeholder(R.drawable.ic_launcher).transition(DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(view)
    }

    /**
     * 加载处理，加载失败时显示指定图片
     */
    fun showImageView(context: Context?, resId: Int, url: String, view: ImageView?) {
        if (context == null) return
        if (view == null) return
        // The later placeholder(resId) replaces the earlier ic_launcher placeholder, so both the
        // placeholder and the error image show resId.
        GlideHelper.withContext(context).load(url).placeholder(R.drawable.ic_launcher).error(resId).transition(DrawableTransitionOptions.withCrossFade()).placeholder(resId).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(view)
    }

    fun showImageView(context: Context?, url: String, view: SelectableRoundedImageView?) {
        if (context == null) return
        if (view == null) return
        // Loads as a Bitmap for the rounded view, with no crossfade transition, keeping the
        // full-colour format and ALL caching.
        GlideHelper.withContext(context).asBitmap().load(url).placeholder(R.drawable.ic_launcher).error(R.drawable.ic_launcher).format(DecodeFormat.PREFER_ARGB_8888).diskCacheStrategy(DiskCacheStrategy.ALL).into(view)
    }

    /**
     * The imageView is non-null here, so only the context is checked. circleCrop crops the image
     * to a circle.
     */
    fun showImageViewCrop(context: Context?, url: String, imageView: ImageView) {
        if (context == null) return
        GlideHelper.withContext(context).load(url).error(R.drawable.ic_launcher).placeholder(R.drawable.ic_launcher)
                .circleCrop().transition(DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(imageView)
    }

    /**
     * Same options as the rounded-view overload but for a plain ImageView. asBitmap means no
     * crossfade is applied.
     */
    fun showImageViewNoTransition(context: Context?, url: String, view: ImageView?) {
        if (context == null) return
        if (view == null) return
        GlideHelper.withContext(context).asBitmap().load(url).placeholder(R.drawable.ic_launcher).error(R.drawable.ic_launcher).format(DecodeFormat.PREFER_ARGB_8888).diskCacheStrategy(DiskCacheStrategy.ALL).into(view)
    }

    /**
     * No placeholder, error image or transition is set; only automatic disk caching applies.
     */
    fun showImageViewNoAny(context: Context?, url: String, view: ImageView?) {
        if (context == null) return
        if (view == null) return
        GlideHelper.withContext(context).load(url).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(view)
    }

    /**
     * Shows ic_launcher only when the load fails; nothing is shown while it loads.
     */
    fun showImageViewNoDefault(context: Context?, url: String, view: ImageView?) {
        if (context == null) return
        if (view == null) return
        GlideHelper.withContext(context).load(url).error(R.drawable.ic_launcher).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(view)
    }

    /**
     * Uses the fragment-bound GlideHelper entry point with the same options as the first context
     * overload.
     */
    fun showImageView(fragment: Fragment?, url: String, view: ImageView?) {
        if (fragment == null) return
        if (view == null) return
        GlideHelper.withFragment(fragment).load(url).placeholder(R.drawable.ic_launcher).error(R.drawable.ic_launcher).format(DecodeFormat.PREFER_ARGB_8888).transition(DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.ALL).into(view)
    }

    fun showImageViewNoCache(context: Context?, url: String, imageView: ImageView) {
        if (context == null) return
        // DiskCacheStrategy.NONE skips the disk cache for reads and writes. The memory cache is
        // still used, and onlyRetrieveFromCache(false) keeps network fetching allowed.
        GlideHelper.withContext(context).load(url).error(R.drawable.ic_launcher).placeholder(R.drawable.ic_launcher)
                .transition(DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.NONE).onlyRetrieveFromCache(false).into(imageView)
    }

}
