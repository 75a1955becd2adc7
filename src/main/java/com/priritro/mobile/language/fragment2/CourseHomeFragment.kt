/*
 * Shows the course home screen: a two-column course list with an entry grid as its header and a
 * banner pager as its footer, a pull-to-refresh wrapper, a floating category panel and a category
 * popup. On start, the fragment first shows the JSON cached in SharedPreferences, then asks the
 * server for fresh data. The reply reaches dataHandler, which caches it and passes it to
 * loadHomeData. loadHomeData rebuilds dataList as one flat list of maps, each tagged with an
 * integer "type" that the grid layout uses for span sizes. The scroll offset in scrollY drives the
 * floating panel, and a self-rescheduling handler turns the banner pages every autoScrollDelay
 * milliseconds until onDestroy stops it.
 */
package com.priritro.mobile.language.fragment2

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.joooonho.SelectableRoundedImageView
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.priritro.mobile.language.R
import com.priritro.mobile.language.audio.activity.AudioIntroduceActivity
import com.priritro.mobile.language.adapter2.LanguageAdapter
import com.priritro.mobile.language.adapter2.LanguageAdapter2
import com.priritro.mobile.language.adapter2.CourseListAdapter
import com.priritro.mobile.language.adapter2.LanguageGridAdapter
import com.priritro.mobile.language.adapter2.ViewPagerAdapter
import com.priritro.mobile.language.base.Html5Activity
import com.priritro.mobile.language.base.listener.NoArgListener
import com.priritro.mobile.language.base.listener.TextIntListener
import com.priritro.mobile.language.course.activity.CourseIntroduceActivity
import com.priritro.mobile.language.course.activity.CourseListActivity
import com.priritro.mobile.language.course.activity.SearchCourseActivity
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.utils.BuildVersionUtil
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.ImageLoaderUtil
import com.priritro.mobile.language.utils.PopUpWindowUtil
import com.priritro.mobile.language.utils.StatusBarUtil
import com.priritro.mobile.language.utils.ToastUtil

import org.xutils.http.RequestParams

/**
 * Implements View.OnClickListener so the search fields and the "more" button can all share the
 * onClick dispatch below.
 */
class CourseHomeFragment : Fragment(), View.OnClickListener {

    companion object {
        /**
         * Factory used instead of the constructor; no arguments are put into the fragment.
         */
        fun create(): CourseHomeFragment {
            return CourseHomeFragment()
        }
    }

    //课程内容
    private var dataList: ArrayList<HashMap<String, Any>>? = null
    //热点入口
    private var entranceData: ArrayList<HashMap<String, Any>>? = null

    //课程列表
    var courseAdapter: CourseListAdapter? = null
        /**
         * Readable from outside but assigned only inside this class, in setupCourseAdapter, and
         * cleared in onDestroy.
         */
        private set
    //热点入口
    private var gridAdapter: LanguageGridAdapter? = null
    //热点入口
    private var horizontalAdapter: LanguageAdapter? = null

    /**
     * Inflated once and kept, so a second onCreateView on the same instance returns the same view
     * tree and keeps the adapters and header views that were bound to it.
     */
    private var rootView: View? = null
    private var mainRecyclerView: RecyclerView? = null
    var refreshLayout: TwinklingRefreshLayout? = null
        private set

    //课程分类
    private var horizontalRecyclerView: RecyclerView? = null
    //热点入口头部
    private var gridHeaderView: View? = null
    //热点入口网格
    private var gridRecyclerView: RecyclerView? = null
    //课程分类浮动框
    var categoryPanel: LinearLayout? = null
        private set

    private var bannerView: View? = null
    var bannerPager: ViewPager? = null
        private set
    private var indicatorLayout: LinearLayout? = null
    private var indicatorViews: Array<ImageView?>? = null
    private var bannerViews: ArrayList<View>? = null
    private var bannerAdapter: ViewPagerAdapter? = null
    /**
     * Last page shown by the banner pager, stored modulo the page count, so a banner rebuild can
     * reopen the same page.
     */
    private var bannerIndex: Int = 0

