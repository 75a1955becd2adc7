/*
 * Shows one leave-message entry with its replies and lets the user post a reply, optionally with a
 * picture. onCreate reads the ReplyInfo extra, builds a header from it, then requests the reply
 * list. Results of every network call and of the picture save come back as messages to one
 * Handler, which dispatches by what code. When the send button has a picture to send, Glide
 * decodes it first, BitmapSaveTarget recompresses it into a temp file on a pool thread, and
 * message 100 then triggers the post. The fields picturePath and content carry the reply's state
 * across these asynchronous steps until the success branch appends it to the list.
 */
package com.priritro.mobile.language.personal.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.TimeUtils
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.joooonho.SelectableRoundedImageView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.adapter3.ReplyAdapter
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.base.BaseWhiteStatusBarActivity
import com.priritro.mobile.language.base.GlideHelper
import com.priritro.mobile.language.base.MyApplication
import com.priritro.mobile.language.base.listener.NoArgListener
import com.priritro.mobile.language.personal.model.ReplyInfo
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.ImageLoaderUtil
import com.priritro.mobile.language.utils.PopUpWindowUtil
import com.priritro.mobile.language.utils.SettingUtil
import com.priritro.mobile.language.utils.ThreadManager
import com.priritro.mobile.language.utils.ToastUtil
import com.priritro.mobile.language.view.CommentShowDialog
import com.priritro.mobile.language.view.LoadingNormalDialogFragment
import com.priritro.mobile.language.view.LoginPopupWindow

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

import org.xutils.http.RequestParams

@Suppress("UNCHECKED_CAST")
class LeaveMessageDetailActivity : BaseWhiteStatusBarActivity(), View.OnClickListener {
    /**
     * Created in initView with the header attached, filled by the list response, and appended to
     * after a successful post.
     */
    private var adapter: ReplyAdapter? = null
    /**
     * Read from the launching Intent. If the extra is absent it stays null, which leaves header
     * fields empty and sends a null messageId.
     */
    private var replyInfo: ReplyInfo? = null
    var headerView: View? = null
    private var commentDialog: CommentShowDialog? = null
    /**
     * Replaced on every showCommentDialog call, so sendReply reads the text of the most recently
     * opened dialog.
     */
    private var commentBuilder: CommentShowDialog.Builder? = null
    /**
     * Starts as the picked file's path and is swapped for the recompressed temp file once that is
     * saved. It is reset to null after a successful post.
     */
    private var picturePath: String? = null

    /**
     * Reply text captured when the post is sent, so branch 2 can add it to the list after the
     * dialog is gone.
     */
    private var content: String? = null

    /**
     * Built lazily on first use and reused afterwards.
     */
    private var loadingDialog: LoadingNormalDialogFragment? = null

