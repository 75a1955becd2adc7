/*
 * Lets a user write a reply message, optionally tied to a course, and post it with an optional
 * photo. A tap on submit first shows a confirmation dialog. With a photo set, Glide decodes the
 * photo and a pool thread re-encodes it into the temp photo directory. That thread then sends
 * message 100 to messageHandler, which calls submitReply; without a photo, submitReply runs at
 * once. The POST result comes back to the same handler with what 1, photoPath and courseId are the
 * state the submit path reads, and onDestroy empties the temp directory.
 */
package com.priritro.mobile.language.personal.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ImageUtils
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.joooonho.SelectableRoundedImageView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.base.BaseWhiteStatusBarActivity
import com.priritro.mobile.language.base.GlideHelper
import com.priritro.mobile.language.base.MyApplication
import com.priritro.mobile.language.base.event.NewReplyEvent
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.SettingUtil
import com.priritro.mobile.language.utils.ThreadManager
import com.priritro.mobile.language.utils.ToastUtil
import com.priritro.mobile.language.view.DoubleChoiceDialogFragment
import com.priritro.mobile.language.view.LoadingNormalDialogFragment
import com.priritro.mobile.language.view.LoginPopupWindow
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import org.greenrobot.eventbus.EventBus
import org.xutils.http.RequestParams

class SponsorMessageActivity : BaseWhiteStatusBarActivity(), View.OnClickListener {

    /**
     * Created on the first show and reused after that; every message the handler receives
     * dismisses it.
     */
    private var loadingDialog: LoadingNormalDialogFragment? = null

    /**
     * Absolute path of the photo to attach; null or empty means no photo. saveBitmap sets it to
     * the re-encoded file, and a long press on the thumbnail clears it.
     */
    private var photoPath: String? = null
    private var courseId: String? = null

    /**
     * Reads the course id that startWithCourse passes; when the extra is absent it stays null and
     * submitReply leaves courseId out of the request.
     */
    private fun readCourseId() {
        courseId = intent?.getStringExtra(KEY_COURSE_ID)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readCourseId()
        setContentView(R.layout.activity_sponsor_message)
        initTitle()
        initListeners()
    }

    private fun initTitle() {
        findViewById<TextView>(R.id.tv_title_title).text = "发起留言"
    }

    /**
     * Loads the image at path as an ARGB_8888 bitmap and hands it to BitmapSaveTarget, which
     * writes a copy into toDir.
     */
    private fun fetchPhotoToDir(path: String, toDir: String) {
        GlideHelper.withContext(MyApplication.getInstance())
            .asBitmap()
            .load(path)
            .format(DecodeFormat.PREFER_ARGB_8888)
            .into(BitmapSaveTarget(toDir, this))
    }

    /**
     * Holds the activity so the background save can update photoPath and signal messageHandler.
     */
    private class BitmapSaveTarget(private val toPath: String, private val activity: SponsorMessageActivity) :
        SimpleTarget<Bitmap>() {

        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            // Moves the compression and the file write off the main thread onto the download pool.
            ThreadManager.getDownloadPool().execute { saveBitmap(resource, toPath, activity) }
        }

        private fun saveBitmap(resource: Bitmap, toPath: String, activity: SponsorMessageActivity) {
            // Compresses by JPEG quality toward a limit of 500 * 1024 = 512000 bytes without
            // recycling the source, then decodes the bytes back into a bitmap.
            val compress = ImageUtils.compressByQuality(resource, 500 * 1024L, false)
            val bitmap = ImageUtils.bytes2Bitmap(compress)
            // The name is the current time in milliseconds, so each save gets a new file unless
            // two saves run in the same millisecond.
            val name = System.currentTimeMillis().toString() + ".jpg"
            FileUtils.createOrExistsDir(toPath)
            val file = File(toPath, name)
            FileUtils.createOrExistsFile(file)
            var fos: FileOutputStream? = null
            try {
                fos = FileOutputStream(file)
                // The decoded bitmap is written out again as JPEG at quality 100.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
                // photoPath is replaced only when the write succeeds; after an exception it keeps
                // the original path.
                activity.photoPath = file.absolutePath
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                if (fos != null)
                    try {
                        fos.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                // Sent in finally, so message 100 reaches the handler and the reply is submitted
                // whether or not the save worked.
                activity.messageHandler.sendEmptyMessage(100)
            }
        }
    }

