/*
 * Shows the user's leave messages as a paged pull-to-refresh list. fetchMessages posts a token,
 * the current time and a page request through HttpUtil with the handler attached; the handler
 * stops the refresh and load-more animations and passes successful bodies to handleResponse.
 * handleResponse builds the adapter on the first successful reply, then replaces or appends rows
 * according to the page field. That field is shared by the refresh callbacks, the reload button,
 * the event subscriber and the handler, so it must already hold the requested page when the reply
 * arrives. A NewReplyEvent from EventBus reloads the first page, and onDestroy undoes the
 * registration.
 */
package com.priritro.mobile.language.personal.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.priritro.mobile.language.R
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.base.BaseWhiteStatusBarActivity
import com.priritro.mobile.language.base.event.NewReplyEvent
import com.priritro.mobile.language.adapter3.LeaveMessageAdapter
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.SettingUtil
import com.priritro.mobile.language.utils.ToastUtil
import com.priritro.mobile.language.view.LoginPopupWindow

import kotlinx.android.synthetic.main.activity_my_leave_message.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.xutils.http.RequestParams

class MyLeaveMessageActivity : BaseWhiteStatusBarActivity(), View.OnClickListener {

    /**
     * Holds the same list object given to the adapter on the first reply; later pages are cleared
     * into or appended to it before the adapter is notified, and it stays null until then.
     */
    private var messages: ArrayList<HashMap<String, Any>>? = null

    /**
     * Null until the first successful response; handleResponse uses that null to choose between
     * first-time setup and updating.
     */
    private var adapter: LeaveMessageAdapter? = null

