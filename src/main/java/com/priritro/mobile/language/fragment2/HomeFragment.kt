/*
 * Builds a tabbed home screen from one server request. After the activity is created, the fragment
 * posts the current time to an audio index endpoint. The handler shows a failure toast for message
 * 0 and passes message 1's object text to handleResponse. On success, the first page lists the
 * returned audios and one course list page follows per language, all bound to the ViewPager and
 * tab strip. The stored languages list is shared with the popup opened by the all button, where
 * picking a language moves the pager to that language's page.
 */
package com.priritro.mobile.language.fragment2

import android.annotation.SuppressLint
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.PopupWindow

import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.priritro.mobile.language.R
import com.priritro.mobile.language.adapter2.LanguageAdapter2
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.audiooutline.CourseListFragment
import com.priritro.mobile.language.audiooutline.DataListFragment
import com.priritro.mobile.language.base.TitledFragmentAdapter
import com.priritro.mobile.language.base.listener.TextIntListener
import com.priritro.mobile.language.utils.BuildVersionUtil
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.PopUpWindowUtil
import com.priritro.mobile.language.utils.StatusBarUtil
import com.priritro.mobile.language.utils.ToastUtil

import kotlinx.android.synthetic.main.fragment_home.*

import org.xutils.http.RequestParams

class HomeFragment : Fragment(), View.OnClickListener {

  /**
   * Null until the first successful reply, and never null after it, even when the reply has no
   * list; loadDataIfNeeded therefore stops requesting after one success.
   */
  private var languages: ArrayList<HashMap<String, Any>>? = null

  @SuppressLint("HandlerLeak")
  private val handler = object : Handler() {
    override fun handleMessage(msg: Message) {
      // Code 0 means failure; code 1 carries the response text in obj, matching the code passed to
      // sendPost.
      when (msg.what) {
        0 -> ToastUtil.showShort(R.string.request_failed)
        1 -> handleResponse(msg.obj.toString())
      }
    }
  }

