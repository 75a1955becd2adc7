/*
 * Shows the user's notices as a paged list that loads more at the bottom while pull-down refresh
 * is turned off. requestPage posts a token, the current time and a 14-row page request through
 * HttpUtil, passing code 1 for every page, and the handler stops the animations and hands bodies
 * to handleResponse. Because every page arrives with the same code, only the page field tells
 * handleResponse whether to replace rows through setData or append them through addData. Reload
 * and the refresh callback reset page to 1, load-more raises it and a -1 reply lowers it again.
 */
package com.priritro.mobile.language.personal.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message

import androidx.recyclerview.widget.LinearLayoutManager

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.priritro.mobile.language.R
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.base.BaseWhiteStatusBarActivity
import com.priritro.mobile.language.adapter3.NoticeAdapter
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.SettingUtil
import com.priritro.mobile.language.utils.ToastUtil
import com.priritro.mobile.language.view.LoginPopupWindow

import kotlinx.android.synthetic.main.activity_my_news.*

import org.xutils.http.RequestParams

class MyNewsActivity : BaseWhiteStatusBarActivity() {

    /**
     * Null until the first successful reply; this null check chooses between first-time setup and
     * updating.
     */
    private var adapter: NoticeAdapter? = null

    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            refreshLayout.finishLoadmore()
            refreshLayout.finishRefreshing()
            // Only -1, 0 and 1 are handled; any other code just stops the animations.
            when(msg.what){
                -1 -> {
                    // a failed load-more gives its page back, so the next one asks for it again
                    if (page > 1) page--
                    onLoadError(msg.arg1)
                }
                0 ->ToastUtil.showShort(R.string.msg_error)
                1 ->handleResponse(msg.obj.toString())
            }
        }
    }

    /**
     * handleResponse reads this field, not the request, to choose between replacing and appending
     * rows.
     */
    private var page = 1

    /**
     * Reload from the error view restarts at the first page.
     */
    override fun onReloadClick() {
        page = 1
        requestPage(page)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_news)
        setupViews()
        setupRefreshListener()
        requestPage(page)
    }

    private fun setupViews() {
        titleTt.text = "\u6211\u7684\u6d88\u606f"
        // Pull-down refresh is disabled, and load-more only works once handleResponse has enabled
        // it.
        refreshLayout.setEnableRefresh(false)

        startLoadPageView()
    }

    /**
     * The page parameter shadows the field, and the code given to HttpUtil is always 1.
     */
    private fun requestPage(page: Int) {
        try {
            val path = PathStore()
            path.putPojoValue("token", SettingUtil.getUserInfo()?.token)
            path.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
            path.putPageValue("pageno", page)
            path.putPageValue("pagerows", 14)
            val params = RequestParams()
            params.addBodyParameter("json", path.toJson())
            HttpUtil.sendPost(params, "https://203.0.113.10:8080/v2/app/user/selectMessageList", handler, 1, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {

        fun start(context: Context?) {
            // A null context returns without starting anything.
            context ?: return
            context.startActivity(Intent(context, MyNewsActivity::class.java))
        }
    }

    private fun handleResponse(r: String) {
        val path = PathStore(r)
        val success = "0000" == path.returnCode
        if (success) {

            // A missing list is treated as an empty page.
            val rowsList = path.list ?: ArrayList<Any>()
            val list = rowsList as ArrayList<Any>
            when (adapter) {
                // On the first success the adapter is built with this list; an empty list shows
                // the no-content view, otherwise the loading placeholder is removed.
                null -> {
                    rcv.setHasFixedSize(true)
                    adapter = NoticeAdapter(this@MyNewsActivity, list)
                    rcv.adapter = adapter
                    val layoutManager = LinearLayoutManager(this@MyNewsActivity)
                    rcv.layoutManager = layoutManager

                    if (list.isEmpty())
                        showNoContent(showNoContent = true, pageType = -1, content = "\u6682\u65e0\u6d88\u606f")
                    else
                        removeLoadPageView()
                }
                else -> {
                    removeLoadPageView()
                    when (page) {
                        1 -> {
                            // Page 1 passes the whole list to setData and then forces a full
                            // rebind.
                            adapter?.setData(list)
                            adapter?.notifyDataSetChanged()
                        }
                        else -> adapter?.addData(list)
                    }
                }
            }
            refreshLayout?.apply {
                // A page of at least 10 rows keeps load-more on; for example, 12 rows keeps it on
                // and 9 turns it off.
                setEnableLoadmore(list.size >= 10)
                setAutoLoadMore(list.size >= 10)
            }
        }

        else if (PathStore.CODE_THREE == path.returnCode) {
                // The login dialog opens and the loading view is left showing.
                LoginPopupWindow(false, true).show(supportFragmentManager, "loginDialog")
        }

        else {
                // Other codes show a failure toast and remove the loading view, and any rows
                // already shown stay.
                ToastUtil.showShort("\u6211\u7684\u6d88\u606f\u5217\u8868\u83b7\u53d6\u5931\u8d25")
                removeLoadPageView()
        }
    }

    private fun setupRefreshListener() {
        refreshLayout.setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout?) {
                super.onLoadMore(refreshLayout)
                // Page rises before the request so the reply is appended; a -1 reply steps it
                // back.
                ++page
                requestPage(page)
            }

            override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                super.onRefresh(refreshLayout)
                // Resets to page 1 so the reply goes through setData.
                page = 1
                requestPage(page)
            }
        })
    }
}