    /**
     * initView must run before setListener, which dereferences mainRecyclerView with !!. The
     * REFRESH message is queued before the posted startRefresh on the same handler, so cached
     * content is drawn first. The refresh listener set in setListener then calls requestHomeData.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initView()
        setListener()
        dataHandler?.sendEmptyMessage(DataState.REFRESH)
        dataHandler?.post({
            refreshLayout?.startRefresh()
        })
    }

    /**
     * Inflates with attachToRoot false; the fragment manager attaches the returned view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.course_home_layout, container, false)
        }
        return rootView
    }

    private fun initView() {

        // Looks up views in rootView, so it is only valid after onCreateView has returned a view.
        mainRecyclerView = rootView?.findViewById(R.id.course_list)
        refreshLayout = rootView?.findViewById(R.id.refresh_layout)
        horizontalRecyclerView = rootView?.findViewById(R.id.recommendRecycler)

        categoryPanel = rootView?.findViewById(R.id.categoryPanel)

        // Pull-down refresh floats over the content and shows no top overscroll area (height 0);
        // load-more at the bottom is turned off.
        refreshLayout?.setFloatRefresh(true)
        refreshLayout?.setEnableOverScroll(true)
        refreshLayout?.setEnableLoadmore(false)
        refreshLayout?.setOverScrollTopShow(false)
        refreshLayout?.setOverScrollHeight(0f)
        rootView?.findViewById<View>(R.id.et_label_search)?.setOnClickListener(this)
        rootView?.findViewById<View>(R.id.search_ly)?.setOnClickListener(this)

        //轮播图布局
        bannerView=View.inflate(context, R.layout.header_layout, null)
        bannerPager=bannerView?.findViewById(R.id.viewpager)
        indicatorLayout=bannerView?.findViewById(R.id.ll_banner)
        val layout: FrameLayout? =bannerView?.findViewById(R.id.header_viewPager)
        val scaling=layout?.layoutParams
        // Banner height is one third of the screen width less 28dp. For example, a 1080px screen
        // at density 3 gives (1080 − 84) / 3 = 332px.
        scaling?.height=(ScreenUtils.getScreenWidth()- SizeUtils.dp2px(28f))/3
        layout?.layoutParams=scaling

        // Also inflated without a parent and later given to the course adapter as its header view.
        gridHeaderView=View.inflate(context, R.layout.language_grid_header, null)
        gridRecyclerView=gridHeaderView?.findViewById(R.id.gridRecyclerView)
        // Uses !! because language_grid_header must contain gridRecyclerView. The grid is made
        // half a screen width tall, e.g. 540px on a 1080px screen.
        val params=gridRecyclerView!!.layoutParams
        params.height=halfScreenWidth
        gridRecyclerView!!.layoutParams=params

        // On the versions that BuildVersionUtil treats as KitKat, the placeholder view is sized to
        // the status bar height so content starts below it.
        if (BuildVersionUtil.isKitkatVersion) {
            val view = rootView?.findViewById<View>(R.id.statusBar_view)
            var statBarParams = view?.layoutParams
            if (statBarParams != null)
                statBarParams.height = StatusBarUtil.getStatusBarHeight(this.context!!)
            view?.layoutParams = statBarParams
        }
    }

    fun setListener() {
        rootView?.findViewById<View>(R.id.tv_more)?.setOnClickListener(this)
        // Keeps a running total of vertical scroll from the dy deltas, because RecyclerView gives
        // no absolute offset. The panel is toggled only when its visibility does not already
        // match, so each crossing of categoryShowOffset animates once.
        mainRecyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                scrollY += dy
                // Copies the property into a local so that the null check and visibility read
                // apply to the same reference.
                var categoryPanel = categoryPanel
                if (scrollY >= categoryShowOffset) {
                    if (categoryPanel != null && categoryPanel.visibility == View.GONE) {
                        showCategoryPanel(true)
                    }
                } else {
                    if (categoryPanel != null && categoryPanel.visibility == View.VISIBLE) {
                        showCategoryPanel(false)
                    }
                }
            }
        })
        // Each pull-down, and the startRefresh posted in onActivityCreated, leads to a fresh
        // server request; the reply arrives later through dataHandler.
        refreshLayout?.setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                super.onRefresh(refreshLayout)
                requestHomeData()
            }
        })
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // "More" opens the category popup with iconBlue true, so the status bar mode is
            // switched while it is open. The search field and its container both open the search
            // screen.
            R.id.tv_more -> showCategoryWindow(true)
            R.id.et_label_search, R.id.search_ly -> SearchCourseActivity.start(context)
            else -> {
            }
        }
    }

    /**
     * Sum of all dy values reported to the scroll listener; it is compared against
     * categoryShowOffset.
     */
    var scrollY = 0
    /**
     * Properties are initialised in declaration order, so halfScreenWidth must stay above
     * categoryShowOffset, which reads it. For example, 1080px width at density 3 gives 540 − 141 =
     * 399px as the offset.
     */
    private val halfScreenWidth = ScreenUtils.getScreenWidth() / 2
    //列表滚动超过此距离时显示课程分类浮动框
    val categoryShowOffset = halfScreenWidth - SizeUtils.dp2px(47f)