    /**
     * Created with no Looper argument on the activity's thread, so handleMessage runs on the main
     * thread and can touch views directly.
     */
    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // Both finish calls run before any branch, so the spinners stop whatever the reply
            // was.
            refreshLayout.finishLoadmore()
            refreshLayout.finishRefreshing()
            // 1 = first page / refresh, 2 = next page
            when (msg.what) {
                -1 -> {
                    // a failed load-more gives its page back, so the next one asks for it again
                    if (page > 1) page--
                    onLoadError(msg.arg1)
                }
                // Code 0 only shows a generic error toast and leaves the page views as they are.
                0 -> ToastUtil.showShort(R.string.msg_error)
                // Codes 1 and 2 both end here; the page field, not the code, decides whether rows
                // are replaced or appended.
                1 -> handleResponse(msg.obj.toString())
                2 -> handleResponse(msg.obj.toString())
            }
        }
    }

    /**
     * Page last requested, starting at 1; load-more raises it before sending and a -1 reply lowers
     * it, e.g. a failed page 3 returns it to 2.
     */
    var page = 1

    /**
     * Reload from the error view restarts at the first page with code 1.
     */
    override fun onReloadClick() {
        page = 1
        fetchMessages(page, 1)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.sendTv -> {
                SponsorMessageActivity.start(this)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContentView must come first because setupViews and the handler reach views through
        // this layout's synthetic properties.
        setContentView(R.layout.activity_my_leave_message)
        setupViews()
        setupRefreshListener()
        fetchMessages(page, 1)
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Drops queued replies so handleMessage cannot run against a destroyed activity.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Delivered on the main thread; when page is above 1 the event is ignored and the loaded pages
     * stay as they are.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNewReplyEvent(event: NewReplyEvent) {
        if (page == 1) {
            fetchMessages(page, 1)
        }
    }

    /**
     * The sendTv text button leads to SponsorMessageActivity through onClick; the loading
     * placeholder stays up until the first reply.
     */
    private fun setupViews() {
        findViewById<TextView>(R.id.titleTt).text = "\u6211\u7684\u7559\u8a00"
        val sendTv = findViewById<RelativeLayout>(R.id.sendTv)
        val textView = TextView(this)
        textView.text = "\u53d1\u8d77\u7559\u8a00"
        textView.setTextColor(resources.getColor(R.color.text_blue))
        textView.setTextSize(13f)
        sendTv.addView(textView)
        sendTv.setOnClickListener(this)

        refreshLayout.setEnableOverScroll(true)
        refreshLayout.setOverScrollTopShow(false)
        refreshLayout.setFloatRefresh(true)

        startLoadPageView()
    }

    /**
     * Sends 10 rows per page; the what argument is handed to HttpUtil with the handler, and this
     * page parameter shadows the field.
     */
    private fun fetchMessages(page: Int, what: Int) {
        try {
            val path = PathStore()
            path.putPojoValue("token", SettingUtil.getUserInfo()?.token)
            path.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
            path.putPageValue("pageno", page)
            path.putPageValue("pagerows", 10)
            val params = RequestParams()
            params.addBodyParameter("json", path.toJson())
            HttpUtil.sendPost(params, "https://203.0.113.10:8080/v2/app/reply/selectUserMessages", handler, what, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Parses r with PathStore and branches on returnCode: "0000" shows rows, CODE_THREE opens the
     * login dialog, anything else toasts and removes the loading view.
     */
    private fun handleResponse(r: String) {
        val path = PathStore(r)
        val success = "0000" == path.returnCode
        if (success) {
            // A null list is treated as an empty page.
            val rowsList = path.list ?: ArrayList<HashMap<String, Any>>()
            val list = rowsList as ArrayList<HashMap<String, Any>>
            when (adapter) {
                null -> {
                    messages = list
                    rcv.setHasFixedSize(true)
                    adapter = LeaveMessageAdapter(this@MyLeaveMessageActivity, list)
                    rcv.adapter = adapter
                    val layoutManager = LinearLayoutManager(this@MyLeaveMessageActivity)
                    rcv.layoutManager = layoutManager
                    // An empty first result shows the no-content view instead of removing the
                    // placeholder.
                    if (list.isEmpty())
                        showNoContent(showNoContent = true, pageType = -1, content = "\u6682\u65e0\u7559\u8a00")
                    else
                        removeLoadPageView()
                }
                else -> {
                    removeLoadPageView()
                    when (page) {
                        1 -> {
                            // Clearing and refilling keeps messages as the same object instead of
                            // replacing it.
                            messages?.clear()
                            messages?.addAll(list)
                            adapter?.notifyDataSetChanged()
                        }
                        else -> {
                            messages?.addAll(list)
                            adapter?.apply {
                                // Rows are already appended, so the range starts at itemCount
                                // minus the new rows; with itemCount 14 after adding 4, positions
                                // 10 to 13 are inserted.
                                notifyItemRangeInserted(adapter!!.itemCount - list.size, list.size)
                            }
                        }
                    }
                }
            }
            refreshLayout?.apply {
                // A page under 10 rows is taken as the last and turns load-more off; a full page
                // of 10, including after a refresh, turns it back on.
                setEnableLoadmore(list.size >= 10)
                setAutoLoadMore(list.size >= 10)
            }
        } else if (PathStore.CODE_THREE == path.returnCode) {
            // The login dialog opens and the loading view is left in place.
            LoginPopupWindow(false, true).show(supportFragmentManager, "loginDialog")
        } else {
            ToastUtil.showShort("\u6211\u7684\u7559\u8a00\u5217\u8868\u83b7\u53d6\u5931\u8d25")
            removeLoadPageView()
        }
    }

    private fun setupRefreshListener() {
        refreshLayout.setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout?) {
                super.onLoadMore(refreshLayout)
                // Page rises before the request so handleResponse sees page above 1 and appends.
                ++page
                fetchMessages(page, 2)
            }

            override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                super.onRefresh(refreshLayout)
                // Refresh resets to page 1 so the reply replaces the list.
                page = 1
                fetchMessages(page, 1)
            }
        })
    }

    companion object {

        fun start(context: Context) {
            context.startActivity(Intent(context, MyLeaveMessageActivity::class.java))
        }
    }
}
