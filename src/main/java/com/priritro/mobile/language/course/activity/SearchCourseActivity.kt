/*
 * Runs a course search screen that switches between a list of recent keywords, a result list and a
 * no-results message. Keywords are stored in a local xUtils database, newest first and trimmed to
 * ten. Tapping a stored keyword or pressing the keyboard's search action runs performSearch.
 * performSearch resets pageNo, records the keyword, shows a loading dialog and posts the query;
 * the reply comes back through the handler to parseSearchResult, which builds or updates the
 * adapter. Load-more raises pageNo and reuses the saved keyword, so pageNo and keyword tie the
 * listeners, the request and the parser together.
 */
package com.priritro.mobile.language.course.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.priritro.mobile.language.R
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.base.BaseWhiteStatusBarActivity
import com.priritro.mobile.language.course.model.SearchHistoryInfo
import com.priritro.mobile.language.adapter2.CourseAdapter
import com.priritro.mobile.language.adapter2.SearchHistoryAdapter
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.ToastUtil
import com.priritro.mobile.language.view.LoadingNormalDialogFragment
import com.priritro.mobile.language.view.LoginPopupWindow
import org.xutils.DbManager
import org.xutils.db.sqlite.WhereBuilder
import org.xutils.http.RequestParams
import org.xutils.x

@SuppressLint("WrongConstant")
class SearchCourseActivity : BaseWhiteStatusBarActivity(), View.OnClickListener {

    /**
     * getDb opens this on first use and reuses it afterwards.
     */
    private var dbManager: DbManager? = null
    private var searchResultAdapter: CourseAdapter? = null
    private var searchHistoryAdapter: SearchHistoryAdapter? = null
    /**
     * Inflated in initFooter, and loadHistory attaches the clear-history click to it, so
     * initFooter must run before the first loadHistory.
     */
    private var historyFooterView: View? = null
    private var loadingDialog: LoadingNormalDialogFragment? = null

