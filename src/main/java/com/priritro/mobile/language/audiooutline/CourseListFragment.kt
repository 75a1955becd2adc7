/*
 * Shows one language's audio courses as a paged two-column grid loaded from the server. A request
 * starts when the fragment is shown with a language id and no adapter yet, at the next onStart
 * after a visibility hint that could not load at once, on pull-to-refresh, on load-more, or from
 * the loading view's reload button. Each request builds a PathStore query and passes the handler
 * to HttpUtil.sendPost. The shared page counter and the adapter decide whether a reply builds the
 * grid, replaces the rows or appends to them.
 */
package com.priritro.mobile.language.audiooutline

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.blankj.utilcode.util.LogUtils
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.priritro.mobile.language.R
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.adapter.CourseAdapter
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.ToastUtil
import com.priritro.mobile.language.view.PageLoadingView
import kotlinx.android.synthetic.main.fragment_audio_course_list.*
import org.xutils.http.RequestParams

/**
 * Created through newInstance, so the language id and title arrive through the arguments bundle
 * and survive recreation, which uses the public no-argument constructor.
 */
class CourseListFragment : Fragment() {
    /**
     * newInstance stores both strings under these keys and onCreate reads them back with the same
     * keys, so renaming one side alone leaves languageId null and title empty.
     */
    companion object {
        private val LANGUAGE_ID_KEY = "languageId"
        fun newInstance(languageId: String, name: String): CourseListFragment {
            return CourseListFragment().apply {
                val bundle = Bundle()
                bundle.putString(LANGUAGE_ID_KEY, languageId)
                bundle.putString("name", name)
                arguments = bundle
            }
        }
    }

    /**
     * Null until onCreate reads the arguments; while it is null or empty, setUserVisibleHint never
     * requests.
     */
    private var languageId: String? = null
    private var title: String? = null
    private var loadingView: PageLoadingView? = null
    private var adapter: CourseAdapter? = null
    /**
     * Set when the fragment becomes visible but cannot load at once; onStart consumes it and
     * requests the current page.
     */
    private var needsLoad = false

    /**
     * Every message stops both refresh indicators before anything else, so a failed request never
     * leaves a spinner running.
     */
    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            refreshLayout?.finishLoadmore()
            refreshLayout?.finishRefreshing()
            // Code 1 carries the reply text in obj, code -1 passes arg1 to showError, and code 0
            // only toasts error_not_token; any other code just stops the indicators.
            when (msg.what) {
                1 -> {
                    handleResponse(msg.obj.toString())
                }
                -1 -> {
                    // a failed load-more gives its page back, so the next one asks for it again
                    if (page > 1) page--
                    showError(msg.arg1)
                }
                0 -> {
                    ToastUtil.showShort(R.string.error_not_token)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_audio_course_list, container, false)
    }

    /**
     * A missing title falls back to an empty string, but a missing language id stays null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            languageId = arguments!!.getString(LANGUAGE_ID_KEY)
            title = arguments!!.getString("name") ?: ""
        }
    }

    /**
     * The synthetic refreshLayout only resolves once the view exists, which is why setup waits for
     * this callback.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initView()
        setListener()
    }

    private fun initView() {
        refreshLayout.setFloatRefresh(true)
    }

    /**
     * Rows asked for per request; a reply shorter than this is taken as the last page and turns
     * load-more off.
     */
    private val pageSize = 10
    /**
     * Last requested page, shared by refresh, load-more, reload and the handler; handleResponse
     * reads it to choose between replacing and appending, so it must still hold the requested page
     * when the reply arrives.
     */
    var page = 1

