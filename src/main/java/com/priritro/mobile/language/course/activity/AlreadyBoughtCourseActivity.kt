/*
 * Shows the signed-in user's purchased courses as a paged list with pull-to-refresh and load-more.
 * Every load goes through loadOrders, which posts the page number, a page size of 10, the token
 * and the current time as one JSON body parameter. The reply comes back on the handler, which
 * hands the response text to handleOrderList. The page field is shared state: refresh and reload
 * reset it to 1, and load-more increments it before requesting. handleOrderList reads it to decide
 * whether to replace or append the rows.
 */
package com.priritro.mobile.language.course.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.priritro.mobile.language.R
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.base.BaseWhiteStatusBarActivity
import com.priritro.mobile.language.adapter2.CourseTypeListAdapter
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.SettingUtil
import com.priritro.mobile.language.utils.ToastUtil
import com.priritro.mobile.language.view.LoginPopupWindow

import kotlinx.android.synthetic.main.activity_already_bought_course.*

import org.xutils.http.RequestParams

class AlreadyBoughtCourseActivity : BaseWhiteStatusBarActivity(), View.OnClickListener {

    /**
     * The last page requested, starting at 1. It must be updated before loadOrders is called,
     * because handleOrderList reads it when the reply arrives.
     */
    var page = 1

    private var adapter: CourseTypeListAdapter? = null

    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        // Both refresh indicators are stopped first, so the spinner ends whatever the outcome. For
        // what -1, arg1 carries an error code; 0 means a connectivity failure; 1 carries the
        // response text in obj.
        override fun handleMessage(msg: Message) {
            refreshLayout?.finishLoadmore()
            refreshLayout?.finishRefreshing()
            when (msg.what) {
                -1 -> {
                    // a failed load-more gives its page back, so the next one asks for it again
                    if (page > 1) page--
                    onLoadError(msg.arg1)
                }
                0 -> {
                    ToastUtil.showShort(R.string.place_check_internet)
                }
                1 -> {
                    handleOrderList(msg.obj.toString())
                }
            }
        }
    }

    private fun initViews() {
        titleTt.text = "我的课程"
        refreshLayout.setFloatRefresh(true)
        startLoadPageView()
    }

    private fun loadOrders(page: Int) {
        try {
            val loadOrdersPath = PathStore()
            loadOrdersPath.putPageValue("pageno", page)
            // This page size of 10 matches the threshold in handleOrderList that decides whether
            // more pages may exist.
            loadOrdersPath.putPageValue("pagerows", 10)
            loadOrdersPath.putPojoValue("token", SettingUtil.getUserInfo()?.token)
            loadOrdersPath.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
            val requestParams = RequestParams()
            requestParams.addBodyParameter("json", loadOrdersPath.toJson())
            HttpUtil.sendPost(requestParams, "https://203.0.113.10:8080/v2/app/order/orderList", handler, 1, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun handleOrderList(result: String) {
        val orderPath = PathStore(result)
        if (PathStore.CODE_ZERO == orderPath.returnCode) {
            // A missing list is treated as empty, so the adapter and the load-more check still
            // run.
            val orderList: ArrayList<Any> = if (orderPath.list == null) ArrayList() else orderPath.list as ArrayList<Any>
            // The first successful reply builds the adapter and attaches it to the list. When that
            // reply is empty, the no-content view is shown instead of the loading view being
            // removed.
            if (this.adapter == null) {
                adapter = CourseTypeListAdapter(this, orderList)
                val layoutManager = LinearLayoutManager(this)
                rcv?.layoutManager = layoutManager
                rcv?.setHasFixedSize(true)
                rcv?.adapter = adapter
                if (orderList.isEmpty()) { // 个人订单页空布局
                    showNoContent(true, -1, "还没有选购课程")
                } else {
                    removeLoadPageView()
                }
            } else {
                removeLoadPageView()
                // Page 1 comes from refresh or reload and replaces the rows; higher pages come
                // from load-more and are appended.
                if (page == 1) {
                    adapter?.setData(orderList)
                } else {
                    adapter?.addData(orderList)
                }
            }

            refreshLayout?.apply {
                // Only a full page suggests more may follow. For example, a reply of 7 rows
                // disables load-more, so no further page is requested.
                setEnableLoadmore(orderList.size >= 10)
                setAutoLoadMore(orderList.size >= 10)
            }
        } else if (PathStore.CODE_THREE == orderPath.returnCode) {
            val loginDialogFragment = LoginPopupWindow(false, true)
            loginDialogFragment.show(this.supportFragmentManager, "loginDialog")
        } else {
            ToastUtil.showShort("数据列表获取失败")
            // Any other code removes the loading view, so the screen does not stay stuck on it.
            removeLoadPageView()
        }
    }

    private fun initRefresh() {
        refreshLayout?.setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout?) {
                super.onLoadMore(refreshLayout)
                page += 1
                loadOrders(page)
            }

            override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                super.onRefresh(refreshLayout)
                page = 1
                loadOrders(page)
            }
        })
    }

    override fun onReloadClick() {
        page = 1
        loadOrders(page)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_already_bought_course)
        initViews()
        initRefresh()
        loadOrders(page)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops queued replies, so handleMessage does not touch views after the activity is gone.
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        fun start(context: Context?) {
            if (context == null) return
            context.startActivity(Intent(context, AlreadyBoughtCourseActivity::class.java))
        }
    }
}
