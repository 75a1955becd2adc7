/*
 * Shows one course's details and outline, and lets the user buy the course or log in. onCreate
 * posts the course id, plus a token when one is stored, through HttpUtil together with handler,
 * whose message 1 runs bindCourseDetail. That method fills the header, uses isBuy to decide
 * whether the buy button shows, and hands the raw videoTypes outline to a single
 * AudioOutlineFragment page. After a purchase or login event, the page starts a fresh copy of
 * itself with the same course id and finishes, so the detail is fetched again.
 */
package com.priritro.mobile.language.audio.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.priritro.mobile.language.R
import com.priritro.mobile.language.adapter2.TabPagerAdapter
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.audio.model.AudioParentInfo
import com.priritro.mobile.language.audiooutline.AudioOutlineFragment
import com.priritro.mobile.language.base.BaseActivity
import com.priritro.mobile.language.base.event.BuyCourseSuccessEvent
import com.priritro.mobile.language.base.event.LoginEvent
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.ImageLoaderUtil
import com.priritro.mobile.language.utils.SettingUtil
import com.priritro.mobile.language.utils.ToastUtil
import com.priritro.mobile.language.view.LoginPopupWindow
import com.priritro.mobile.language.wxapi.WXPayEntryActivity
import kotlinx.android.synthetic.main.activity_audio_introduce.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.xutils.http.RequestParams

/**
 * 音频课程介绍页：课程封面、名称、课时、价格，未购买时可购买；下方为音频目录（AudioOutlineFragment）
 */
@SuppressLint("WrongConstant")
class AudioIntroduceActivity : BaseActivity(), View.OnClickListener {

    /**
     * Set once in onCreate from the "courseId" extra, or "" when it is absent. It is sent in the
     * request, passed to the outline and the payment page, and reused when the page restarts
     * itself.
     */
    private var courseId: String? = ""

    /**
     * "0" means bought. The value starts at "1" and falls back to "1" when the reply has no isBuy,
     * so the buy button shows unless the server says the course is bought.
     */
    private var isBuy = "1"

    companion object {
        /**
         * Does nothing for a null context; the id travels as the "courseId" extra that onCreate
         * reads.
         */
        fun start(context: Context?, courseId: String) {
            if (context == null) {
                return
            }
            val intent = Intent(context, AudioIntroduceActivity::class.java)
            intent.putExtra("courseId", courseId)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_introduce)
        // Registered here and unregistered in onDestroy, so purchase and login events reach only a
        // live page.
        EventBus.getDefault().register(this)
        courseId = intent?.getStringExtra("courseId") ?: ""
        tv_back.setOnClickListener(this)
        tv_buy.setOnClickListener(this)
        // The loading view stays until bindCourseDetail removes it; onReloadClick repeats the same
        // request.
        startLoadPageView(true)
        requestCourseDetail()
    }

    /**
     * 请求课程信息
     */
    private fun requestCourseDetail() {
        try {
            val pathStore = PathStore()
            pathStore.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
            pathStore.putPojoValue("courseId", courseId)
            val token = SettingUtil.getToken()
            // The token field is added only when one is stored, so a request made without a login
            // carries no token.
            if (!TextUtils.isEmpty(token)) {
                pathStore.putPojoValue("token", token)
            }

            val requestParams = RequestParams()
            // The whole PathStore is sent as one form field named "json".
            requestParams.addBodyParameter("json", pathStore.toJson())
            // The 1 passed here matches handler's case that feeds the reply text to
            // bindCourseDetail.
            HttpUtil.sendPost(requestParams, "https://203.0.113.1:8080/v2/app/course/selectCourseById", handler, 1, true)
        } catch (e: Exception) {
            // A failure while building the request is only printed.
            e.printStackTrace()
        }
    }

