/*
 * Shows a course outline as a flat list of section header rows, each followed by its video rows.
 * newInstance packs the outline JSON and course details into the arguments. onCreate reads them
 * and registers with the default EventBus, and onDestroy unregisters. onCreateView inflates the
 * layout once and caches it in rootView, so setData runs only on that first inflation.
 * MediaPlayerInfo events from the bus are filled with the course fields and open
 * MediaPlayerActivity.
 */
package com.priritro.mobile.language.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.priritro.mobile.language.R
import com.priritro.mobile.language.adapter2.VideoListAdapter
import com.priritro.mobile.language.base.MediaPlayerActivity
import com.priritro.mobile.language.base.model.MediaPlayerInfo
import com.priritro.mobile.language.view.viewpager.LazyFragmentPagerAdapter
import java.util.HashMap
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CourseOutlineFragment : Fragment(), LazyFragmentPagerAdapter.Laziable {
    private var outlineJson: String? = null
    private var isBuy: String? = null
    private var versionType: String? = null
    private var coverPath: String? = null
    private var courseName:String? = null
    private var courseId:String? = null
    private var rootView: View? = null
    private var recyclerView: RecyclerView? = null
    private var emptyView: TextView? = null
    private var adapter: VideoListAdapter? = null

    private fun setData() {
        // With no context (fragment detached) nothing is built.
        if (null == context) return
        LogUtils.i("outLineJson:$outlineJson")
        val gson = Gson()
        val type = object : TypeToken<ArrayList<Any>>() {}.type
        // Gson turns JSON objects into maps and arrays into lists, which the loop below tells
        // apart with is-checks.
        val list: ArrayList<Any> = gson.fromJson(outlineJson!!, type)
        val outLineList = ArrayList<Any>()
        // Flatten each video type into a header row followed by its videos
        for (o in list) {
            // Entries that are not JSON objects add no header and no videos.
            if (o !is Map<*, *>) continue
            val headerRow = HashMap<String, Any>()
            // A missing id becomes an empty string. Gson reads JSON numbers as Double here, so
            // {"videoTypeId": 3} yields "3.0".
            val typeId = (o["videoTypeId"]?:"").toString()
            headerRow["videoTypeName"] = (o["videoTypeName"]?:"").toString()
            headerRow["videoTypeId"] = (o["videoTypeId"]?:"").toString()
            // Type 0 marks header rows. Video rows keep whatever keys their JSON had.
            headerRow["type"] = 0
            outLineList.add(headerRow)
            // If videos is missing or not an array, the header row stays in the list with no
            // videos under it.
            val videoList = o["videos"]
            if (videoList == null) continue
            if (videoList !is ArrayList<*>) continue
            for (video in videoList) {
                if (video !is Map<*, *>) continue
                @Suppress("UNCHECKED_CAST")
                val map = (video as Map<Any?, Any?>).toMutableMap()
                // Each video gets its section's id string, for example "3.0", matching its header
                // row.
                map.put("videoTypeId", typeId)
                outLineList.add(map)
            }
        }
        adapter = VideoListAdapter(context!!, outLineList, isBuy)
        // The "nf" version type switches to a white background and the adapter's light theme.
        if ("nf" == versionType) {
            rootView?.setBackgroundColor(Color.WHITE)
            adapter?.lightTheme = true
        }
        adapter?.title = courseId
        recyclerView?.setHasFixedSize(true)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.adapter = adapter
        // The empty view is only ever shown here. An outline of [] produces no rows and shows it.
        if (outLineList.isEmpty()) {
            emptyView?.visibility = View.VISIBLE
        }
    }

    /**
     * Runs on the main thread for every MediaPlayerInfo posted on the default bus while this
     * fragment is registered, from onCreate until onDestroy, even when its view is not on screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onClickEvent(event: MediaPlayerInfo) {
        event.parentId = courseId
        event.coverPath = coverPath
        event.courseName = courseName
        MediaPlayerActivity.start(context, event, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            outlineJson = arguments!!.getString(outlineJsonKey)
            isBuy = arguments!!.getString(isBuyKey)
            versionType = arguments!!.getString("versionType")
            coverPath = arguments!!.getString("coverPath")
            courseName = arguments!!.getString("courseName")
            courseId = arguments!!.getString("courseId")
        }
        // Registered in onCreate and unregistered in onDestroy, so events arrive for the
        // fragment's whole lifetime.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // rootView outlives view destruction, so a later onCreateView returns the same view and
        // does not rebuild the adapter.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.fragment_recycler_view_rid,container,false)
            recyclerView = rootView?.findViewById(R.id.rcv)
            emptyView = rootView?.findViewById(R.id.id_emptyView)
            setData()
        }
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    companion object {
            /**
             * Argument keys read back in onCreate; the other four keys are written inline on both
             * sides.
             */
            private val outlineJsonKey = "outLineJson"
            private val isBuyKey = "isBuy"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment CourseOutlineFragment.
         */
        fun newInstance(
            param1: String,
            param2: String,
            courseId: String,
            coverPath: String,
            courseName: String,
            versionType: String
        ): CourseOutlineFragment {
            val fragment = CourseOutlineFragment()
            val args = Bundle()
            args.putString(outlineJsonKey, param1)
            args.putString(isBuyKey, param2)
            args.putString("courseId",courseId)
            args.putString("coverPath",coverPath)
            args.putString("courseName",courseName)
            args.putString("versionType",versionType)
            fragment.arguments = args
            return fragment
        }
    }
}
