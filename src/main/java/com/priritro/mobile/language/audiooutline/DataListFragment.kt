/*
 * Shows a course list that arrives ready-made as JSON text in the arguments, in the same
 * two-column grid with a header, with no network request and with refresh and load-more disabled.
 * Parsing starts when the fragment becomes visible with data and no adapter, at onStart after a
 * hint that could not parse at once, or from the loading view's reload button, and always goes
 * through parseAndShow and then showList. onDestroyView clears the rows and the stored JSON, so
 * the visibility check no longer finds anything to parse.
 */
package com.priritro.mobile.language.audiooutline

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.blankj.utilcode.util.LogUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.priritro.mobile.language.R
import com.priritro.mobile.language.adapter.CourseAdapter
import com.priritro.mobile.language.view.PageLoadingView
import kotlinx.android.synthetic.main.fragment_audio_data_list.*

class DataListFragment : Fragment() {

    // newInstance and onCreate must use the same keys; a missing title or name becomes an empty
    // string.
    companion object {
        private val DATA_LIST_KEY = "dataList"
        fun newInstance(dataList: String, title: String, name: String): DataListFragment {
            return DataListFragment().apply {
                val bundle = Bundle()
                bundle.putString(DATA_LIST_KEY, dataList)
                bundle.putString("title", title)
                bundle.putString("name", name)
                arguments = bundle
            }
        }
    }

    // Raw JSON array text, parsed again on each parseAndShow call and set to null in
    // onDestroyView.
    private var dataList: String? = null
    private var title: String? = null
    private var name: String? = null
    private var loadingView: PageLoadingView? = null
    private var adapter: CourseAdapter? = null
    private var needsLoad = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_audio_data_list, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            dataList = arguments!!.getString(DATA_LIST_KEY)
            title = arguments!!.getString("title") ?: ""
            name = arguments!!.getString("name") ?: ""
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initView()
        setListener()
    }

    // Both gestures are off because the whole list is already in the arguments.
    private fun initView() {
        refreshLayout.setEnableRefresh(false)//下拉刷新
        refreshLayout?.setEnableLoadmore(false)
        refreshLayout?.setAutoLoadMore(false)
    }

    private fun setListener() {}

    // Gson reads the text as a list of generic values, and a null result or a parse error only
    // hides the loading view, leaving any shown rows as they were.
    private fun parseAndShow() {
        try {
            val result: ArrayList<Any>? = Gson().fromJson<ArrayList<Any>>(
                dataList,
                object : TypeToken<ArrayList<Any>>() {}.type
            )
            if (result != null) {
                showList(result)
            } else
                hideLoading()
        } catch (ex: Exception) {
            LogUtils.e(ex.toString())
            hideLoading()
        }
    }

    @SuppressLint("WrongConstant")
    private fun showList(list: ArrayList<Any>) {
        if (context == null) return
        if (adapter == null) {
            val headView = LayoutInflater.from(context).inflate(R.layout.layout_course_title, null)
            headView.findViewById<TextView>(R.id.tv_leval).text = title
            headView.findViewById<TextView>(R.id.bt_explain).text = name
            adapter = CourseAdapter(context!!, list)
            adapter?.addHeader(headView)
            val layoutManager = GridLayoutManager(context, 2)
            layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Items whose view type is 111 fill both columns; all others take one of the
                    // two.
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
        } else {
            adapter?.setData(list)
        }
        hideLoading()
    }


    // Each call adds a new loading view to fl_parent; its reload button parses the same stored
    // JSON again.
    fun showLoading(transparent: Boolean?) {
        if (context == null) return
        try {
            loadingView = PageLoadingView(context)
            if (transparent == true)
                loadingView?.setContentBackground(resources.getColor(R.color.transparent))
            loadingView?.startLoading()
            fl_parent?.addView(loadingView)
            loadingView?.setOnReLoadClickListener {
                parseAndShow()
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
        // The adapter's rows are cleared before it is dropped, and with dataList null
        // setUserVisibleHint will not parse again for this instance.
        adapter?.dataList?.clear()
        adapter = null
        dataList = null
    }

    override fun onDestroy() {
        super.onDestroy()
        hideLoading()
    }

    /**
     * 判断是否加载过数据
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        if (isVisibleToUser) {
            needsLoad = true
            // Parses at once only with stored data and no adapter; otherwise needsLoad stays set
            // for onStart.
            if (!TextUtils.isEmpty(dataList) && adapter == null) {
                needsLoad = false
                showLoading(true)
                parseAndShow()
            }
        }
        super.setUserVisibleHint(isVisibleToUser)
    }

    override fun onStart() {
        super.onStart()
        // Consumes a deferred hint; if dataList was already cleared, Gson returns null for the
        // missing text and parseAndShow only hides the loading view it just added.
        if (needsLoad) {
            needsLoad = false
            showLoading(true)
            parseAndShow()
        }
    }
}
