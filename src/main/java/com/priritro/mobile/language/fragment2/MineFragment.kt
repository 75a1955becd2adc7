/*
 * Shows the stored user's avatar and nickname above a header sized from the screen width, and
 * sends each menu row to its own screen. Every row except settings first checks for a non-empty
 * token, read from SettingUtil at click time, and opens the login screen when there is none. The
 * fragment registers with EventBus in onCreate and unregisters in onDestroy. Login events refresh
 * the user header and update events re-check the badge, both on the main thread. Badge visibility
 * follows a cached "isUpdate" string.
 */
package com.priritro.mobile.language.fragment2

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.Fragment

import com.blankj.utilcode.util.CacheDoubleStaticUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.priritro.mobile.language.R
import com.priritro.mobile.language.base.event.HasUpdateEvent
import com.priritro.mobile.language.base.event.LoginEvent
import com.priritro.mobile.language.course.activity.AlreadyBoughtCourseActivity
import com.priritro.mobile.language.personal.activity.ModifyUserInfoActivity
import com.priritro.mobile.language.personal.activity.MyCollectionActivity
import com.priritro.mobile.language.personal.activity.MyDownLoadActivity
import com.priritro.mobile.language.personal.activity.MyLeaveMessageActivity
import com.priritro.mobile.language.personal.activity.MyNewsActivity
import com.priritro.mobile.language.personal.activity.PlayHistoryActivity
import com.priritro.mobile.language.personal.activity.SettingListActivity
import com.priritro.mobile.language.personal.activity.WordsWrongTopicActivity
import com.priritro.mobile.language.personal.model.UserInfo
import com.priritro.mobile.language.registerOrLogin.activity.LoginActivity
import com.priritro.mobile.language.utils.ImageLoaderUtil
import com.priritro.mobile.language.utils.SettingUtil
import com.priritro.mobile.language.utils.StatusBarUtil
import com.priritro.mobile.language.utils.ToastUtil

