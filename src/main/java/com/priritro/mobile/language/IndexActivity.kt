/*
 * Main screen with four bottom tabs: course, audio, vocabulary and personal center. Each tab shows
 * its own fragment in R.id.content. A fragment is created and added the first time its tab is
 * shown; after that, switching tabs only hides all fragments and shows the chosen one. The tab in
 * front is tracked by the isSelected state of the icon views, which also stops a tab from being
 * re-shown. onCreate schedules an upgrade check two seconds later through updateHandler.
 * checkUpgrade posts the app's channel and version numbers, and HttpUtil's reply comes back to the
 * same handler as message 1, which may start an UpdateManager. onDestroy clears pending messages
 * and drops the handler.
 */
package com.priritro.mobile.language

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatImageView

import com.blankj.utilcode.util.CacheDoubleStaticUtils
import com.blankj.utilcode.util.FragmentUtils
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.base.BaseActivity
import com.priritro.mobile.language.base.event.HasUpdateEvent
import com.priritro.mobile.language.fragment2.CourseHomeFragment
import com.priritro.mobile.language.fragment2.HomeFragment
import com.priritro.mobile.language.fragment2.MineFragment
import com.priritro.mobile.language.fragment2.VocabularyFragment
import com.priritro.mobile.language.utils.GlobalName
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.ReturnUtils
import com.priritro.mobile.language.utils.StatusBarUtil
import com.priritro.mobile.language.utils.UpdateManager

import org.greenrobot.eventbus.EventBus
import org.xutils.http.RequestParams

@SuppressLint("WrongConstant")
class IndexActivity : BaseActivity(), View.OnClickListener {
    /**
     * Each field stays null until its tab is first shown, then keeps the same instance, so a tab's
     * fragment is never recreated while the activity lives.
     */
    private var courseFragment: CourseHomeFragment? = null
    private var audioFragment: HomeFragment? = null
    private var vocabularyFragment: VocabularyFragment? = null
    private var personalCenterFragment: MineFragment? = null

