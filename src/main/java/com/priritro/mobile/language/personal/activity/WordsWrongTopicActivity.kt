/*
 * Shows the user's wrongly answered words as a paged list, and lets a row be deleted by swiping it
 * or through the adapter's listener. Both the list request and the delete request post a JSON body
 * through HttpUtil and reply to the one responseHandler, which tells them apart by message code 1
 * or 2. The activity shares three values across calls: page, rowsAll and selectedIndex.
 * selectedIndex is set just before each delete request and read when the reply comes back, so only
 * one pending deletion is tracked at a time.
 */
package com.priritro.mobile.language.personal.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.os.Message
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.priritro.mobile.language.R
import com.priritro.mobile.language.adapter3.WrongAnswerAdapter
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.base.BaseWhiteStatusBarActivity
import com.priritro.mobile.language.base.listener.StringIntListener
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.SettingUtil
import com.priritro.mobile.language.utils.ToastUtil
import com.priritro.mobile.language.view.LoginPopupWindow
import kotlinx.android.synthetic.main.activity_words_wrong_topic.*
import org.xutils.http.RequestParams

class WordsWrongTopicActivity : BaseWhiteStatusBarActivity() {

    /**
     * Built lazily by the first successful list reply, so every use before then goes through a
     * safe call.
     */
    private var adapter: WrongAnswerAdapter? = null
    /**
     * Reset to 1 by onRefresh and raised before each load-more request, so it always names the
     * page just asked for.
     */
    private var page = 1
    /**
     * Row awaiting a delete reply; if it is still null when a successful reply arrives, removeItem
     * receives -1.
     */
    private var selectedIndex: Int? = null
    /**
     * Starts from the server's rowsall page value and drops by one on each confirmed deletion.
     */
    private var rowsAll = 0