    @SuppressLint("HandlerLeak")
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            showLoadingDialog(false)
            when (msg.what) {
                1 -> {
                    applyReplyListResponse(msg.obj.toString())
                }
                -1 -> onLoadError(msg.arg1)
                0 -> ToastUtil.showShort(R.string.boran_net_work_is_invaildate)
                2 -> {
                    // Branch 2 receives the outcome of the post made in sendReply.
                    PathStore(msg.obj.toString()).apply {
                        if ("0000" == returnCode) {
                            ToastUtil.showShort("回复成功")
                            // Builds a local row shaped like a server reply, so the new reply
                            // shows without reloading the list.
                            val data = HashMap<String, Any?>()
                            data["content"] = content ?: ""
                            data["type"] = "1"
                            data["picture"] = picturePath ?: ""
                            data["createTime"] = GlobalUtil.getCurrentTime()
                            adapter?.addItem(data)
                            // Cleared so the next reply starts without the previous text or
                            // picture.
                            content = null
                            picturePath=null
                            findViewById<RecyclerView>(R.id.rcv)?.run {
                                // Scrolls to the last position: with itemCount 5 it goes to index
                                // 4, and with no adapter (1) - 1 gives 0.
                                scrollToPosition((adapter?.itemCount ?: 1) - 1)
                            }
                        }else if (PathStore.CODE_THREE == returnCode) {
                            LoginPopupWindow(false, true)
                                .show(supportFragmentManager, "loginDialog")
                        } else {
                            ToastUtil.showShort("回复失败")
                        }
                    }
                }
                // the picture has been written to a temp file, now send the reply
                100 -> {
                    sendReply()
                }
            }
        }
    }

    /**
     * Posts the token, current time, message id and dialog text as one JSON body parameter. When
     * picturePath points to an existing file, the picture is added as the "file" part; otherwise
     * only the text goes. The server answer reaches the handler under code 2. If building the
     * request throws, the loading dialog is closed and nothing is sent.
     */
    private fun sendReply() {
        try {
            val jsonInfo = PathStore()
            jsonInfo.putPojoValue("token", SettingUtil.getUserInfo()?.token)
            jsonInfo.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
            jsonInfo.putPojoValue("messageId", replyInfo?.replyId)
            jsonInfo.putPojoValue("content", commentBuilder?.getText())
            val params = RequestParams()
            params.addBodyParameter("json", jsonInfo.toJson())
            if (!TextUtils.isEmpty(picturePath)) {
                val file = File(picturePath!!)
                if (file.exists()) {
                    params.addBodyParameter("file", file)
                }
            }
            // Stored before the request so branch 2 can show the same text that was sent.
            content = commentBuilder?.getText()
            HttpUtil.sendPost(params, "https://203.0.113.10:8080/v2/app/reply/addMessageReply", handler, 2)
        } catch (e1: Exception) {
            e1.printStackTrace()
            showLoadingDialog(false)
        }
    }

    /**
     * Must run before initView, which binds the header from replyInfo.
     */
    private fun loadIntentData() {
        intent?.apply {
            replyInfo = getSerializableExtra("replyInfo") as ReplyInfo?
        }
    }

    // The title bar's back button closes the screen.
    private fun initTitleBar() {
        findViewById<View>(R.id.backRl).setOnClickListener { onBackPressed() }
    }

    @SuppressLint("WrongConstant")
    private fun initView() {
        initTitleBar()

        findViewById<TextView>(R.id.titleView).text = "留言详情"
        // The add-reply area gets a label built in code, and its click is routed to onClick.
        findViewById<RelativeLayout>(R.id.tv_add_reply).apply {
            addView(TextView(this@LeaveMessageDetailActivity).apply {
                text = "发起留言"
                setTextColor(resources.getColor(R.color.golden_color))
                textSize = 13f
            })
            setOnClickListener(this@LeaveMessageDetailActivity)
        }
        headerView = layoutInflater.inflate(R.layout.item_reply_info_header, null).apply {
            setBackgroundColor(resources.getColor(R.color.bg_color))
        }
        headerView?.apply {
            val face = findViewById<SelectableRoundedImageView>(R.id.iv_avator)
            val name = findViewById<TextView>(R.id.tv_name)
            val time = findViewById<TextView>(R.id.tv_time)
            val content = findViewById<TextView>(R.id.tv_content)
            val picture = findViewById<SelectableRoundedImageView>(R.id.iv_picture)
            name?.text = replyInfo?.userName
            content?.text = replyInfo?.content
            ImageLoaderUtil.showImageView(
                this@LeaveMessageDetailActivity,
                replyInfo?.face ?: "",
                face
            )
            val pictureUrl = replyInfo?.picture
            // The header picture is hidden when the entry has none. Otherwise it is loaded and
            // made clickable to open the enlarged view.
            if (TextUtils.isEmpty(pictureUrl)) {
                picture?.visibility = View.GONE
            } else {
                ImageLoaderUtil.showImageView(this@LeaveMessageDetailActivity, pictureUrl!!, picture)
                picture?.visibility = View.VISIBLE
                picture?.setOnClickListener(this@LeaveMessageDetailActivity)
            }

            time?.apply {
                // A null createTime falls back to 0L, the epoch, which is formatted as a
                // yyyy-MM-dd date.
                text = TimeUtils.millis2String(
                    replyInfo?.createTime ?: 0L,
                    SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE)
                )
            }
        }
        adapter = ReplyAdapter(this).apply {
            // The adapter calls back through this listener to open the reply dialog.
            listener = object : NoArgListener {
                override fun onComplete() {
                    showCommentDialog()
                }
            }
            addHeader(this@LeaveMessageDetailActivity.headerView)
        }


        // Inside apply, a bare adapter would mean the RecyclerView's own property, so the
        // qualified reference picks the activity's field.
        findViewById<RecyclerView>(R.id.rcv).apply {
            layoutManager = LinearLayoutManager(this@LeaveMessageDetailActivity)
            adapter = this@LeaveMessageDetailActivity.adapter
        }
    }

    /**
     * Loads the local picture at url as an ARGB_8888 bitmap, and BitmapSaveTarget then writes it
     * as a new file under path.
     */
    private fun downloadPictureToTempFile(url: String,path: String) {
        val simpleTarget = BitmapSaveTarget(path, this)
        GlideHelper.withContext(MyApplication.getInstance())
            .asBitmap()
            .load(url)
            .format(DecodeFormat.PREFER_ARGB_8888)
            .into(simpleTarget)
    }

    /**
     * Posts the token, current time and message id, and the list arrives as handler message 1.
     */
    private fun loadReplyList() {
        try {
            val jsonInfo = PathStore()
            jsonInfo.putPojoValue("token", SettingUtil.getUserInfo()?.token)
            jsonInfo.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
            jsonInfo.putPojoValue("messageId", replyInfo?.replyId)
            val params = RequestParams()
            params.addBodyParameter("json", jsonInfo.toJson())
            HttpUtil.sendPost(
                params,
                "https://203.0.113.10:8080/v2/app/reply/replyList",
                handler,
                1,
                true
            )
        } catch (e1: Exception) {
            e1.printStackTrace()
        }
    }

    /**
     * Removes the load-page placeholder. When returnCode is "0000" it replaces the adapter data,
     * and a null list becomes an empty one. The unchecked cast here is what the class-level
     * suppression covers.
     */
    private fun applyReplyListResponse(result: String) {
        removeLoadPageView()
        PathStore(result).apply {
            when (returnCode) {
                "0000" -> {
                    adapter?.setData(if (list == null) arrayListOf() else list as ArrayList<Any?>)
                }
                PathStore.CODE_THREE -> LoginPopupWindow(false, true)
                    .show(supportFragmentManager, "loginDialog")
                else -> ToastUtil.showShort("发起留言失败")
            }
        }
    }

    /**
     * If the trimmed text is empty, a toast is shown and the dialog stays open. Otherwise the
     * dialog closes, the loading dialog shows, and the reply goes either through the picture save
     * or straight to sendReply.
     */
    private fun onSendButtonClicked(view: View) {
        val content = commentBuilder?.getText()?.trim()
        if (TextUtils.isEmpty(content)) {
            ToastUtil.showShort("请输入回复内容")
            return
        } else {
            commentDialog?.dismiss()
        }
        picturePath = commentBuilder?.path
        showLoadingDialog(true)
        if (!TextUtils.isEmpty(picturePath)) {
            val file = File(picturePath!!)
            if (file.exists()) {
                // The local file path is the Glide source, and the recompressed copy goes to
                // GlobalUtil.photoTempPath. Sending resumes later via message 100.
                downloadPictureToTempFile(picturePath!!, GlobalUtil.photoTempPath)
            }
        } else {
            sendReply()
        }
    }

    /**
     * Delegates to the current builder, so nothing happens before a dialog has been built.
     */
    private fun openInputMethod() {
        commentBuilder?.openInputMethod()
    }

    // Compresses the picked picture into a temp file, then triggers sending the reply
    internal class BitmapSaveTarget(
        private val toPath: String,
        private val activity: LeaveMessageDetailActivity
    ) : SimpleTarget<Bitmap>() {

        /**
         * Glide delivers the bitmap on the main thread, so the compression and disk writes are
         * moved to the download pool.
         */
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            ThreadManager.getDownloadPool().execute { saveBitmapToFile(resource) }
        }

        fun saveBitmapToFile(resource: Bitmap) {
            // compressByQuality lowers the JPEG quality until the output fits 500 * 1024 = 512000
            // bytes. Those bytes are decoded again and written below at quality 100.
            val byteArray = ImageUtils.compressByQuality(resource, 500 * 1024L, false)
            var bitmap = ImageUtils.bytes2Bitmap(byteArray)
            // Names the file after the current millisecond count plus .jpg.
            var fileName: String = System.currentTimeMillis().toString() + ".jpg"
            FileUtils.createOrExistsDir(toPath)
            val file = File(toPath, fileName)
            FileUtils.createOrExistsFile(file)
            var out: FileOutputStream? = null
            try {
                out = FileOutputStream(file)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.flush()
                // picturePath switches to the temp file only after a successful write. On failure
                // it keeps the original path, which sendReply uploads if that file exists.
                activity.picturePath = file.absolutePath
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    if (out != null) {
                        out.close()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                // Sent in finally, so the reply is posted whether or not saving succeeded.
                activity.handler.sendEmptyMessage(100)
            }
        }
    }

    /**
     * true shows the shared dialog, creating it on first use. false dismisses it if it exists.
     */
    private fun showLoadingDialog(isLoading: Boolean) {
        if (isLoading) {
            loadingDialog = loadingDialog ?: LoadingNormalDialogFragment(true).apply {
                setContent("正在提交，请稍等...")
            }
            loadingDialog?.show(supportFragmentManager, "LoadingNormalDialogFragment")
        } else {
            loadingDialog?.dismiss()
        }
    }

    fun getAdapter(): ReplyAdapter? {
        return adapter
    }

    /**
     * Each call creates a new builder and dialog and pins the dialog to the bottom at full display
     * width. The keyboard opens 200 ms after show() through the handler.
     */
    fun showCommentDialog() {
        commentBuilder = CommentShowDialog.Builder(this)
        commentDialog = commentBuilder?.Create()
        commentBuilder?.setOnClickListener(View.OnClickListener {
            onSendButtonClicked(it)
        })
        var window = commentDialog?.window
        var dialogParams = window?.attributes
        window?.setGravity(Gravity.BOTTOM)
        val wm = windowManager
        val display = wm.defaultDisplay
        dialogParams?.width = display.width
        window?.attributes = dialogParams
        commentDialog?.show()
        handler.postDelayed({
            openInputMethod()
        }, 200)
    }

    /**
     * tv_add_reply opens SponsorMessageActivity. iv_picture shows the header picture enlarged,
     * passing the view's current drawable when the view is an ImageView.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_add_reply -> {
                SponsorMessageActivity.start(this)
            }
            R.id.iv_picture -> {
                if (!TextUtils.isEmpty(replyInfo?.picture)) {
                    PopUpWindowUtil.lookBigPic(this, replyInfo?.picture!!, v!!, if (v is ImageView) v.drawable else null, false)
                }
            }
        }
    }

    /**
     * Order matters: intent data before views, and views before the request, because the response
     * writes into the adapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reply_answer)
        loadIntentData()
        initView()
        loadReplyList()
    }

    companion object {
        /**
         * Returns silently for a null context. replyInfo travels as a serializable extra that
         * loadIntentData reads back.
         */
        fun start(context: Context?, replyInfo: ReplyInfo) {
            if (context == null) return

            Intent(context, LeaveMessageDetailActivity::class.java).apply {
                putExtra("replyInfo", replyInfo)
            }.also {
                context.startActivity(it)
            }
        }
    }
}
