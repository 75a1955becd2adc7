/*
 * Shows a paged list of video courses for one language that is passed in through intent extras,
 * with pull-to-refresh and load-more. Each load builds a JSON query in a PathStore and posts it
 * through HttpUtil with the activity's handler. The reply comes back to handleMessage with the
 * request type as msg.what, and onCoursesLoaded parses it. pageNo is shared state: the refresh
 * listener sets or raises it before a request, and onCoursesLoaded reads it to choose between
 * replacing rows and appending them. onCreate has to set the layout and read the extras before
 * initViews and the first load, because both use the title, the language id and the views.
 */
package com.priritro.mobile.language.course.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.priritro.mobile.language.R
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.base.BaseWhiteStatusBarActivity
import com.priritro.mobile.language.adapter2.CourseListAdapter2
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.ToastUtil
import kotlinx.android.synthetic.main.activity_courselist.*
import org.xutils.http.RequestParams

class CourseListActivity : BaseWhiteStatusBarActivity() {

    /**
     * Both are filled from the launching intent by readExtras, and a missing extra becomes an
     * empty string.
     */
    private var languageId: String = ""
    private var title: String = ""

    /**
     * Request types: each is passed to HttpUtil and comes back as msg.what so handleMessage can
     * route the reply.
     */
    val refreshType = 1
    val loadMoreType = 2
    /**
     * Sent as pagerows, and also the threshold that decides whether another page may exist.
     */
    private val pageRows = 10
    var pageNo = 1

    /**
     * On the first successful load this is set to the same list object that is handed to the
     * adapter; later pages are cleared into it or appended to it.
     */
    private var courseList: ArrayList<HashMap<String, Any>>? = null
    private var courseAdapter: CourseListAdapter2? = null

    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        // Every reply ends both the refresh and the load-more animation, whichever one started the
        // request.
        override fun handleMessage(msg: Message) {
            refreshLayout?.finishLoadmore()
            refreshLayout?.finishRefreshing()

            when (msg.what) {
                0 -> ToastUtil.showShort(R.string.get_data_fail)
                -1 -> {
                    // a failed load-more gives its page back, so the next one asks for it again
                    if (pageNo > 1) pageNo--
                    onLoadError(msg.arg1)
                }
                // Both request types share one parser, which reads pageNo rather than msg.what to
                // tell a refresh from a load-more.
                refreshType -> onCoursesLoaded(msg.obj.toString())
                loadMoreType -> onCoursesLoaded(msg.obj.toString())
            }
        }
    }

    private fun readExtras() {
        languageId = intent?.getStringExtra("languageId") ?: ""
        title = intent?.getStringExtra("title") ?: ""
    }

    @SuppressLint("WrongViewCast")
    private fun initViews() {
        findViewById<TextView>(R.id.tv_title).setText(title)
        refreshLayout.setEnableOverScroll(true)
        refreshLayout.setOverScrollTopShow(false)
        refreshLayout.setFloatRefresh(true)
        startLoadPageView()
    }

    /**
     * type becomes the reply's message code. A failure of either kind comes back as -1.
     */
    private fun loadCourses(page: Int, type: Int) {
        try {
            val paramStore = PathStore()
            paramStore.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
            paramStore.putPageValue("pageno", page)
            paramStore.putPageValue("pagerows", pageRows)
            paramStore.putPojoValue("languageId", languageId)
            paramStore.putPojoValue("courseType", "video")
            paramStore.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
            val params = RequestParams("https://203.0.113.10:8080/v2/app/course/selectCoursesByLanguageId")
            params.addQueryStringParameter("json", paramStore.toJson())
            HttpUtil.sendPost(params, "https://203.0.113.10:8080/v2/app/course/selectCoursesByLanguageId", handler, type, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onCoursesLoaded(json: String) {
        val responseStore = PathStore(json)
        if (PathStore.CODE_ZERO == responseStore.getReturnCode()) {
            // A missing list is treated as an empty page, so the first load shows the empty state
            // instead of failing.
            val list: ArrayList<HashMap<String, Any>> = if (responseStore.getList() == null) {
                ArrayList()
            } else {
                responseStore.getList() as ArrayList<HashMap<String, Any>>
            }
            // The first successful reply wires up the RecyclerView; later replies reuse the
            // adapter.
            if (courseAdapter == null) {
                this.courseList = list
                courseAdapter = CourseListAdapter2(this, list)
                rcv.adapter = courseAdapter
                rcv.setHasFixedSize(true)
                rcv.layoutManager = LinearLayoutManager(this)
                if (list.isEmpty()) {
                    showNoContent(true, -1, "还没有课程")
                } else {
                    removeLoadPageView()
                }
            } else {
                removeLoadPageView()
                // On page 1 the rows are replaced in place; later pages are appended. For example,
                // if the adapter reports 20 items after page 2 brings 10, the insert is reported
                // at position 10 for 10 items.
                if (pageNo == 1) {
                    this.courseList?.clear()
                    courseList?.addAll(list)
                    courseAdapter?.notifyDataSetChanged()
                } else {
                    courseList?.addAll(list)
                    courseAdapter?.let { adapter ->
                        adapter.notifyItemRangeInserted(adapter.itemCount - list.size, list.size)
                    }
                }
            }
            refreshLayout?.let {
                // A full page of 10 rows keeps load-more on; a shorter page, such as 7 rows, turns
                // it off as the last page.
                val hasMore = list.size >= pageRows
                it.setEnableLoadmore(hasMore)
                it.setAutoLoadMore(hasMore)
            }
        } else {
            ToastUtil.showShort("课程列表获取失败")
            removeLoadPageView()
        }
    }

    private fun initRefreshListener() {
        refreshLayout.setOnRefreshListener(
            object : RefreshListenerAdapter() {
                override fun onLoadMore(refreshLayout: TwinklingRefreshLayout?) {
                    super.onLoadMore(refreshLayout)
                    //加载更多
                    pageNo += 1
                    // pageNo is raised before the request, and handleMessage lowers it again if
                    // the load fails.
                    loadCourses(pageNo, loadMoreType)
                }

                override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                    super.onRefresh(refreshLayout)
                    //加载最新数据
                    pageNo = 1
                    loadCourses(pageNo, refreshType)
                }
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_courselist)
        readExtras()
        initViews()
        initRefreshListener()
        loadCourses(pageNo, refreshType)
    }


    companion object {

        fun start(
            context: Context?,
            languageId: String,
            title: String
        ) {
            // A null context is ignored, so callers need not check it.
            context ?: return

            context.startActivity(
                Intent(context, CourseListActivity::class.java).apply {
                    putExtra("languageId", languageId)
                    putExtra("title", title)
                }
            )
        }
    }

}