    /**
     * The no-argument Handler uses the looper of the thread that creates the activity. It receives
     * both the photo-ready signal and the HTTP results.
     */
    @SuppressLint("HandlerLeak")
    private val messageHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // Runs for every message, so even for 100 the loading dialog is dismissed before
            // submitReply sends the request.
            showLoadingDialog(false)
            when (msg.what) {

                0 -> ToastUtil.showShort(R.string.default_network_error_warn)

                1 -> {
                    // msg.obj holds the response text, which PathStore parses; a returnCode of
                    // "0000" means success.
                    val pojoStore = PathStore(msg.obj.toString())
                    if ("0000" == pojoStore.returnCode) {
                        ToastUtil.showShort("留言成功!")
                        // Posts NewReplyEvent so subscribers can react before this screen closes.
                        EventBus.getDefault().post(NewReplyEvent())
                        finish()
                    } else if (PathStore.CODE_THREE == pojoStore.returnCode) {
                        LoginPopupWindow(false, true).show(supportFragmentManager, "loginDialog")
                    } else {
                        ToastUtil.showShort("发起留言失败")
                    }
                }

                // the selected photo has been compressed and saved, so the reply can be sent
                100 -> submitReply()
            }
        }
    }

    @SuppressLint("WrongConstant")
    private fun initListeners() {
        findViewById<TextView>(R.id.tv_submit).setOnClickListener(this)
        findViewById<View>(R.id.iv_back).setOnClickListener(this)
        // A long press on the thumbnail removes the selected photo; returning true consumes the
        // event.
        findViewById<SelectableRoundedImageView>(R.id.iv_select_photo).setOnLongClickListener {
            clearSelectedPhoto(it)
        }
        findViewById<EditText>(R.id.edt_input).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            @SuppressLint("SetTextI18n")
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Submit stays enabled only while the input has text.
                findViewById<TextView>(R.id.tv_submit).isEnabled = s.isNotEmpty()
                // Shows the characters left, e.g. 12 typed gives 288/300.
                findViewById<TextView>(R.id.tv_input_length).text = "${300 - s.length}/300"
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
    }

    /**
     * Hides the photo frame and drops photoPath, so the next submit sends no file.
     */
    private fun clearSelectedPhoto(view: View): Boolean {
        findViewById<FrameLayout>(R.id.fl_parent).visibility = View.GONE
        photoPath = null
        return true
    }

    private fun showLoadingDialog(isShow: Boolean) {
        if (isShow) {
            if (loadingDialog == null) {
                loadingDialog = LoadingNormalDialogFragment(true)
                loadingDialog?.setContent("正在提交，请稍等...")
            }
            loadingDialog?.show(supportFragmentManager, "LoadingNormalDialogFragment")
        } else
            loadingDialog?.dismiss()
    }

    /**
     * Builds the JSON body from the time, content, token and optional courseId, adds the photo
     * file when it exists, and posts the body; messageHandler receives the result under what 1.
     */
    private fun submitReply() {
        try {
            val requestPojo = PathStore()
            requestPojo.putPojoValue("currentTime", GlobalUtil.currentTime)
            requestPojo.putPojoValue("content", findViewById<EditText>(R.id.edt_input).text.toString())
            val userInfo = SettingUtil.getUserInfo()
            // token is userInfo?.token, so it is null when no user info is stored.
            requestPojo.putPojoValue("token", userInfo?.token)
            if (!TextUtils.isEmpty(courseId)) {
                requestPojo.putPojoValue("courseId", courseId)
            }
            val params = RequestParams()
            params.addBodyParameter("json", requestPojo.toJson())
            // A missing or deleted file is skipped, and the reply is sent as text only.
            if (!TextUtils.isEmpty(photoPath)) {
                val file = File(photoPath!!)
                if (file.exists()) {
                    params.addBodyParameter("file", file)
                }
            }
            HttpUtil.sendPost(params, "https://203.0.113.10:8080/v2/app/reply/insertNewReply", messageHandler, 1)
        } catch (e: Exception) {
            e.printStackTrace()
            showLoadingDialog(false)
        }

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> {
                onBackPressed()
            }
            R.id.tv_submit -> {
                // Empty input shows a toast instead of the confirmation dialog.
                if (!TextUtils.isEmpty(findViewById<EditText>(R.id.edt_input).text.toString())) {
                    // Runs on confirm and shows the loading dialog. With a photo it goes through
                    // fetchPhotoToDir, which later triggers submitReply through message 100; with
                    // no photo set it submits directly.
                    DoubleChoiceDialogFragment({
                        showLoadingDialog(true)
                        if (!TextUtils.isEmpty(photoPath)) {
                            if (File(photoPath).exists()) {
                                fetchPhotoToDir(photoPath!!, GlobalUtil.photoTempPath)
                            }
                        } else {
                            submitReply()
                        }
                    }, "确定提交当前留言?", "确定").show(supportFragmentManager, "SponsorMessageActivity")
                } else {
                    ToastUtil.showShort("留言内容不能为空")
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending messages so no handler callback runs after destruction.
        messageHandler.removeCallbacksAndMessages(null)
        // Deletes the re-encoded copies that saveBitmap wrote.
        FileUtils.deleteAllInDir(GlobalUtil.photoTempPath)
    }


    /**
     * Entry points; startWithCourse stores courseId under KEY_COURSE_ID for readCourseId.
     */
    companion object Launcher {

        private const val KEY_COURSE_ID = "courseId"

        fun start(context: Context?) {
            // A null context starts nothing.
            if (context != null)
                context.startActivity(Intent(context, SponsorMessageActivity::class.java))
        }

        fun startWithCourse(context: Context?, courseId: String?) {
            val intent = Intent(context, SponsorMessageActivity::class.java)
            intent.putExtra(KEY_COURSE_ID, courseId)
            if (context != null)
                context.startActivity(intent)
        }
    }

    /**
     * Only calls the superclass; photoPath is not saved here, and courseId comes back from the
     * intent.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }
}