    /**
     * 自定义Handler
     */
    @SuppressLint("HandlerLeak")
    private var dataHandler: Handler? = object : Handler() {

        // Every message first ends the refresh animation, including the cache-only REFRESH
        // message. HAS_DATA writes the server JSON to the cache before parsing it, so the next
        // launch can show it through REFRESH. REFRESH shows the cached JSON only when some has
        // been stored. Any other message code is ignored.
        override fun handleMessage(msg: Message) {
            refreshLayout?.finishRefreshing()
            when (msg.what) {
                CourseHomeFragment.DataState.NO_DATA -> ToastUtil.showShort(R.string.tips_no_data)
                CourseHomeFragment.DataState.HAS_DATA -> {
                    val json = msg.obj.toString()
                    SPUtils.getInstance(DataState.CACHEE_KEY).put(DataState.FRAG_COURSE, json)
                    loadHomeData(json)
                }

                CourseHomeFragment.DataState.REFRESH -> {
                    val json = SPUtils.getInstance(DataState.CACHEE_KEY).getString(DataState.FRAG_COURSE)
                    if (!TextUtils.isEmpty(json)) {
                        loadHomeData(json)
                    }
                }
                else -> {
                }
            }
        }
    }


    /**
     * 请求服务器数据
     */
    fun requestHomeData() {
        // Sends a PathStore carrying the current time, serialised into a single "json" body
        // parameter. HttpUtil gets dataHandler and HAS_DATA so that the reply comes back as a
        // HAS_DATA message.
        val path = PathStore()
        path.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
        val params = RequestParams()
        params.addBodyParameter("json", path.toJson())
        HttpUtil.sendPost(params, "https://203.0.113.10:8080/v2/app/index", dataHandler, DataState.HAS_DATA)
    }

    /**
     * 加载所有数据
     * json 需要解析的数据
     */
    @Synchronized
    private fun loadHomeData(json: String) {
        // Returns at once when the fragment has no context, since adapters and views below need
        // one. @Synchronized locks on the fragment instance.
        context ?: return
        val jsonData = PathStore(json)
        // Any return code other than CODE_ZERO leaves the current list as it is and only shows a
        // failure toast.
        if (jsonData.returnCode == PathStore.CODE_ZERO) {
            // The same list object is cleared and refilled on each load rather than replaced.
            if (dataList == null) {
                dataList = ArrayList()
            } else {
                dataList!!.clear()
            }
            // The list is built in a fixed order: a type 0 grid marker, then the type 2 banner
            // marker added inside setupBanners, then the section and course entries, then the type
            // 5 footer. For example, one item with three courses gives the types [0, 2, 1, 3, 4,
            // 3, 5].
            val gridList = if (jsonData.list == null) ArrayList() else jsonData.list as ArrayList<HashMap<String, Any>>
            dataList?.add(setupGridSection(gridList))

            //广告位数据源解析
            val advertisingList = if (jsonData.getPojoValue("banners") == null) ArrayList() else jsonData.getPojoValue("banners") as ArrayList<HashMap<String, Any>>
            setupBanners(advertisingList)

            val itemsList = if (jsonData.getPojoValue("items") == null) ArrayList() else jsonData.getPojoValue("items") as ArrayList<HashMap<String, Any>>
            dataList?.addAll(buildItemList(itemsList))

            // On the first successful load no adapter exists yet, so setupCourseAdapter builds it.
            // Later loads push the refilled list and the new entranceData into the existing
            // adapters.
            if (courseAdapter != null) {
                courseAdapter?.setItems(dataList)
                courseAdapter?.notifyDataSetChanged()


                horizontalAdapter?.updateItems(entranceData)
            } else {
                setupCourseAdapter()
            }
        } else {
            ToastUtil.showShort("更新首页数据失败")
        }
    }


