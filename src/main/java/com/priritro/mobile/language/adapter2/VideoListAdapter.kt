/*
 * Lists a course's videos grouped under section headers, decides for each video whether it may be
 * played, and then either hands the video to a listener or EventBus or offers a purchase dialog.
 * getItemViewType marks a map as a header when it has a "type" key and as a video otherwise;
 * createItemViewHolder picks the matching layout and holder, and bindItem fills it. The course
 * price given at construction, together with each video's "isFree" value, decides both the free
 * badge and what a tap does.
 */
package com.priritro.mobile.language.adapter2

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.priritro.mobile.language.R
import com.priritro.mobile.language.base.BaseRecyclerAdapter
import com.priritro.mobile.language.base.BaseViewHolder
import com.priritro.mobile.language.base.model.MediaPlayerInfo
import com.priritro.mobile.language.view.DoubleChoiceDialogFragment
import com.priritro.mobile.language.wxapi.WXPayEntryActivity
import org.greenrobot.eventbus.EventBus

class VideoListAdapter(
    context: Context,
    dataList: ArrayList<Any>,
    private var coursePrice: String?
) : BaseRecyclerAdapter<RecyclerView.ViewHolder>(context, dataList) {

    private val typeVideo = 1
    private var typeHeader = 0
    var lightTheme = false
    var title: String? = null
    var playListener: OnVideoSelectListener? = null

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Any> {
        return when (viewType) {
            typeVideo -> VideoViewHolder(parent, R.layout.course_type_video)
            typeHeader -> HeaderViewHolder(parent, R.layout.course_type_header)
            else -> VideoViewHolder(parent, R.layout.course_type_video)
        }
    }

    override fun getItemViewType(position: Int): Int {
        val data = this.dataList?.get(position)
        if (data is Map<*, *>) {
            // Only whether the "type" key is present matters, not its value.
            return if (data["type"] == null) {
                typeVideo
            } else {
                typeHeader
            }
        }
        return super.getItemViewType(position)
    }

    @SuppressLint("WrongConstant")
    override fun bindItem(viewHolder: BaseViewHolder<Any>, position: Int) {
        // Both row kinds require the item to be a map.
        val data = this.dataList?.get(position) as Map<String, Any>

        if (viewHolder is HeaderViewHolder) {
            viewHolder.headerText?.text = data["videoTypeName"]?.toString() ?: "--"
            if (lightTheme) {
                viewHolder.headerText?.textSize = 13f
                viewHolder.headerText?.setTextColor(Color.parseColor("#00083c"))
                viewHolder.headerText?.setBackgroundColor(Color.WHITE)
            }
        } else if (viewHolder is VideoViewHolder) {

            val videoName = data["videoName"]?.toString() ?: "--"
            val videoId = data["videoId"]?.toString() ?: "--"
            val videoTypeId = data["videoTypeId"]?.toString() ?: ""
            // paths is expected to be a list of maps; only the first entry's "path" becomes the
            // play path, and an empty or non-list value leaves it empty.
            val pathsObj = data["paths"]

            var path: String = ""
            if (pathsObj is ArrayList<*>) {
                if (pathsObj.isNotEmpty()) {
                    val map: Map<String, Any> = pathsObj[0] as Map<String, Any>
                    path = map["path"]?.toString() ?: ""
                }
            }

            viewHolder.titleText?.text = videoName

            val isFree = data["isFree"]?.toString() ?: "0"

            // 课程整体免费时隐藏"免费"标签，否则按该视频是否免费显示
            if (!TextUtils.isEmpty(coursePrice) && (coursePrice == "0" || coursePrice == "0.0")) {
                viewHolder.freeBadge?.visibility = View.GONE
            } else if (isFree == "0" || isFree == "0.0") {
                viewHolder.freeBadge?.visibility = View.VISIBLE
            } else {
                viewHolder.freeBadge?.visibility = View.GONE
            }

            // Playback is allowed when either the video or the whole course is free; the whole
            // paths value is serialized to JSON for the player, or "[]" when it is absent.
            viewHolder.playIcon?.setOnClickListener { view ->
                if ("0" == isFree || isFree == "0.0" || (!TextUtils.isEmpty(coursePrice) && ("0" == coursePrice || "0.0" == coursePrice))) {
                    // 免费视频或免费课程，允许播放
                    val mediaPlayerInfo = MediaPlayerInfo(
                        videoId, path, videoName, "video", videoTypeId,
                        if (pathsObj == null) "[]" else Gson().toJson(pathsObj)
                    )
                    // 如果外部设置了监听器，优先使用回调
                    if (playListener != null) {
                        playListener?.onVideoSelected(mediaPlayerInfo)
                    } else {
                        // 否则通过 EventBus 发送
                        EventBus.getDefault().post(mediaPlayerInfo)
                    }
                } else {
                    // 付费视频：显示购买弹窗
                    val dialog: DoubleChoiceDialogFragment = DoubleChoiceDialogFragment(
                        {
                            // 点击确定按钮，跳转到支付
                            WXPayEntryActivity.start(context, title)
                        },
                        "购买本课程学习全部课时",
                        "购买", "该课程不支持试听！"
                    )
                    // The dialog is shown through the support fragment manager, so context must be
                    // an AppCompatActivity.
                    dialog.show(
                        (context as AppCompatActivity).supportFragmentManager,
                        "CourseIntroduceActivity"
                    )
                }
            }
        }
    }


    // 视频item显示
    class VideoViewHolder(parent: ViewGroup, @LayoutRes layoutId: Int) :
        BaseViewHolder<Any>(parent, layoutId) {
        /**
         * These fields start null and are filled in initView; the bind reaches them only through
         * safe calls.
         */
        var titleText: TextView? = null
        var freeBadge: TextView? = null
        var playIcon: ImageView? = null


        override fun initView(view: View) {
            titleText = view.findViewById(R.id.tv_name)
            freeBadge = view.findViewById(R.id.tv_free)
            playIcon = view.findViewById(R.id.tv_play)
        }
    }

    // 类型item显示
    class HeaderViewHolder(parent: ViewGroup, @LayoutRes layoutId: Int) :
        BaseViewHolder<Any>(parent, layoutId) {
        var headerText: TextView? = null

        override fun initView(view: View) {
            this.headerText = view.findViewById(R.id.tv_title)
        }
    }


    /**
     * Receives playable videos; when no listener is set, the same MediaPlayerInfo is posted on the
     * default EventBus.
     */
    interface OnVideoSelectListener {
        fun onVideoSelected(info: MediaPlayerInfo)
    }
}