    /**
     * performSearch sets both of these together; load-more changes only pageNo, so later pages use
     * the last searched keyword.
     */
    private var pageNo = 1
    private var keyword = ""

    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // Every reply ends the load-more animation and hides the loading dialog before its
            // code is handled.
            findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishLoadmore()
            setLoading(false)
            when (msg.what) {
                0 -> {
                    // a failed load-more gives its page back, so the next one asks for it again
                    if (pageNo > 1) pageNo--
                    ToastUtil.showShort(R.string.get_data_fail)
                }
                1 -> parseSearchResult(msg.obj.toString())
            }
        }
    }

    /**
     * 0 shows the history panel, 1 the result list and 2 the no-results message, and each of these
     * leaves exactly one of the three views visible; any other value changes nothing.
     */
    private fun showState(state: Int) {
        when (state) {
            0 -> {
                findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_history).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_no_data).visibility = View.GONE
            }
            1 -> {
                findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_history).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_no_data).visibility = View.GONE
            }
            2 -> {
                findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_history).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_no_data).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_content).text = "未搜索到相关课程"
            }
        }
    }

    /**
     * Creates the manager on first use with version 1 of the history database and returns the same
     * one on later calls.
     */
    private fun getDb(): DbManager {
        if (dbManager == null) {
            dbManager = x.getDb(DbManager.DaoConfig().setDbName("search_history.db").setDbVersion(1))
        }
        return dbManager!!
    }

    /**
     * Reads at most 10 entries, newest updateTime first because the true argument orders
     * descending. With nothing stored it returns right after showing the history panel and leaves
     * any existing adapter as it was.
     */
    private fun loadHistory() {
        showState(0)
        val historyList = getDb().selector(SearchHistoryInfo::class.java)
            .orderBy("updateTime", true).limit(10)
            .findAll()
        if (historyList == null || historyList.isEmpty()) {
            return
        }
        // The adapter and both click handlers are set up once; later calls only swap in the fresh
        // rows.
        if (searchHistoryAdapter == null) {
            // Tapping the footer deletes every stored keyword and hides the history panel.
            historyFooterView?.setOnClickListener { clearHistoryDb(); findViewById<LinearLayout>(R.id.ll_history).visibility = View.GONE }
            searchHistoryAdapter = SearchHistoryAdapter(this, historyList)
            findViewById<ListView>(R.id.lsv_history).adapter = searchHistoryAdapter
            // A tapped entry is copied into the search field and then searched as if it had been
            // typed.
            findViewById<ListView>(R.id.lsv_history).setOnItemClickListener { _, _, position, _ ->
                findViewById<EditText>(R.id.edt_search).setText(searchHistoryAdapter!!.getSearchNameAt(position))
                performSearch()
            }
        } else {
            searchHistoryAdapter?.setData(historyList)
        }
    }

    private fun hideKeyboard() {
        val inputManager = findViewById<EditText>(R.id.edt_search).context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the keyboard using the window token of whichever view currently has focus.
        if (inputManager.isActive()) {
            val focusView = currentFocus
            inputManager.hideSoftInputFromWindow(focusView?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    private fun initFooter() {
        // Pull-to-refresh is turned off, so on this screen the refresh layout only drives
        // load-more.
        findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).setEnableRefresh(false)
        historyFooterView = View.inflate(this, R.layout.lsv_history_footer, null)
        findViewById<ListView>(R.id.lsv_history).addFooterView(historyFooterView)
    }

    private fun clearHistoryDb() {
        getDb().delete(SearchHistoryInfo::class.java)
    }

    /**
     * Deleting any row with the same text before saving keeps one row per keyword and moves a
     * repeated search to the top with a new time.
     */
    private fun saveKeyword(keyword: String) {
        getDb().delete(SearchHistoryInfo::class.java, WhereBuilder.b("searchName", "=", keyword))
        getDb().saveOrUpdate(SearchHistoryInfo(keyword, GlobalUtil.getCurrentTime()))

        val historyList = getDb().selector(SearchHistoryInfo::class.java).orderBy("updateTime", true).findAll()
            ?: return

        // Rows come back newest first, so indices 10 and above are the oldest. For example, with
        // 12 rows the loop deletes indices 11 and 10 and keeps the ten newest.
        if (historyList.size > 10) {
            for (i in historyList.size - 1 downTo 10) {
                getDb().delete(historyList[i])
            }
        }
    }

    private fun performSearch() {
        // A tap that GlobalUtil.isFastClick reports as too quick is dropped before any state
        // changes.
        if (GlobalUtil.isFastClick()) {
            return
        }
        // A new search always starts at page 1, so parseSearchResult replaces the rows instead of
        // appending to them.
        pageNo = 1
        keyword = findViewById<EditText>(R.id.edt_search).text.toString()
        saveKeyword(keyword)
        setLoading(true)
        requestSearchCourses()
        hideKeyboard()
    }

    /**
     * Sends the keyword and the page with 16 rows per page, and code 1 on the handler routes a
     * successful reply to parseSearchResult. If building or sending the request throws, the catch
     * hides the loading dialog itself.
     */
    private fun requestSearchCourses() {
        try {
            val paramStore = PathStore().apply {
                putPojoValue("courseName", keyword)
                putPojoValue("currentTime", GlobalUtil.getCurrentTime())
                putPageValue("pageno", pageNo)
                putPageValue("pagerows", 16)
            }
            val params = RequestParams().apply { addBodyParameter("json", paramStore.toJson()) }
            HttpUtil.sendPost(params, "https://203.0.113.10:8080/v2/app/course/searchCourse", handler, 1)
        } catch (e: Exception) {
            e.printStackTrace()
            setLoading(false)
        }
    }

    private fun initListeners() {
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener(this)
        findViewById<EditText>(R.id.edt_search).imeOptions = EditorInfo.IME_ACTION_SEARCH
        // Either the IME search action or an Enter key event runs the search, and returning true
        // consumes the action.
        findViewById<EditText>(R.id.edt_search).setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                performSearch()
                return@setOnEditorActionListener true
            }
            false
        }
        findViewById<EditText>(R.id.edt_search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The keyword changes only with a search, so load-more keeps to the searched one.
                // Clearing the text goes back to the history view.
                if (s.isEmpty()) {
                    loadHistory()
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        // Touching the results hides the keyboard; returning false lets the list still handle the
        // touch.
        findViewById<RecyclerView>(R.id.rcv).setOnTouchListener { _, _ -> hideKeyboard(); false }
        findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(object : RefreshListenerAdapter() {
            // pageNo is raised before the request, and the handler lowers it again when the reply
            // is a failure.
            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout?) {
                super.onLoadMore(refreshLayout)
                //加载更多
                pageNo++
                requestSearchCourses()
            }
        })
    }

    private fun parseSearchResult(json: String) {
        val responseStore = PathStore(json)
        if (PathStore.CODE_ZERO == responseStore.getReturnCode()) {
            // A missing list counts as an empty page.
            val list: ArrayList<Any> = if (responseStore.getList() == null) {
                ArrayList()
            } else {
                responseStore.getList() as ArrayList<Any>
            }
            // The first reply creates the adapter; after that, page 1 replaces the data and later
            // pages append to it. An empty page 1 shows the no-results message.
            if (searchResultAdapter == null) {
                findViewById<RecyclerView>(R.id.rcv).setHasFixedSize(true)
                searchResultAdapter = CourseAdapter(this, list)
                findViewById<RecyclerView>(R.id.rcv).adapter = searchResultAdapter
                findViewById<RecyclerView>(R.id.rcv).layoutManager = LinearLayoutManager(this)
                if (list.isEmpty()) {
                    showState(2)
                } else {
                    showState(1)
                }
            } else if (pageNo == 1) {
                searchResultAdapter?.setData(list)
                searchResultAdapter?.notifyDataSetChanged()
                if (list.isEmpty()) {
                    showState(2)
                } else {
                    showState(1)
                }
            } else {
                // An appended page leaves the current panel as it is, even when the page is empty.
                searchResultAdapter?.addData(list)
            }
            findViewById<TwinklingRefreshLayout>(R.id.refreshLayout)?.let {
                // 16 matches the pagerows sent in requestSearchCourses: a full page of 16 keeps
                // load-more on, while 5 results turns it off.
                val hasMore = list.size >= 16
                it.setEnableLoadmore(hasMore)
                it.setAutoLoadMore(hasMore)
            }
        } else {
            // CODE_THREE opens the login popup instead of the generic failure toast.
            if (responseStore.getReturnCode() == PathStore.CODE_THREE) {
                val loginPopupWindow = LoginPopupWindow(false, true)
                loginPopupWindow.show(supportFragmentManager, "loginDialog")
            } else {
                ToastUtil.showShort(
                    "搜索失败"
                )
            }
        }
    }

    /**
     * One dialog instance is created and then shown again on later searches; hiding only dismisses
     * it if it was ever created.
     */
    private fun setLoading(visiable: Boolean) {
        if (visiable) {
            if (loadingDialog == null) {
                loadingDialog = LoadingNormalDialogFragment(true)
            }
            loadingDialog?.show(supportFragmentManager, "SearchCourseActivity")
        } else {
            loadingDialog?.dismiss()
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // Cancel leaves the screen the way a back press would.
            R.id.tv_cancel -> super.onBackPressed()
        }
    }

    /**
     * initFooter runs first so the footer exists when loadHistory wires its click, and the history
     * panel is the first state shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_course)
        initFooter()
        initListeners()
        loadHistory()
    }




    companion object {

        /**
         * A null context is ignored.
         */
        fun start(context: Context?) {
            context ?: return

            context.startActivity(
                Intent(context, SearchCourseActivity::class.java)
            )
        }
    }
}