import kotlinx.android.synthetic.main.fragment_mine.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MineFragment : Fragment(), View.OnClickListener {

  @SuppressLint("HandlerLeak")
  private val handler = MineHandler()

  @SuppressLint("WrongConstant")
  private fun updateBadge() {
    // Any non-empty cached "isUpdate" value shows the badge; a missing key falls back to "" and
    // hides it.
    if (TextUtils.isEmpty(CacheDoubleStaticUtils.getString("isUpdate", ""))) {
      v_badge.visibility = View.GONE
    } else {
      v_badge.visibility = View.VISIBLE
    }
  }

  /**
   * Shows a failure toast for message 0 and ignores any other code.
   */
  class MineHandler : Handler() {
    override fun handleMessage(msg: Message) {
      when (msg.what) {
        0 -> ToastUtil.showShort(R.string.mine_request_failed)
      }
    }
  }

  private fun refreshUser(type: Int) {
    // Type 1 reloads the stored user and changes nothing if none is stored; type 2 resets to the
    // login prompt and the default avatar; any other type does nothing.
    if (1 == type) {
      val userInfo: UserInfo = SettingUtil.getUserInfo() ?: return
      ImageLoaderUtil.showImageViewNoDefault(context, userInfo.face, iv_photo)
      tv_userName.text = userInfo.nickName
    } else if (2 == type) {
      tv_userName.text = "点击登录"
      iv_photo.setImageResource(R.mipmap.ic_default_avatar)
    }
  }

  companion object {
    fun newInstance(): MineFragment {
      return MineFragment()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Registering in onCreate rather than in a view callback keeps events arriving for the
    // fragment's whole life, until the matching unregister in onDestroy.
    EventBus.getDefault().register(this)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_mine, container, false)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // initView sizes the header and fills in user data, then clicks are wired, then the badge
    // reads the cache.
    initView()
    setListener()
    updateBadge()
  }

  @SuppressLint("WrongConstant")
  private fun initView() {
    val layoutParams = iv_bg.layoutParams
    // The header image is half as tall as the screen is wide; a 1080 px wide screen gives 540 px.
    layoutParams.height = ScreenUtils.getScreenWidth() / 2
    iv_bg.layoutParams = layoutParams

    // The status view covers the status bar plus 114dp, and the personal block sits 29dp below the
    // status bar. At density 3 with a 72 px status bar, the top margin is 72 + 87 = 159 px.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      val statusBarHeight = StatusBarUtil.getStatusBarHeight(context!!)
      val statusParams = v_status.layoutParams
      statusParams.height = statusBarHeight + SizeUtils.dp2px(114f)
      v_status.layoutParams = statusParams
      var params = ll_personal.layoutParams as FrameLayout.LayoutParams
      params.topMargin = statusBarHeight + SizeUtils.dp2px(29f)
      ll_personal.layoutParams = params
    }
    setData()
  }

  private fun setData() {
    val userInfo: UserInfo? = SettingUtil.getUserInfo()
    // With no stored user only the avatar is reset, so the name keeps whatever text the layout
    // gives it.
    if (userInfo == null) {
      iv_photo.setImageResource(R.mipmap.ic_default_avatar)
    } else {
      ImageLoaderUtil.showImageViewNoDefault(context, userInfo.face, iv_photo)
      tv_userName.text = userInfo.nickName
    }
  }

  private fun setListener() {
    v_status.setOnClickListener(this)
    ll_download.setOnClickListener(this)
    ll_collect.setOnClickListener(this)
    ll_play_history.setOnClickListener(this)
    ll_message.setOnClickListener(this)
    ll_my_order.setOnClickListener(this)
    ll_study_plan.setOnClickListener(this)
    ll_leave_message.setOnClickListener(this)
    ll_personal_data.setOnClickListener(this)
    ll_settings.setOnClickListener(this)
  }

  override fun onClick(v: View?) {
    // The token is read fresh on each click, so a login or logout since the last refresh is taken
    // into account; a null or empty token counts as signed out.
    val userInfo = SettingUtil.getUserInfo()
    val token: String? = userInfo?.token
    when (v?.id) {
      // Tapping the status area behaves like the personal data row.
      R.id.ll_personal_data, R.id.v_status -> {
        if (TextUtils.isEmpty(token)) {
          LoginActivity.launch(context, true)
        } else {
          ModifyUserInfoActivity.start(context)
        }
      }
      R.id.ll_download -> {
        if (TextUtils.isEmpty(token)) {
          LoginActivity.launch(context, true)
        } else {
          MyDownLoadActivity.start(context)
        }
      }
      R.id.ll_collect -> {
        if (TextUtils.isEmpty(token)) {
          LoginActivity.launch(context, true)
        } else {
          MyCollectionActivity.start(context)
        }
      }
      R.id.ll_play_history -> {
        if (TextUtils.isEmpty(token)) {
          LoginActivity.launch(context, true)
        } else {
          PlayHistoryActivity.start(context)
        }
      }
      R.id.ll_message -> {
        if (TextUtils.isEmpty(token)) {
          LoginActivity.launch(context, true)
        } else {
          MyNewsActivity.start(context)
        }
      }
      R.id.ll_my_order -> {
        if (TextUtils.isEmpty(token)) {
          LoginActivity.launch(context, true)
        } else {
          AlreadyBoughtCourseActivity.start(context)
        }
      }
      R.id.ll_study_plan -> {
        if (TextUtils.isEmpty(token)) {
          LoginActivity.launch(context, true)
        } else {
          WordsWrongTopicActivity.start(context)
        }
      }
      R.id.ll_leave_message -> {
        if (TextUtils.isEmpty(token)) {
          LoginActivity.launch(context, true)
        } else {
          MyLeaveMessageActivity.start(context!!)
        }
      }
      R.id.ll_settings -> {
        // Settings open without a token check, so they are reachable while signed out.
        SettingListActivity.start(context)
      }
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    EventBus.getDefault().unregister(this)
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onMessageEvent(event: LoginEvent) {
    // The event's type is used directly as the refresh type, so only types 1 and 2 change the
    // header.
    refreshUser(event.eventType)
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onUpdateMessageEvent(event: HasUpdateEvent) {
    // The event's contents are ignored; the badge is decided again from the cache.
    updateBadge()
  }

}