    private fun setListener() {
        refreshLayout?.setOnRefreshListener(object : RefreshListenerAdapter() {
            //下拉刷新
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                super.onRefresh(refreshLayout)
                // Resetting to 1 makes the reply replace the adapter rows through setData instead
                // of appending.
                page = 1
                requestCourses(page)
            }

            //上拉加载
            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout?) {
                super.onLoadMore(refreshLayout)
                // Page is advanced before the request and rolled back if it fails, so the next
                // load-more asks for the failed page again.
                page++
                requestCourses(page)
            }
        })
    }

    /**
     * The whole query goes out as JSON in a single json query parameter, and the handler and code
     * 1 are passed along, which handleMessage treats as reply text to parse. An exception only
     * hides the loading view; it does not finish the refresh indicators.
     */
    private fun requestCourses(page: Int) {
        try {
            val pathStore = PathStore()
            pathStore.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
            pathStore.putPageValue("pageno", page)
            pathStore.putPageValue("pagerows", pageSize)
            pathStore.putPojoValue("languageId", languageId)
            pathStore.putPojoValue("courseType", "audio")
            pathStore.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
            val requestMap = RequestParams()
            requestMap.addQueryStringParameter("json", pathStore.toJson())
            HttpUtil.sendPost(
                requestMap,
                "https://203.0.113.10:8080/v2/app/course/selectCoursesByLanguageId",
                handler,
                1,
                true
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
            hideLoading()
        }
    }

    /**
     * Switches the loading view, if any, to its network error state; only codes 0, 404 and 500 get
     * a toast.
     */
    fun showError(errorCode: Int) {
        loadingView?.setNetLoadError()
        when (errorCode) {
            0 ->
                ToastUtil.showShort("网络连接不可用")
            404 ->
                ToastUtil.showShort("请求失败")
            500 ->
                ToastUtil.showShort("请求超时，请重新请求！")
        }
    }

    @SuppressLint("WrongConstant")
    private fun handleResponse(result: String?) {
        // A reply that arrives after the fragment has been detached is dropped.
        if (context == null) return
        val pathStore = PathStore(result)
        if (PathStore.CODE_ZERO == pathStore.returnCode) {
            // A null list is handled as an empty page.
            val list = if (pathStore.list == null) ArrayList<Any>() else pathStore.list as ArrayList<Any>
            LogUtils.e("adapter:$languageId:${adapter == null}")
            // An empty first reply shows the no-content view and builds no adapter, so the next
            // visibility hint can request again.
            if (list.isEmpty() && adapter == null) {
                loadingView?.showNoContentView(true, -1, "暂无课程")
                return
            }
            // The first non-empty reply builds the header from title with the explain button
            // hidden, the adapter and a two-column grid.
            if (adapter == null) {
                val headView = LayoutInflater.from(context).inflate(R.layout.layout_course_title, null)
                headView.findViewById<TextView>(R.id.tv_leval).text = title
                headView.findViewById<TextView>(R.id.bt_explain).visibility = View.GONE
                adapter = CourseAdapter(context!!, list)
                adapter!!.addHeader(headView)
                val layoutManager = GridLayoutManager(context, 2)
                layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // Items whose view type is 111 fill both columns; all others take one of
                        // the two.
                        if (adapter?.getItemViewType(position) == 111) {
                            // 该Item占一行
                            return layoutManager.spanCount
                        } else {
                            return 1
                        }
                    }

                    override fun getSpanIndex(position: Int, spanCount: Int): Int {
                        return super.getSpanIndex(position, spanCount)
                    }
                })
                rcv?.layoutManager = layoutManager
                rcv?.setHasFixedSize(true)
                rcv?.adapter = adapter
                if (list.isEmpty()) {
                    loadingView?.showNoContentView(true, -1, "暂无课程")
                } else {
                    hideLoading()
                }
            } else {
                // Example: after two load-mores page is 3, so the reply is appended below the 20
                // rows already shown, while a refresh or reload (page 1) replaces them.
                when (page) {
                    1 -> adapter?.setData(list)
                    else -> adapter?.addData(list)
                }
                hideLoading()
            }
            if (refreshLayout != null) {
                // Load-more stays on only while full pages arrive: 10 rows keep it enabled, 7 rows
                // turn it off.
                refreshLayout?.setEnableLoadmore(list.size >= pageSize)
                refreshLayout?.setAutoLoadMore(list.size >= pageSize)
            }
        } else {
            //其他返回信息 需要显示toast
            ToastUtil.showShort("数据列表获取失败")
            hideLoading()
        }
    }

    /**
     * Builds a new PageLoadingView on every call and adds it to fl_parent, with a transparent
     * background when asked; its reload button restarts from page 1.
     */
    fun showLoading(transparent: Boolean?) {
        if (context == null) return
        try {
            loadingView = PageLoadingView(context)
            if (transparent == true)
                loadingView?.setContentBackground(resources.getColor(R.color.transparent))
            loadingView?.startLoading()
            fl_parent?.addView(loadingView)
            loadingView?.setOnReLoadClickListener {
                page = 1
                requestCourses(1)
            }
        } catch (ex: Exception) {
            LogUtils.e(ex.toString())
        }
    }

    @SuppressLint("WrongConstant")
    fun hideLoading() {
        if (loadingView != null) {
            fl_parent?.removeView(loadingView)
            loadingView?.stopLoading()
            loadingView?.visibility = View.GONE
            loadingView?.stopLoading()
            loadingView = null
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the adapter means that when the view is rebuilt the list, layout manager and
        // header are recreated on the next load, which starts again from the first page.
        adapter = null
        page = 1
    }

    override fun onDestroy() {
        super.onDestroy()
        hideLoading()
        // Queued HTTP results are dropped so handleMessage does not run for a destroyed fragment.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * 判断是否加载过数据
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // Loads at once behind a transparent loading view only with a language id and no adapter;
        // otherwise needsLoad stays set for onStart.
        if (isVisibleToUser) {
            needsLoad = true
            if (!TextUtils.isEmpty(languageId) && adapter == null) {
                needsLoad = false
                showLoading(true)
                requestCourses(page)
            }
        }
        super.setUserVisibleHint(isVisibleToUser)
    }

    override fun onStart() {
        super.onStart()
        if (needsLoad) {
            needsLoad = false
            showLoading(false)
            requestCourses(page)
        }
    }
}
