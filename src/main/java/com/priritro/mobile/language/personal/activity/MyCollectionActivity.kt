/*
 * Shows the signed-in user's collected courses in a paged list with pull-to-refresh and load-more,
 * and lets the user pick entries and delete them in one request. Each request goes out through
 * HttpUtil with the activity's handler as callback, and handleMessage dispatches on msg.what to
 * either the list handler or the delete-result branch. Two pieces of state are shared: page, which
 * the refresh listeners reset or advance before each request, and selectItems, which adapter
 * callbacks, select-all and long-press fill and which the delete request and the later row removal
 * read. Edit mode is entered and left through fl_btn, back, or a successful delete, and each of
 * these paths clears selectItems and switches the bottom bar and pull-to-refresh together.
 */
package com.priritro.mobile.language.personal.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.view.animation.AnimationUtils

import androidx.recyclerview.widget.LinearLayoutManager

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.priritro.mobile.language.R
import com.priritro.mobile.language.adapter3.CourseAdapter
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.base.BaseWhiteStatusBarActivity
import com.priritro.mobile.language.base.listener.TextIntListener
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.SettingUtil
import com.priritro.mobile.language.utils.ToastUtil
import com.priritro.mobile.language.view.DoubleChoiceDialogFragment
import com.priritro.mobile.language.view.LoadingNormalDialogFragment
import com.priritro.mobile.language.view.LoginPopupWindow

import kotlinx.android.synthetic.main.activity_my_collection.*

import org.xutils.http.RequestParams

class MyCollectionActivity : BaseWhiteStatusBarActivity(), View.OnClickListener {

    private var adapter: CourseAdapter? = null
    /**
     * Page number of the most recent request, starting at 1. Page 1 replaces the list and higher
     * pages append to it.
     */
    private var page = 1
    /**
     * Maps item id to its adapter position. The keys are sent to the server on delete, and the
     * values pick which rows to remove after success. Selecting an id a second time overwrites its
     * position.
     */
    private var selectItems = hashMapOf<String, Int>()
    /**
     * Created on first use and then reused for every later show and dismiss.
     */
    private var loadingDialog: LoadingNormalDialogFragment? = null

    /**
     * Built while the activity is constructed, so its messages run on that thread, and
     * handleMessage can touch views directly.
     */
    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // Both indicators are stopped for every message kind, so a failed request never leaves
            // the spinner running.
            refreshLayout.finishLoadmore()
            refreshLayout.finishRefreshing()