  private fun requestAudioIndex() {
    try {
      // The request body is this PathStore serialized to JSON and sent as the "json" query
      // parameter.
      val pathStore = PathStore()
      pathStore.putPojoValue("currentTime", GlobalUtil.currentTime)
      val params = RequestParams()
      params.addQueryStringParameter("json", pathStore.toJson())
      HttpUtil.sendPost(params, "https://203.0.113.10:8080/v2/app/audioIndex", handler, 1)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  private fun handleResponse(response: String) {
    // A reply that comes after the view is gone has nothing to fill.
    view ?: return
    val pathStore = PathStore(response)
    // Any other return code only shows a toast and keeps the earlier pages and languages list.
    if (PathStore.CODE_ZERO == pathStore.returnCode) {
      // A missing list becomes an empty list, so the popup stays closed but loadDataIfNeeded no
      // longer re-requests.
      languages = pathStore.list as ArrayList<HashMap<String, Any>>? ?: ArrayList()
      val audios = pathStore.getPojoValue("audios")
      val title = pathStore.getPojoValue("title")?.toString() ?: ""
      val name = pathStore.getPojoValue("name")?.toString() ?: ""

      val titleDatas = ArrayList<String>()
      val fragments = ArrayList<Fragment>()
      titleDatas.add("首页")
      // The home page is always added first, so a language's pager index is its list index plus
      // one; audios are turned back into JSON text, or an empty JSON array when absent.
      fragments.add(DataListFragment.newInstance(audios?.let { Gson().toJson(it) } ?:
      "[]", title, name))

      // Titles and pages are appended together so they stay aligned; for example, two languages
      // give three pages and three tabs: home, language 0, language 1. A missing name or id
      // becomes an empty string.
      languages?.forEach {
        val languageName = it["languageNameChinaese"]?.toString() ?: ""
        val languageId = it["languageId"]?.toString() ?: ""
        fragments.add(CourseListFragment.newInstance(languageId, languageName))
        titleDatas.add(languageName)
      }

      // Each successful reply installs a new adapter, replacing all pages, and the tabs take their
      // titles from it.
      vp.adapter = TitledFragmentAdapter(childFragmentManager, fragments, titleDatas)
      tab.setupWithViewPager(vp)
      vp.offscreenPageLimit = 0
      vp.currentItem = 0
    } else {
      ToastUtil.showShort(R.string.request_failed)
    }
  }

  companion object {
    fun newInstance(): HomeFragment {
      return HomeFragment()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_home, container, false)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // initView sets up the status bar spacer and the all button before the first request is sent.
    initView()
    //加载数据
    requestAudioIndex()
  }

  private fun showLanguagePopup(isAllClicked: Boolean) {
    // With no languages there is nothing to pick, so the popup is not shown.
    if (languages.isNullOrEmpty()) {
      return
    }
    val inflater = LayoutInflater.from(context)
    val view = inflater.inflate(R.layout.popup_language, null)
    val window = PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, true)
    window.animationStyle = R.style.AnimLanguagePopup
    window.isFocusable = true
    window.isClippingEnabled = false
    window.setBackgroundDrawable(BitmapDrawable())
    // Dismissing undoes what showing did: alpha goes from 0.7 back to 1.0, and the status bar mode
    // is reset when it was switched.
    window.setOnDismissListener {
      if (isAllClicked) {
        StatusBarUtil.setStatusMode(false, activity!!)
      }
      PopUpWindowUtil.setBackgroundAlpha(context!!, 1.0f)
    }
    val gridView = view.findViewById<GridView>(R.id.gridView)
    // The popup's own status bar spacer is sized to the status bar height, as initView does for
    // the fragment.
    if (BuildVersionUtil.isKitkatVersion) {
      val tvStatus = view.findViewById<View>(R.id.v_status)
      val linearParams = tvStatus?.layoutParams
      if (linearParams != null) {
        linearParams.height = StatusBarUtil.getStatusBarHeight(context!!)
      }
      tvStatus?.layoutParams = linearParams //设置状态栏的高度
    }
    gridView.adapter = LanguageAdapter2(context!!, languages, HomeTabSelectListener(window, this))
    window.showAtLocation(vp, Gravity.TOP, 0, 0)
    PopUpWindowUtil.setBackgroundAlpha(context!!, 0.7f)
    if (isAllClicked) {
      StatusBarUtil.setStatusMode(true, activity!!)
    }
  }

  /**
   * Closes the popup and moves the pager to index + 1, skipping the move when that page is already
   * showing; for example, the first language (index 0) is pager page 1, because page 0 is the home
   * page.
   */
  class HomeTabSelectListener(private val window: PopupWindow, private val fragment: HomeFragment) :
    TextIntListener {
    override fun onTextPair(id: String, name: String, index: Int) {
      window.dismiss()
      if (fragment.vp != null && fragment.vp.currentItem == index + 1) {
        return
      }
      fragment.vp?.apply {
        currentItem = index + 1
      }
    }
  }

  override fun onClick(v: View?) {
    when (v?.id) {
      R.id.iv_all -> showLanguagePopup(true)
    }
  }

  /**
   * 初始化状态栏
   */
  private fun initView() {
    // Without a context the status bar height cannot be read, and the all button gets no click
    // listener.
    if (context == null) {
      return
    }
    if (BuildVersionUtil.isKitkatVersion) {
      val linearParams = v_status?.layoutParams
      if (linearParams != null) {
        linearParams.height = StatusBarUtil.getStatusBarHeight(context!!)
      }
      v_status?.layoutParams = linearParams //设置状态栏的高度
    }
    iv_all.setOnClickListener(this)
  }
  /**
   * 判断是否需要加载数据
   */
  fun loadDataIfNeeded() {
    // Requests again only while no successful reply has arrived.
    if (languages == null) {
      requestAudioIndex()
    }
  }

}