    /**
     * 设置课程列表适配器
     */
    private fun setupCourseAdapter() {
        // With no item animator, a full notifyDataSetChanged redraws the list without change
        // animations.
        mainRecyclerView?.itemAnimator = null
        if (courseAdapter == null) {
            courseAdapter = CourseListAdapter(context!!, dataList)
        }
        courseAdapter?.setHeaderView(gridHeaderView)
        courseAdapter?.setFooterView(bannerView)
        // Two columns: the adapter's header, section, footer and course view types take both
        // columns, and any other type takes one column, so two such items share a row.
        val layoutManager = GridLayoutManager(activity, 2)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Only delegates to the default span index.
            override fun getSpanIndex(position: Int, spanCount: Int): Int {
                return super.getSpanIndex(position, spanCount)
            }

            override fun getSpanSize(position: Int): Int {
                val type = courseAdapter?.getItemViewType(position)
                return if (type == courseAdapter?.headerType || type == courseAdapter?.sectionType || type == courseAdapter?.footerType || type == courseAdapter?.courseType) {
                    layoutManager.spanCount
                } else 1
            }
        }
        // Span indices are cached between layouts instead of being recomputed from the lookup each
        // time.
        layoutManager.spanSizeLookup.isSpanIndexCacheEnabled = true
        mainRecyclerView?.layoutManager = layoutManager
        mainRecyclerView?.adapter = courseAdapter