    /**
     * Created while the activity is constructed on the main thread, so the no-argument Handler
     * binds to the main looper and handleMessage may touch views.
     */
    @SuppressLint("HandlerLeak")
    private val responseHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // Both indicators are stopped for every reply, whatever request it answers and whether
            // or not it failed.
            refreshLayout.finishLoadmore()
            refreshLayout.finishRefreshing()
            // -1: error with code in arg1, 0: request failed, 1: word list loaded, 2: delete result
            when (msg.what) {
                -1 -> onLoadError(msg.arg1)
                0 -> ToastUtil.showShort(R.string.network_error)
                1 -> showWordList(msg.obj.toString())
                2 -> {
                    val mPathStore = PathStore(msg.obj.toString())
                    if (PathStore.CODE_ZERO == mPathStore.returnCode) {
                        adapter?.removeItem(selectedIndex ?: -1)
                        tv_rows_all.text = "所有错题总数：${--rowsAll}"
                    } else if (PathStore.CODE_THREE == mPathStore.returnCode) {
                        LoginPopupWindow(false, true).show(supportFragmentManager, "loginDialog")
                    } else {
                        ToastUtil.showShort("移除失败")
                        // A swiped row stays hidden until the adapter reports a change, so this
                        // rebind brings back a row whose deletion failed.
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    private fun initTitle() {
        // Pull-to-refresh is turned off, so the list only grows through load-more; the loading
        // page stays up until a list reply removes it.
        titleTt.text = "\u6cc0汇错题"
        refreshLayout.setEnableRefresh(false)
        startLoadPageView()
    }

    /**
     * Sends token, logId and currentTime as one "json" body parameter; the reply arrives as code
     * 2. A thrown exception is printed and no reply follows.
     */
    private fun deleteErrorWord(logId: String) {
        try {
            val mPathStore = PathStore()
            mPathStore.putPojoValue("token", SettingUtil.getUserInfo()?.token)
            mPathStore.putPojoValue("logId", logId)
            mPathStore.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
            val mRequestParams = RequestParams()
            mRequestParams.addBodyParameter("json", mPathStore.toJson())
            HttpUtil.sendPost(mRequestParams, "https://203.0.113.10:8080/v2/app/word/delMyErrorWord", responseHandler, 2, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The page size of 30 sent here matches the threshold that decides whether load-more stays
     * enabled.
     */
    private fun loadErrorWords(page: Int) {
        try {
            val mPathStore = PathStore()
            mPathStore.putPojoValue("token", SettingUtil.getUserInfo()?.token)
            mPathStore.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
            mPathStore.putPageValue("pageno", page)
            mPathStore.putPageValue("pagerows", 30)
            val mRequestParams = RequestParams()
            mRequestParams.addBodyParameter("json", mPathStore.toJson())
            HttpUtil.sendPost(mRequestParams, "https://203.0.113.10:8080/v2/app/word/selectErrorWordList", responseHandler, 1, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun showWordList(resultJson: String) {
        val mPathStore = PathStore(resultJson)
        if (PathStore.CODE_ZERO == mPathStore.returnCode) {
            // A missing list is treated as empty, so the first load can still show the empty
            // state.
            val wordList: ArrayList<Any> = if (mPathStore.list == null) ArrayList() else mPathStore.list as ArrayList<Any>
            // A missing or non-numeric rowsall gives 0 rather than an exception.
            rowsAll = mPathStore.getPageValue("rowsall")?.toString()?.toIntOrNull() ?: 0
            tv_rows_all.text = "所有错题总数：$rowsAll"
            // The first success builds the adapter, wires its delete listener and attaches a
            // layout manager; later replies only feed data to it.
            if (adapter == null) {
                rcv.setHasFixedSize(true)
                adapter = WrongAnswerAdapter(this, wordList)
                adapter?.logListener = (object : StringIntListener {
                    override fun onStringValue(value: String, index: Int) {
                        selectedIndex = index
                        deleteErrorWord(value)
                    }
                })
                rcv.adapter = adapter
                val manager = LinearLayoutManager(this)
                rcv.layoutManager = manager
                if (wordList.isEmpty()) {
                    showNoContent(true, -1, "暂无错题记录")
                } else {
                    removeLoadPageView()
                }
            } else {
                removeLoadPageView()
                // Page 1 replaces the rows; any later page appends them.
                if (this.page == 1) {
                    adapter?.setData(wordList)
                    adapter?.notifyDataSetChanged()
                } else {
                    adapter?.addData(wordList)
                }
            }
            if (refreshLayout != null) {
                // A full page suggests more rows: 30 rows keep load-more and auto-load on, while
                // 12 rows turn both off, so no further page is requested.
                refreshLayout.setEnableLoadmore(wordList.size >= 30)
                refreshLayout.setAutoLoadMore(wordList.size >= 30)
            }
        } else if (PathStore.CODE_THREE == mPathStore.returnCode) {
            // This branch leaves the loading page in place behind the login popup.
            LoginPopupWindow(false, true).show(supportFragmentManager, "loginDialog")
        } else {
            ToastUtil.showShort("我的错题列表获取失败")
            removeLoadPageView()
        }
    }

    private fun setupListeners() {
        refreshLayout.setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout?) {
                super.onLoadMore(refreshLayout)
                page++
                loadErrorWords(page)
            }

            override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                super.onRefresh(refreshLayout)
                page = 1
                loadErrorWords(page)
            }
        })

        // Swiping an item left or right removes it from the wrong-word list
        val helper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            // Drag flags are 0, so no drag starts and this result is never used for a move.
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean = true

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, i: Int) {
                val index = viewHolder.adapterPosition
                // A row whose item is missing or not a map is not sent for deletion; a map without
                // logId sends an empty string.
                val item = adapter?.getItem(index) ?: return
                if (item !is Map<*, *>) return
                selectedIndex = index
                deleteErrorWord(item["logId"]?.toString() ?: "")
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    // Fades with distance: dX = -270 on a 540 px row gives alpha 0.5, and a
                    // full-width swipe gives 0.
                    val alpha = 1 - Math.abs(dX) / viewHolder.itemView.width
                    viewHolder.itemView.alpha = alpha
                    viewHolder.itemView.translationX = dX
                } else {
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                }
            }

            // The swipe's fade is undone with its offset, so a row that comes back or is reused shows.
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                viewHolder.itemView.alpha = 1f
            }
        })
        helper.attachToRecyclerView(rcv)
    }

    /**
     * The layout must be set first so the synthetic view references resolve; then the loading view
     * is shown, listeners are attached and page 1 is requested.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_words_wrong_topic)
        initTitle()
        setupListeners()
        loadErrorWords(page)
    }

    companion object {
        fun start(context: Context?) {
            // A null context is ignored and starts nothing.
            if (context == null) return
            context.startActivity(Intent(context, WordsWrongTopicActivity::class.java))
        }
    }

}