    /**
     * 渲染课程信息，并以目录大纲建立音频列表
     *
     * @param result 请求的返回内容
     */
    @SuppressLint("SetTextI18n")
    private fun bindCourseDetail(result: String?) {
        // A reply that comes after the page is closed has nothing to fill.
        if (isDestroyed) return
        removeLoadPageView()
        val pathStore = PathStore(result)
        // CODE_ZERO fills the page. CODE_THREE asks for login and keeps the page open. Any other
        // code shows the server's note and closes the page.
        if (PathStore.CODE_ZERO == pathStore.returnCode) {
            // Missing fields fall back to text rather than null: a price of 99 shows as "¥99", and
            // a missing price as "¥--".
            val price = pathStore.getPojoValue("price")?.toString() ?: "--"
            val hours = pathStore.getPojoValue("hours")?.toString() ?: ""
            val courseName = pathStore.getPojoValue("courseName")?.toString() ?: ""
            val courseCover = pathStore.getPojoValue("courseCover")?.toString() ?: ""
            val introduction = pathStore.getPojoValue("introduction")?.toString() ?: ""
            isBuy = pathStore.getPojoValue("isBuy")?.toString() ?: "1"
            val videoTypes = pathStore.getPojoValue("videoTypes")

            tv_title.text = courseName
            tv_course_name.text = courseName
            tv_class_hour.text = hours + "课时"
            tv_price.text = "¥$price"
            ImageLoaderUtil.showImageView(this, courseCover, iv_cover)
            // 已购买的课程不再显示购买
            tv_buy.visibility = if ("0" == isBuy) View.GONE else View.VISIBLE

            // The outline is turned back into JSON for the fragment; with no videoTypes the
            // fragment gets the empty array "[]".
            val outlineJson = videoTypes?.let { Gson().toJson(it) } ?: "[]"
            val parentInfo = AudioParentInfo(courseId ?: "", courseName, courseCover, introduction, isBuy, hours)
            val fragments = ArrayList<Fragment>()
            val titles = ArrayList<String>()
            fragments.add(AudioOutlineFragment.newInstance(outlineJson, parentInfo))
            titles.add("课程目录")
            // Only one tab, the course outline, is built.
            vp.adapter = TabPagerAdapter(supportFragmentManager, fragments, titles)
        } else if (PathStore.CODE_THREE == pathStore.returnCode) {
            LoginPopupWindow(false, true).show(supportFragmentManager, "loginDialog")
        } else {
            ToastUtil.showLong(pathStore.returnNote)
            finish()
        }
    }

    /**
     * The reload button on the error view sends the same course request again.
     */
    override fun onReloadClick() {
        requestCourseDetail()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_back -> {
                super.onBackPressed()
            }
            R.id.tv_buy -> {
                purchaseCourse()
            }
        }
    }

    /**
     * 购买课程
     */
    private fun purchaseCourse() {
        if (TextUtils.isEmpty(SettingUtil.getToken())) {
            LoginPopupWindow().show(supportFragmentManager, "loginDialog")
        } else {
            WXPayEntryActivity.start(this, courseId)
        }
    }

    /**
     * 购买成功后重新打开，以显示已购买的目录
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBuyCourseEvent(event: BuyCourseSuccessEvent) {
        // Only type 0 restarts the page: a new copy of this activity with the same course id is
        // started and this one finishes, so the detail and outline are loaded again with the
        // bought state.
        if (event.type == 0) {
            start(this, courseId ?: "")
            finish()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: LoginEvent) {
        // After a login (eventType 1) the page reopens the same way, so the new request carries
        // the new token.
        if (event.eventType == 1) {
            start(this, courseId ?: "")
            finish()
        }
    }

    @SuppressLint("HandlerLeak")
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // Case 1 turns msg.obj into text for bindCourseDetail; case -1 passes arg1 to
            // onLoadError.
            when (msg.what) {
                1 -> bindCourseDetail(msg.obj.toString())
                -1 -> onLoadError(msg.arg1)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping the queued messages keeps a late reply from reaching bindCourseDetail once the
        // page is gone.
        handler.removeCallbacksAndMessages(null)
        EventBus.getDefault().unregister(this)
    }
}