        // Created only on this first setup; later loads update it through updateItems in
        // loadHomeData.
        horizontalAdapter = LanguageAdapter(activity!!, entranceData)
        horizontalRecyclerView?.setHasFixedSize(true)
        val mLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        horizontalRecyclerView?.layoutManager = mLayoutManager
        horizontalRecyclerView?.adapter=horizontalAdapter
    }

    /**
     * Stores the list as entranceData, which the horizontal adapter and the category popup also
     * read. On the first call it builds a four-column grid that shares the main list's recycled
     * view pool; its "more" button opens the popup without the status bar change. Later calls just
     * replace the grid items. It returns only the type 0 marker map.
     */
    private fun setupGridSection(list: ArrayList<HashMap<String, Any>>): HashMap<String, Any> {
        entranceData = list
        if (gridAdapter == null) {
            gridAdapter = LanguageGridAdapter(context!!, list)
            gridRecyclerView?.setRecycledViewPool(mainRecyclerView?.recycledViewPool)
            val layoutManager = GridLayoutManager(context, 4)
            gridRecyclerView?.layoutManager = layoutManager
            gridRecyclerView?.adapter = gridAdapter
            gridAdapter?.setOnMoreClickListener(object : NoArgListener {
                override fun onComplete() {
                    showCategoryWindow(false)
                }
            })
        } else {
            gridAdapter?.setItems(list)
            gridAdapter?.notifyDataSetChanged()
        }
        val gridData = HashMap<String, Any>()
        gridData["type"] = 0
        return gridData
    }

    //列表项类型：1 分组标题，3、4 课程，5 底部
    private fun buildItemList(itemList: ArrayList<HashMap<String, Any>>?): ArrayList<HashMap<String, Any>> {
        if (itemList == null)
            return ArrayList()
        val dataList = ArrayList<HashMap<String, Any>>()
        for (item in itemList) {
            val courseList: ArrayList<HashMap<String, Any>> = if (item["courses"] == null) ArrayList() else item["courses"] as ArrayList<HashMap<String, Any>>
            if (courseList.isEmpty()) {
                continue
            }
            for (i in 0 until courseList.size) {
                // The type alternates by index, 3 for even and 4 for odd, so courses [a, b, c]
                // become 3, 4, 3. The "type" key is written into the parsed course maps
                // themselves.
                if (i % 2 == 0) {
                    courseList[i]["type"] = 3
                } else {
                    courseList[i]["type"] = 4
                }
            }
            // Missing title, name or language id fields fall back to an empty string in the
            // section map.
            val itemTitle = if (item["itemTitle"] == null) "" else item["itemTitle"]
            val itemName = if (item["itemName"] == null) "" else item["itemName"]
            val languageId = if (item["languageId"] == null) "" else item["languageId"]

            val section = HashMap<String, Any>()
            section["type"] = 1
            section["itemTitle"] = itemTitle!!
            section["itemName"] = itemName!!
            section["languageId"] = languageId!!
            dataList.add(section)

            dataList.addAll(courseList)
        }
        val footer = HashMap<String, Any>()
        footer["type"] = 5
        dataList.add(footer)
        return dataList
    }

    /**
     * HAS_DATA, REFRESH and NO_DATA are dataHandler message codes. CACHEE_KEY names the
     * SharedPreferences file, and FRAG_COURSE is the key that the home JSON is stored under.
     */
    object DataState {
        const val FRAG_COURSE = "CourseHomeFragment"
        const val HAS_DATA = 0x000001
        const val REFRESH = 0x000003
        const val NO_DATA = 0x000000
        const val CACHEE_KEY = "dataCache"
    }


    /**
     * 广告位数据解析并设置
     */
    @SuppressLint("WrongConstant")
    private fun setupBanners(advertisingList: ArrayList<HashMap<String, Any>>?) {
        LogUtils.i("广告数据：$advertisingList")

        // The type 2 marker is added before the empty check, so the list keeps its banner entry
        // even when there are no banners.
        val section = HashMap<String, Any>()
        section["type"] = 2
        dataList?.add(section)

        if (advertisingList==null||advertisingList.isEmpty()){
            return
        }

        // On a rebuild, the old pages and indicator dots are removed. The indicator row is made
        // visible again because the single-banner case leaves it INVISIBLE.
        if (bannerViews == null) {
            bannerViews = ArrayList()
        } else {
            bannerViews?.clear()
            indicatorLayout?.removeAllViews()
            indicatorLayout?.visibility = View.VISIBLE
        }

        for (banner in advertisingList) {
            // If the fragment loses its activity during the loop, the method stops and keeps only
            // the pages built so far, without setting an adapter.
            if (activity==null){
                return
            }
            val bannerPictureView = SelectableRoundedImageView(context)
            bannerPictureView.setCornerRadiiDP(5f, 5f, 5f, 5f)
            bannerPictureView.setBorderWidthDP(0f)
            bannerPictureView.setOval(false)
            bannerPictureView.scaleType = ImageView.ScaleType.FIT_XY

            //activityIden（0，课程列表；1，课程简介；2，网页）
            val activityIden =if (banner["activityIden"] != null) banner["activityIden"].toString() else ""
            //forwardIden(点击跳转的活动id)
            val forwardIden =if (banner["forwardIden"] != null) banner["forwardIden"].toString() else ""
            //courseType(课程类型：(audio,音频；video，视频))
            val courseType =if (banner["courseType"] != null) banner["courseType"].toString() else ""
            //forwardType (点击跳转（0，app内部跳转；2，外部浏览器）)
            val forwardType =if (banner["forwardType"] != null) banner["forwardType"].toString() else ""

            val pictureUrl = if (banner["picture"] != null) banner["picture"].toString() else ""
            //typeTitle(类型标题)
            val typeTitle = if (banner["typeTitle"] != null) banner["typeTitle"].toString() else ""
            //typeName(类型名称)
            val typeName =if (banner["typeName"] != null) banner["typeName"].toString() else ""

            // forwardType "0" opens an in-app screen chosen by activityIden: "0" opens the course
            // list, "1" opens the video or audio intro depending on courseType, and "2" opens the
            // web page. forwardType "2" opens forwardIden as a URI with ACTION_VIEW. Any other
            // value does nothing on click.
            bannerPictureView.setOnClickListener {
                when (forwardType) {
                    "0" -> {
                        when (activityIden) {
                            "0" ->{
                                CourseListActivity.start(context, forwardIden, "")
                            }
                            "1" ->{
                                if ("video" == courseType) {
                                    CourseIntroduceActivity.start(context, forwardIden)
                                } else if ("audio" == courseType) {
                                    AudioIntroduceActivity.start(context, forwardIden)
                                }
                            }
                            "2" -> {
                                Html5Activity.start(context, forwardIden)
                            }
                        }
                    }
                    "2" -> {
                            val uri = Uri.parse(forwardIden)
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            startActivity(intent)
                    }
                }
            }
            ImageLoaderUtil.showImageView(context, pictureUrl, bannerPictureView)
            // The wrapper adds 14dp of side padding. After addView the image holds
            // LinearLayout.LayoutParams, which is why the cast below works.
            val view = LinearLayout(activity)
            view.setPadding(SizeUtils.dp2px(14f), 0, SizeUtils.dp2px(14f), 0)
            view.addView(bannerPictureView)
            val param = bannerPictureView.layoutParams as LinearLayout.LayoutParams
            param.width = ViewGroup.LayoutParams.MATCH_PARENT
            param.height = ViewGroup.LayoutParams.MATCH_PARENT
            bannerPictureView.layoutParams = param
            bannerViews?.add(view)
        }
        // With one banner there are no dots (INVISIBLE keeps the space), no page listener and no
        // auto scroll.
        if (advertisingList.size == 1){
            bannerAdapter = ViewPagerAdapter(bannerViews!!)
            bannerPager?.adapter = bannerAdapter
            indicatorLayout?.visibility = View.INVISIBLE
            return
        }
        // One dot per page: the first is filled and the rest are rings. Sizes and margins are in
        // raw pixels, and addView replaces the 5×5 params with the 10×10 ones.
        indicatorViews = arrayOfNulls(bannerViews!!.size)
        for (i in bannerViews!!.indices) {
            val imageView = ImageView(activity)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            imageView.layoutParams = ViewGroup.LayoutParams(5, 5)
            indicatorViews!![i] = imageView
            if (i == 0) {
                indicatorViews!![i]?.setImageResource(R.drawable.shape_white_small)
            } else {
                indicatorViews!![i]?.setImageResource(R.drawable.shape_white_ring_small)
            }
            val params = ViewGroup.LayoutParams(10, 10)
            val indicatorParams = LinearLayout.LayoutParams(params)
            indicatorParams.leftMargin = 10
            indicatorParams.rightMargin = 10
            indicatorLayout?.addView(imageView, indicatorParams)
        }
        bannerAdapter = ViewPagerAdapter(bannerViews!!)
        bannerPager?.adapter = bannerAdapter
        // Reopens the saved page wrapped to the new count; for example, bannerIndex 4 with 3 pages
        // opens page 1.
        bannerPager?.setCurrentItem(bannerIndex % bannerViews!!.size)
        bannerPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Saves the selected page and moves the filled dot to it, both wrapped by the page
            // count.
            override fun onPageSelected(position: Int) {
                bannerIndex = position % bannerViews!!.size
                refreshIndicator(position % bannerViews!!.size)
            }
        })
        startAutoScroll()
    }

    /**
     * Fills the dot at position and makes every other dot a ring; it needs indicatorViews built by
     * setupBanners.
     */
    private fun refreshIndicator(position: Int) {
        for (i in indicatorViews!!.indices) {
            if (i == position) {
                indicatorViews!![i]?.setImageResource(R.drawable.shape_white_small)
            } else {
                indicatorViews!![i]?.setImageResource(R.drawable.shape_white_ring_small)
            }
        }
    }

    /**
     * Checked on every auto-scroll tick; false stops the loop at the next tick.
     */
    private var autoScrollEnabled = true
    private var autoScrollHandler: Handler? = null

    /**
     * 开始自动翻页任务
     */
    private fun startAutoScroll() {
        // If the handler already exists, its message loop is kept and only re-enabled, so repeated
        // banner loads never start a second loop.
        autoScrollEnabled = true
        if (autoScrollHandler != null) {
            return
        }

        autoScrollHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                // Returning here does not reschedule, so the loop ends.
                bannerPager ?: return
                bannerViews ?: return
                if (!autoScrollEnabled) {
                    return
                }
                // Moves one page ahead of the current item. With one or two pages the target is
                // wrapped, e.g. item 1 of 2 goes to 2 % 2 = 0. Each tick then schedules the next
                // one after autoScrollDelay.
                bannerIndex = bannerPager!!.currentItem + 1
                if (bannerViews!!.size > 2){
                    bannerPager?.setCurrentItem(bannerIndex, true)
                }else{
                    bannerPager?.setCurrentItem(bannerIndex % bannerViews!!.size, true)
                }
                autoScrollHandler?.sendEmptyMessageDelayed(0, autoScrollDelay.toLong())
            }
        }
        autoScrollHandler?.sendEmptyMessageDelayed(0, autoScrollDelay.toLong())
    }

    //自动轮播间隔时间
    private val autoScrollDelay = 5000

    /**
     * Stops the banner loop and drops pending messages on both handlers. It then nulls them so
     * that later calls made through ?. on them do nothing.
     */
    override fun onDestroy() {
        super.onDestroy()
        this.autoScrollEnabled = false
        autoScrollHandler?.removeCallbacksAndMessages(null)
        autoScrollHandler = null
        dataHandler?.removeCallbacksAndMessages(null)
        dataHandler = null
        bannerAdapter = null
        courseAdapter = null
    }

    //弹课程分类窗//
    private fun showCategoryWindow(iconBlue: Boolean) {
        // Does nothing until entranceData holds at least one entry.
        val dataList = entranceData
        if (dataList==null||dataList.isEmpty()){
            return
        }
        val inflater = LayoutInflater.from(context)
        val popupView = inflater.inflate(R.layout.popup_layout, null)
        // Full width, height wrapping its content, focusable. While it is shown the activity is
        // dimmed to alpha 0.7, and the dismiss listener undoes this and the status bar change.
        val popup = PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popup.animationStyle = R.style.AnimTopTool
        // 使其聚集
        popup.isFocusable = true
        // 允许弹窗超出屏幕边界
        popup.isClippingEnabled = false
        //弹窗外区域的背景
        popup.setBackgroundDrawable(BitmapDrawable())
        //消失监听
        popup.setOnDismissListener { setPopDismiss(iconBlue) }
        //填充数据
        val gridView = popupView.findViewById<GridView>(R.id.classPopGridView)
        if (BuildVersionUtil.isKitkatVersion){
            val statusBarView = popupView.findViewById<View>(R.id.statusBar_view)
            val params = statusBarView?.layoutParams
            if (params != null)
                params.height = StatusBarUtil.getStatusBarHeight(context!!)
            statusBarView?.layoutParams = params
        }
        // Each grid cell reports its choice to PopupCourseSelectListener, which closes this popup.
        gridView.adapter = LanguageAdapter2(context!!,entranceData,PopupCourseSelectListener(popup,this))
        //弹出
        popup.showAtLocation(mainRecyclerView, Gravity.TOP, 0, 0)
        PopUpWindowUtil.setBackgroundAlpha(context!!, 0.7f)
        if (iconBlue) {
            StatusBarUtil.setStatusMode(true,activity!!)
        }
    }

    /**
     * Dismisses first, which runs setPopDismiss and restores the background, and then opens the
     * course list with the chosen id and name.
     */
    class PopupCourseSelectListener(private val popupWindow: PopupWindow, private val courseHomeFragment: CourseHomeFragment):TextIntListener{
        override fun onTextPair(id:String, name: String, position:Int) {
            popupWindow.dismiss()
            CourseListActivity.start(courseHomeFragment.context,id,name)
        }
    }

    /**
     * 弹窗消失时恢复状态栏和背景透明度
     */
    private fun setPopDismiss(iconBlue: Boolean) {
        // Restores the status bar mode only when showCategoryWindow changed it, and always resets
        // the background alpha to 1.
        if (iconBlue) {
            StatusBarUtil.setStatusMode(false,activity!!)
        }
        PopUpWindowUtil.setBackgroundAlpha(context!!, 1f)
    }


    /**
     * Clears any running animation before switching. Showing slides the panel in and sets the
     * status mode to false; hiding slides it out and sets it to true.
     */
    @SuppressLint("WrongConstant")
    private fun showCategoryPanel(isShow: Boolean) {
        categoryPanel?.clearAnimation()
        if (isShow) {
            categoryPanel?.visibility = View.VISIBLE
            val animation = AnimationUtils.loadAnimation(context, R.anim.anim_push_left_in)
            categoryPanel?.startAnimation(animation)
            StatusBarUtil.setStatusMode(false,activity!!)
        } else {
            categoryPanel?.visibility = View.GONE
            val animation = AnimationUtils.loadAnimation(context, R.anim.anim_push_left_out)
            categoryPanel?.startAnimation(animation)
            StatusBarUtil.setStatusMode(true,activity!!)
        }
    }
}
