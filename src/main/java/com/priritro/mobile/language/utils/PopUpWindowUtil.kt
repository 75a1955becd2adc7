/*
 * Builds two popup windows: a full-screen, zoomable image viewer and a panel showing a titled
 * block of text. The viewer hides the system bars when given an Activity and sizes itself to the
 * display metrics. It then loads the picture one of three ways depending on the drawable passed in
 * and its proportions, and restores the system bars on dismiss. The text panel dims the Activity
 * window to 0.7 alpha while shown, and its dismiss listener sets it back to 1.0.
 */
package com.priritro.mobile.language.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.priritro.mobile.language.R
import com.priritro.mobile.language.base.GlideHelper
import org.xutils.common.util.LogUtil
import uk.co.senab.photoview.PhotoView

object PopUpWindowUtil {

    /**
     * 显示大图
     *
     * @param isShow   是否显示关闭按钮
     */
    @SuppressLint("WrongConstant")
    fun lookBigPic(
        context: Context?,
        picUrl: String?,
        v: View,
        drawable: Drawable? = null,
        isShow: Boolean
    ) {
        // When the context is null or picUrl is null or empty, nothing is shown.
        if (context == null) {
            return
        }
        if (TextUtils.isEmpty(picUrl)) return
        if (context is Activity) {
            // The dismiss listener further down calls cancelFullScreen to undo this, and only for
            // an Activity as well.
            FullScreenUtil.setFullScreen(context)//隐藏虚拟按键（activiy未destory时 调用）
        }
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        wm.defaultDisplay.getMetrics(metrics)
        val screenWidth = metrics.widthPixels
        val screenHeight = metrics.heightPixels

        val contentView = LayoutInflater.from(context).inflate(R.layout.layout_lookbigpic, null)

        // The popup takes the display's full pixel size, and passing true makes it focusable.
        val popupWindow = PopupWindow(contentView, screenWidth, screenHeight, true)
        // Turning clipping off lets the window extend past the screen bounds, so it can cover the
        // whole display.
        popupWindow.isClippingEnabled = false
        popupWindow.setWindowLayoutMode(screenWidth, screenHeight)

        // Views
        val lookimage = contentView.findViewById<View>(R.id.look_bigpic) as PhotoView
        val closeView = contentView.findViewById<View>(R.id.close_view) as ImageView
        if (isShow) {
            closeView.visibility = View.VISIBLE
        } else {
            closeView.visibility = View.GONE
        }
        // 设置可以缩放
        lookimage.setMaximumScale(9f)
        // 单击照片退出.
        lookimage.setOnPhotoTapListener { view, x, y -> popupWindow.dismiss() }
        // 设置图片不可点击
        lookimage.isClickable = false
        //单击空白退出
        lookimage.setOnClickListener { popupWindow.dismiss() }
        //添加加载框
        val dialog = contentView.findViewById<View>(R.id.dialog) as ProgressBar

        //加载图片
        if (drawable == null) {
            // Without a drawable, the URL is handed straight to ImageLoaderUtil, with no progress
            // bar.
            ImageLoaderUtil.showImageViewNoDefault(context, picUrl!!, lookimage)
        } else {
            //解决长图加载问题
            var height = drawable.minimumHeight//获取高度
            var width = drawable.minimumWidth//宽度
            // This is the long-image test. A drawable 200 wide and 1200 high passes, since 1200 >
            // 1000, and the image is fetched as a whole Bitmap on a background thread. At 200 by
            // 900 it fails and Glide loads the image instead.
            if (height > width * 5) {
                object : AsyncTask<String, Void, Bitmap>() {
                    override fun onPreExecute() {
                        dialog.visibility = View.VISIBLE//开启加载条
                        super.onPreExecute()
                    }

                    override fun doInBackground(vararg strings: String?): Bitmap? {
                        // strings[0] is the picUrl passed to execute, which was already checked to
                        // be non-empty at the top.
                        return GlobalUtil.getHttpBitmap(strings[0]!!)//根据网络获取图片bitmap
                    }

                    override fun onPostExecute(bitmap: Bitmap?) {
                        // A failed fetch gives null: no picture, and the progress bar goes.
                        LogUtil.e(bitmap?.width.toString() + "")
                        lookimage.setImageBitmap(bitmap)
                        dialog.visibility = View.GONE
                        super.onPostExecute(bitmap)
                    }
                }.execute(picUrl)
            } else {

                // The passed drawable shows as the placeholder until the full-quality ARGB_8888
                // bitmap arrives; a failed load shows the error drawable and a toast.
                GlideHelper.withContext(context)
                    .asBitmap()
                    .load(picUrl)
                    .error(R.drawable.background_home_first_left)
                    .placeholder(drawable)//添加显示图片
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            super.onLoadFailed(errorDrawable)
                            ToastUtil.showShort("加载大图失败")
                            dialog.visibility = View.GONE
                        }

                        // The progress bar shows from the moment the load starts until
                        // onResourceReady or onLoadFailed hides it.
                        override fun onStart() {
                            super.onStart()
                            dialog.visibility = View.VISIBLE
                        }

                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            dialog.visibility = View.GONE
                            lookimage.setImageBitmap(resource)
                        }
                    })
            }
        }
        //弹窗的动画
        popupWindow.animationStyle = R.style.AnimationBottom
        popupWindow.inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
        popupWindow.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        popupWindow.isFocusable = true
        // The empty background works with isOutsideTouchable so that touches outside the content
        // dismiss the popup.
        popupWindow.setBackgroundDrawable(BitmapDrawable())
        popupWindow.isOutsideTouchable = true

        popupWindow.setOnDismissListener {
            if (context is Activity) {
                FullScreenUtil.cancelFullScreen(context)//显示虚拟按键（上面的隐藏虚拟按键调用后 需要调用此填出才可以显示出来）
            }
        }

        // The offset is 0,0 with no gravity, so the popup sits at the top-left of the window; v
        // only supplies that window.
        popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0)
    }

    /**
     * 设置添加屏幕的背景透明度
     */
    fun setBackgroundAlpha(context: Context, bgAlpha: Float) {
        // The context must be an Activity or this cast throws. Alpha 1.0 is fully opaque, and
        // lower values dim the whole Activity window.
        val window = (context as Activity).getWindow()
        val lp = window.getAttributes()
        lp.alpha = bgAlpha
        window.setAttributes(lp)
    }


    /**
     * 显示协议弹窗
     */
    fun showAgreementView(context: Context?, view: View, title: String, content: String) {
        // A null context shows nothing.
        if (null == context) return
        val contentView = View.inflate(context, R.layout.layout_policy, null)
        //View
        val titleView = contentView.findViewById<TextView>(R.id.title_policy)
        titleView.text = title
        val policyView = contentView.findViewById<TextView>(R.id.desc_policy)
        policyView.text = content

        // The panel fills its parent and is focusable.
        val popupWindow = PopupWindow(contentView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true)
        // 设置弹窗动画
        popupWindow.animationStyle = R.style.AnimationFade
        // 设置弹窗背景
        popupWindow.setBackgroundDrawable(BitmapDrawable())
        // 设置弹窗关闭监听
        popupWindow.setOnDismissListener {
            // 弹窗消失时, 恢复透明度
            setBackgroundAlpha(context, 1.0f)
        }
        // 弹窗的操作
        val closeView = contentView.findViewById<View>(R.id.policy_close) as TextView
        // 点击关闭的操作
        closeView.setOnClickListener { popupWindow.dismiss() }

        // The window is dimmed only after the popup is shown; dismissing it by the close text or
        // otherwise restores it through the dismiss listener.
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0)
        // 设置背景透明度
        setBackgroundAlpha(context, 0.7f)
    }
}