            // -1: load error, 0: request failed, 1: collection list result, 2: batch delete result
            when (msg.what) {
                -1 -> {
                    // a failed load-more gives its page back, so the next one asks for it again
                    if (page > 1) page--
                    onLoadError(msg.arg1)
                }
                // This is also the failure path for a batch delete, so the loading dialog shown by
                // requestBatchDelete is hidden here.
                0 -> {
                    ToastUtil.showShort(R.string.interface_failed)
                    showLoading(false)
                }
                1 -> handleCollectList(msg.obj.toString())
                2 -> {
                    showLoading(false)
                    val pathStore = PathStore(msg.obj.toString())
                    if ("0000" == pathStore.returnCode) {
                        // Must run before selectItems.clear(), because removeSelectedFromAdapter
                        // reads the stored positions.
                        removeSelectedFromAdapter()
                        adapter?.setEditMode(false, true)
                        selectItems.clear()
                        setDeleteMode(false)
                        refreshLayout.setEnableRefresh(true)
                    } else if (PathStore.CODE_THREE == pathStore.returnCode) {
                        // The selection is left as it was, so the user can retry the delete after
                        // logging in.
                        val loginPopupWindow = LoginPopupWindow(false, true)
                        loginPopupWindow.show(supportFragmentManager, "loginDialog")
                    } else {
                        ToastUtil.showShort("收藏记录删除失败")
                    }
                }
            }
        }
    }

    override fun onReloadClick() {
        // Reloading always starts again from the first page.
        page = 1
        requestCollectList(page)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_collection)
        // initRefresh shows the load-page view before the first request, and handleCollectList
        // later removes it or swaps in the empty view.
        initRefresh()
        setupListeners()
        requestCollectList(page)
    }

    private fun initRefresh() {
        refreshLayout.setFloatRefresh(true)
        startLoadPageView()
    }

    private fun setupListeners() {
        backRl.setOnClickListener(this)
        fl_btn.setOnClickListener(this)
        tv_all_select.setOnClickListener(this)
        tv_delete.setOnClickListener(this)
        // Stays disabled until updateSelectionUi sees a non-empty selection.
        tv_delete.isEnabled = false
        refreshLayout.setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout?) {
                super.onLoadMore(refreshLayout)
                // The page is advanced before the request. The -1 branch of the handler moves it
                // back if the load fails.
                page += 1
                requestCollectList(page)
            }

            override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                super.onRefresh(refreshLayout)
                page = 1
                requestCollectList(page)
            }
        })
    }

    private fun requestCollectList(pageno: Int) {
        try {
            val pathStore = PathStore()
            pathStore.putPojoValue("token", SettingUtil.getUserInfo()?.token)
            pathStore.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
            pathStore.putPageValue("pageno", pageno)
            // The 14 rows asked for here match the 14 threshold in handleCollectList that decides
            // whether load-more stays on. Change both together.
            pathStore.putPageValue("pagerows", 14)
            val params = RequestParams()
            params.addBodyParameter("json", pathStore.toJson())
            // What 1 routes the response to handleCollectList. Only this call passes the trailing
            // true.
            HttpUtil.sendPost(params, "https://203.0.113.10:8080/v2/app/course/selectCourseCollectList", handler, 1, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun requestBatchDelete() {
        try {
            showLoading(true)
            val pathStore = PathStore()
            pathStore.putPojoValue("token", SettingUtil.getUserInfo()?.token)
            pathStore.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
            // Only the ids are sent, and their order follows HashMap iteration.
            pathStore.putList(selectItems.keys.toList())
            val params = RequestParams()
            params.addBodyParameter("json", pathStore.toJson())
            // What 2 routes the reply to the delete-result branch of the handler.
            HttpUtil.sendPost(params, "https://203.0.113.10:8080/v2/app/course/batchDelCollect", handler, 2)
        } catch (e: Exception) {
            e.printStackTrace()
            // No response will arrive after an exception, so the dialog is closed here.
            showLoading(false)
        }
    }

    @SuppressLint("WrongConstant")
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.backRl -> super.onBackPressed()
            R.id.tv_all_select -> {
                // The current label text serves as the select-all state: one value checks every
                // row and fills the map from the adapter, the other unchecks them all and empties
                // the map.
                if (tv_all_select.text.toString() == "全选") {
                    adapter?.setAllCheckState("1")
                    adapter?.fillSelectMap(selectItems)
                } else {
                    adapter?.setAllCheckState("")
                    selectItems.clear()
                }
                updateSelectionUi()
            }
            R.id.fl_btn -> {
                // Does nothing until the adapter exists and holds at least one item.
                if (adapter != null && adapter!!.itemCount >= 1) {
                    // The visibility of tv_ok is the edit-mode flag read here and in
                    // onBackPressed.
                    if (tv_ok.visibility == View.VISIBLE) {
                        tv_ok.visibility = View.GONE
                        iv_delete.visibility = View.VISIBLE
                        // The emptiness check is taken before clear(), so the adapter learns
                        // whether anything was selected.
                        adapter?.setEditMode(false, selectItems.isEmpty())
                        selectItems.clear()
                        setDeleteMode(false)
                        refreshLayout.setEnableRefresh(true)
                    } else {
                        tv_ok.visibility = View.VISIBLE
                        iv_delete.visibility = View.GONE
                        adapter?.setEditMode(true, selectItems.isEmpty())
                        selectItems.clear()
                        setDeleteMode(true)
                        // Refresh is turned off in edit mode, so a reload cannot replace the rows
                        // while selectItems holds their positions.
                        refreshLayout.setEnableRefresh(false)
                    }
                    updateSelectionUi()
                }
            }
            R.id.tv_delete -> {
                // The delete only starts when the user confirms in the dialog.
                val doubleChoiceDialogFragment = DoubleChoiceDialogFragment(
                    itemClick = { requestBatchDelete() },
                    content = "确定删除选中的收藏记录?",
                    okStr = "确定"
                )
                doubleChoiceDialogFragment.show(supportFragmentManager, "MyCollection")
            }
        }
    }

    @SuppressLint("WrongConstant")
    override fun onBackPressed() {
        // In edit mode, back first leaves edit mode, and a second press closes the screen.
        if (adapter != null && tv_ok.visibility == View.VISIBLE) {
            tv_ok.visibility = View.GONE
            iv_delete.visibility = View.VISIBLE
            adapter?.setEditMode(false, selectItems.isEmpty())
            selectItems.clear()
            setDeleteMode(false)
            refreshLayout.setEnableRefresh(true)
        } else {
            super.onBackPressed()
        }
    }

    private fun removeSelectedFromAdapter() {
        val positions = selectItems.values.toMutableList()
        adapter?.removeItems(positions)
    }

    private fun handleCollectList(responseText: String) {
        val pathStore = PathStore(responseText)
        if ("0000" == pathStore.returnCode) {
            // A null list is treated as an empty page. The cast is unchecked.
            val courseList = if (pathStore.list == null) arrayListOf<Any>() else pathStore.list as ArrayList<Any>
            // The adapter and its listeners are built only on the first successful response, and
            // later responses feed data into the same adapter.
            if (adapter == null) {
                rcv.setHasFixedSize(true)
                adapter = CourseAdapter(this@MyCollectionActivity, courseList)
                adapter?.setClickCollectListener(object : TextIntListener {
                    override fun onTextPair(id: String, name: String, value: Int) {
                        // "1" marks the row as checked. Any other value unchecks it and drops its
                        // id from the map.
                        if ("1" == name) {
                            selectItems[id] = value
                        } else {
                            selectItems.remove(id)
                        }
                        updateSelectionUi()
                    }
                })
                adapter?.setLongClickCollectListener(object : TextIntListener {
                    override fun onTextPair(id: String, name: String, value: Int) {
                        // A long-press replaces any earlier selection with this single row, so the
                        // confirm dialog deletes just that item.
                        selectItems.clear()
                        selectItems[id] = value
                        val doubleChoiceDialogFragment = DoubleChoiceDialogFragment(
                            itemClick = { requestBatchDelete() },
                            content = "确定删除当前选中的收藏记录?",
                            okStr = "确定"
                        )
                        doubleChoiceDialogFragment.show(supportFragmentManager, "MyCollection")
                    }
                })
                rcv.adapter = adapter
                val linearLayoutManager = LinearLayoutManager(this)
                rcv.layoutManager = linearLayoutManager
                // An empty first page swaps the loading view for the empty-list view.
                if (courseList.isEmpty()) {
                    showNoContent(true, -1, "暂无收藏")
                } else {
                    removeLoadPageView()
                }
            } else {
                removeLoadPageView()
                // A refresh or reload resets page to 1, which replaces all rows. Any higher page
                // is appended.
                if (page == 1) {
                    adapter?.setData(courseList)
                    adapter?.notifyDataSetChanged()
                } else {
                    adapter?.addData(courseList)
                }
            }
            if (refreshLayout != null) {
                // A full page of 14 rows keeps load-more and auto-load on. A page of 9 rows turns
                // both off, because it is taken as the last page.
                refreshLayout.setEnableLoadmore(courseList.size >= 14)
                refreshLayout.setAutoLoadMore(courseList.size >= 14)
            }
        } else if (PathStore.CODE_THREE == pathStore.returnCode) {
            // The load-page view is left in place on this branch.
            val loginPopupWindow = LoginPopupWindow(false, true)
            loginPopupWindow.show(supportFragmentManager, "loginDialog")
        } else {
            ToastUtil.showShort("我的收藏列表获取失败")
            removeLoadPageView()
        }
    }

    private fun updateSelectionUi() {
        // The delete button is enabled only while at least one item is selected.
        tv_delete.isEnabled = selectItems.isNotEmpty()
        // The label switches to its cancel text when the adapter reports the selection count as
        // its footer position, and otherwise shows its select-all text.
        if (adapter?.isFooterPosition(selectItems.size) == true) {
            tv_all_select.text = "取消全选"
        } else {
            tv_all_select.text = "全选"
        }
    }

    @SuppressLint("WrongConstant")
    private fun setDeleteMode(show: Boolean) {
        // Clearing first keeps a quick re-toggle from running over an animation that is still
        // playing.
        ll_to_delete.clearAnimation()
        if (show) {
            val animation = AnimationUtils.loadAnimation(this, R.anim.push_up_in_fast_anim)
            ll_to_delete.startAnimation(animation)
            ll_to_delete.visibility = View.VISIBLE
            tv_ok.visibility = View.VISIBLE
            iv_delete.visibility = View.GONE
        } else {
            val animation = AnimationUtils.loadAnimation(this, R.anim.push_up_out_fast_anim)
            ll_to_delete.startAnimation(animation)
            ll_to_delete.visibility = View.GONE
            tv_ok.visibility = View.GONE
            iv_delete.visibility = View.VISIBLE
        }
    }

    private fun showLoading(show: Boolean, message: String? = null) {
        if (show) {
            // The default text is set only when the dialog is created, so content from an earlier
            // message carries over to later calls made without one.
            if (loadingDialog == null) {
                loadingDialog = LoadingNormalDialogFragment(false)
                loadingDialog?.setContent("请求删除中，请稍等...")
            }
            if (TextUtils.isEmpty(message).not()) {
                loadingDialog?.setContent(message!!)
            }
            loadingDialog?.show(supportFragmentManager, "MyCollection")
        } else {
            loadingDialog?.dismiss()
        }
    }

    companion object {
        fun start(context: Context?) {
            // A null context returns without starting anything.
            if (context == null) return
            val intent = Intent(context, MyCollectionActivity::class.java)
            context.startActivity(intent)
        }
    }
}
