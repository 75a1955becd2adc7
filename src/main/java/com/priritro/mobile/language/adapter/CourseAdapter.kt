/*
 * Shows courses as a grid of cards with a cover, a title and a free/paid label, and opens the
 * course introduction when a card is tapped. The cover height is worked out once from the screen
 * width when the adapter is built. It is then passed to every CourseViewHolder, which applies it
 * to the cover's layout params.
 */
package com.priritro.mobile.language.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.joooonho.SelectableRoundedImageView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.audio.activity.AudioIntroduceActivity
import com.priritro.mobile.language.base.BaseRecyclerAdapter
import com.priritro.mobile.language.base.BaseViewHolder
import com.priritro.mobile.language.utils.ImageLoaderUtil

class CourseAdapter(context: Context, dataList: ArrayList<Any>) : BaseRecyclerAdapter<Any>(context, dataList) {

    private var itemHeight: Int? = null

    init {
        // two columns; the cover is 1.43 times as high as it is wide
        val videoItemWidth: Int =
            (ScreenUtils.getScreenWidth() - SizeUtils.dp2px(57f)) / 2
        // E.g. on a 1080 px screen at density 3, 57dp is 171 px, so (1080 - 171) / 2 = 454 by
        // integer division, and 454 * 1.43 = 649.22 truncates to 649 px.
        itemHeight = ((videoItemWidth * 1.43).toInt())
    }

    override fun bindItem(holder: BaseViewHolder<Any>, position: Int) {
        val item = dataList?.get(position)
        if (holder is CourseViewHolder && item is Map<*, *>) {
            holder.title?.text = item["courseName"]?.toString() ?: ""
            ImageLoaderUtil.showImageView(context, item["courseCover"]?.toString() ?: "", holder.cover)
            // A missing isFree counts as paid; only "0" and "0.0" are treated as free.
            val isFree = item["isFree"]?.toString() ?: "1"
            if ("0" == isFree || "0.0" == isFree) {
                holder.price?.text = "免费"
                holder.price?.background = context?.resources?.getDrawable(R.drawable.price_free)
            } else {
                holder.price?.text = "付费"
                holder.price?.background = context?.resources?.getDrawable(R.drawable.price_no_free)
            }

            // Without a courseId the bind stops here, so this bind sets no click listener.
            val courseId = item["courseId"]?.toString() ?: return
            holder.getItemView()?.setOnClickListener { v ->
                onCourseClick(courseId, v)
            }
        }
    }

    private fun onCourseClick(courseId: String, v: View) {
        AudioIntroduceActivity.start(context, courseId)
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Any> {
        // itemHeight is always set in init, so the force unwrap holds; every view type gets the
        // same holder.
        return CourseViewHolder(parent, R.layout.course_item, itemHeight!!)
    }

    class CourseViewHolder(parent: ViewGroup, layoutId: Int, coverHeight: Int) : BaseViewHolder<Any>(parent, layoutId, coverHeight) {
        var cover: SelectableRoundedImageView? = null
            private set
        var price: TextView? = null
            private set
        var title: TextView? = null
            private set

        /**
         * Kept so the adapter can attach the card click to the whole item view.
         */
        private var rootView: View? = null

        override fun initView(view: View) {
            this.rootView = view
            cover = view.findViewById(R.id.thumbnail)
            price = view.findViewById(R.id.price)
            title = view.findViewById(R.id.title)
            // If the cover has no layout params, the height is not applied.
            val params = cover?.layoutParams
            if (params != null) {
                // Here holderType holds the pixel height from the adapter, not a view type.
                params.height = holderType
            }

            cover?.layoutParams = params
        }

        fun getItemView(): View? {
            return rootView
        }
    }
}