    @SuppressLint("HandlerLeak")
    private var updateHandler: Handler? = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                100 -> checkUpgrade()
                1 -> {
                    // msg.obj is read as the raw response text and parsed by PathStore.
                    val store = PathStore(msg.obj.toString())
                    if ("0000" == store.returnCode) {
                        val dataMap = store.pojoMap
                        // A failing return code, or a null or empty data map, ends here without
                        // setting the cache flag or posting the event.
                        if (dataMap != null && dataMap.isNotEmpty()) {
                            // Before the dialog is built, an "isUpdate" flag is cached and a
                            // HasUpdateEvent is broadcast, so other screens can learn that an
                            // update exists.
                            CacheDoubleStaticUtils.put("isUpdate", "1")
                            EventBus.getDefault().post(HasUpdateEvent())
                            val versionIntro = dataMap["upgradeDesc"]?.toString() ?: ""
                            val downUrl = dataMap["downUrl"]?.toString() ?: ""
                            // A missing upgradeType gives 0; a value that is not a whole number
                            // makes toInt throw.
                            val forceUpdate = dataMap["upgradeType"]?.toString()?.toInt() ?: 0
                            UpdateManager(this@IndexActivity, downUrl, versionIntro, forceUpdate)
                        }
                    }
                }
            }
        }
    }

    init {
        // This runs at construction, before onCreate inflates any layout, so vector drawables in
        // the layouts load through the compat path.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSwipeEnabled(false)
        StatusBarUtil.setTranslucentStatus(this, true)
        StatusBarUtil.setStatusMode(true, this)
        // navigationBarColor only exists from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = resources.getColor(R.color.black)
        }
        setContentView(R.layout.activity_home)
        setNavClickListeners()
        // The course tab is the default; the upgrade check is delayed 2000 ms so it does not
        // compete with the first screen loading.
        showCourseTab()
        updateHandler?.sendEmptyMessageDelayed(100, 2000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing every pending message stops a queued 100 or a late reply 1 from running after
        // the activity is gone; the null makes later ?. calls do nothing.
        updateHandler?.removeCallbacksAndMessages(null)
        updateHandler = null
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A null intent or a missing extra gives null or -1, and since this when has no else
        // branch, a value that matches no constant leaves the current tab unchanged.
        when (intent?.getIntExtra("select_fragment", -1)) {
            GlobalName.TYPE_COURSE -> showCourseTab()
            GlobalName.TYPE_AUDIO -> showAudioTab()
            GlobalName.TYPE_VOCABULARY -> showVocabularyTab()
            GlobalName.TYPE_PERSONAL_CENTER -> showPersonalCenterTab()
        }
    }

    override fun onBackPressed() {
        // super is not called, so the default finish does not run; ReturnUtils.exit decides what
        // back does.
        ReturnUtils.exit()
    }

    private fun setNavClickListeners() {
        findViewById<LinearLayout>(R.id.ll_course).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_audio).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_vocabulary).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_personal_center).setOnClickListener(this)
    }

    private fun hideAllFragments() {
        // Fragments not yet created are skipped; hiding every created one keeps exactly the chosen
        // fragment visible after the show below.
        courseFragment?.let { FragmentUtils.hide(it) }
        audioFragment?.let { FragmentUtils.hide(it) }
        vocabularyFragment?.let { FragmentUtils.hide(it) }
        personalCenterFragment?.let { FragmentUtils.hide(it) }
    }

    private fun showCourseTab() {
        // The icon's selected state marks the current tab; returning early avoids re-showing an
        // already visible fragment.
        if (findViewById<AppCompatImageView>(R.id.iv_course).isSelected) return
        findViewById<AppCompatImageView>(R.id.iv_course).isSelected = true
        findViewById<TextView>(R.id.tv_course).isSelected = true
        findViewById<AppCompatImageView>(R.id.iv_audio).isSelected = false
        findViewById<TextView>(R.id.tv_audio).isSelected = false
        findViewById<AppCompatImageView>(R.id.iv_vocabulary).isSelected = false
        findViewById<TextView>(R.id.tv_vocabulary).isSelected = false
        findViewById<AppCompatImageView>(R.id.iv_personal_center).isSelected = false
        findViewById<TextView>(R.id.tv_personal_center).isSelected = false

        hideAllFragments()
        if (courseFragment == null) {
            courseFragment = CourseHomeFragment.create().also {
                // Only the course fragment is added with the R.anim.second_fragment_in enter
                // animation; the other tabs are added without one.
                FragmentUtils.add(supportFragmentManager, it, R.id.content, R.anim.second_fragment_in, 0)
            }
        } else {
            FragmentUtils.show(courseFragment!!)
        }
        // The course tab uses status mode true and the other three tabs use false, so switching
        // tabs also switches the status-bar style.
        StatusBarUtil.setStatusMode(true, this)
    }

    private fun showAudioTab() {
        if (findViewById<AppCompatImageView>(R.id.iv_audio).isSelected) return
        findViewById<AppCompatImageView>(R.id.iv_course).isSelected = false
        findViewById<TextView>(R.id.tv_course).isSelected = false
        findViewById<AppCompatImageView>(R.id.iv_vocabulary).isSelected = false
        findViewById<TextView>(R.id.tv_vocabulary).isSelected = false
        findViewById<AppCompatImageView>(R.id.iv_audio).isSelected = true
        findViewById<TextView>(R.id.tv_audio).isSelected = true
        findViewById<AppCompatImageView>(R.id.iv_personal_center).isSelected = false
        findViewById<TextView>(R.id.tv_personal_center).isSelected = false

        hideAllFragments()
        if (audioFragment == null) {
            audioFragment = HomeFragment.newInstance().also {
                FragmentUtils.add(supportFragmentManager, it, R.id.content)
            }
        } else {
            FragmentUtils.show(audioFragment!!)
            // loadDataIfNeeded runs only when an existing audio fragment is shown again, not when
            // it is first added.
            audioFragment?.loadDataIfNeeded()
        }
        StatusBarUtil.setStatusMode(false, this)
    }

    private fun showVocabularyTab() {
        if (findViewById<AppCompatImageView>(R.id.iv_vocabulary).isSelected) return
        findViewById<AppCompatImageView>(R.id.iv_course).isSelected = false
        findViewById<TextView>(R.id.tv_course).isSelected = false
        findViewById<AppCompatImageView>(R.id.iv_vocabulary).isSelected = true
        findViewById<TextView>(R.id.tv_vocabulary).isSelected = true
        findViewById<AppCompatImageView>(R.id.iv_audio).isSelected = false
        findViewById<TextView>(R.id.tv_audio).isSelected = false
        findViewById<AppCompatImageView>(R.id.iv_personal_center).isSelected = false
        findViewById<TextView>(R.id.tv_personal_center).isSelected = false

        hideAllFragments()
        if (vocabularyFragment == null) {
            vocabularyFragment = VocabularyFragment.newInstance().also {
                FragmentUtils.add(supportFragmentManager, it, R.id.content)
            }
        } else {
            FragmentUtils.show(vocabularyFragment!!)
            // As with the audio tab, ensureLanguagesLoaded runs only when the fragment is shown
            // again, not when it is first created.
            vocabularyFragment?.ensureLanguagesLoaded()
        }
        StatusBarUtil.setStatusMode(false, this)
    }

    private fun showPersonalCenterTab() {
        if (findViewById<AppCompatImageView>(R.id.iv_personal_center).isSelected) return
        findViewById<AppCompatImageView>(R.id.iv_course).isSelected = false
        findViewById<TextView>(R.id.tv_course).isSelected = false
        findViewById<AppCompatImageView>(R.id.iv_vocabulary).isSelected = false
        findViewById<TextView>(R.id.tv_vocabulary).isSelected = false
        findViewById<AppCompatImageView>(R.id.iv_audio).isSelected = false
        findViewById<TextView>(R.id.tv_audio).isSelected = false
        findViewById<AppCompatImageView>(R.id.iv_personal_center).isSelected = true
        findViewById<TextView>(R.id.tv_personal_center).isSelected = true

        hideAllFragments()
        if (personalCenterFragment == null) {
            personalCenterFragment = MineFragment.newInstance().also {
                FragmentUtils.add(supportFragmentManager, it, R.id.content)
            }
        } else {
            FragmentUtils.show(personalCenterFragment!!)
        }
        StatusBarUtil.setStatusMode(false, this)
    }

    override fun onClick(v: View) {
        // Clicks from views other than the four nav layouts fall through and do nothing.
        when (v.id) {
            R.id.ll_course -> showCourseTab()
            R.id.ll_audio -> showAudioTab()
            R.id.ll_vocabulary -> showVocabularyTab()
            R.id.ll_personal_center -> showPersonalCenterTab()
        }
    }

    private fun checkUpgrade() {
        val packageManager = applicationContext.packageManager
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)

        // getInt returns 0 when the channelNo meta-data key is absent.
        val channelNo = applicationInfo.metaData.getInt("channelNo")
        val versionNo = packageInfo.versionCode

        val parameter = PathStore()
        parameter.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
        parameter.putPojoValue("channelNo", channelNo)
        parameter.putPojoValue("versionNo", versionNo)

        val params = RequestParams()
        params.addBodyParameter("json", parameter.toJson())
        // updateHandler and the code 1 are handed to sendPost, so the reply is handled by the
        // message-1 branch above.
        HttpUtil.sendPost(params, "https://203.0.113.10:8080/v2/app/upgrade/checkUpgrade", updateHandler, 1, true)
    }
}
