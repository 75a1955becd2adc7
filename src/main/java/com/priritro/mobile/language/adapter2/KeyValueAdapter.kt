/*
 * Renders course detail rows from a list of maps, either as key/value text pairs or as an image.
 * getItemViewType reads each map's "type" entry, skipping the header position when the base
 * adapter has a header, and createItemViewHolder turns 2 into an image holder and anything else
 * into a key/value holder. Image rows ignore their map and all show the adapter-wide imageUrl,
 * given in the constructor or through setImageUrl.
 */
package com.priritro.mobile.language.adapter2

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.base.BaseRecyclerAdapter
import com.priritro.mobile.language.base.BaseViewHolder
import com.priritro.mobile.language.utils.ImageLoaderUtil

/**
 *Description: 课程详情适配器
 */
class KeyValueAdapter(
    context: Context,
    list: ArrayList<Any>?,
    private var imageUrl: String? = null,
) : BaseRecyclerAdapter<Any>(context, list) {

    override fun createItemViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BaseViewHolder<Any> {
        return when (viewType) {
            // Only type 2 selects the image layout; every other type, including any unknown one,
            // gets a key/value row.
            2 -> ImageViewHolder(parent, R.layout.item_course_introduce_type2)
            else -> KeyValueViewHolder(parent, R.layout.item_course_introduce_type1)
        }
    }

    override fun bindItem(holder: BaseViewHolder<Any>, position: Int) {
        // Every element must be a Map, or this cast throws.
        val item = dataList?.get(position) as Map<*, *>
        if (holder is KeyValueViewHolder) {
            holder.keyView?.text = item["key"]?.toString() ?: ""
            holder.valueView?.text = item["value"]?.toString() ?: ""
        } else if (holder is ImageViewHolder) {
            // A null or empty URL skips loading, so no image request is made for that row.
            if (!TextUtils.isEmpty(imageUrl)) {
                ImageLoaderUtil.showImageView(context!!, imageUrl!!, holder.imageView!!)
            }
        }
    }

    /**
     * Only stores the URL; rows already shown change only after the caller refreshes.
     */
    fun setImageUrl(imageUrl: String?) {
        this.imageUrl = imageUrl
    }

    override fun getItemViewType(position: Int): Int {
        // With a header present, position 0 keeps the base adapter's type.
        if (headerView != null && position == 0) {
            return super.getItemViewType(position)
        } else {
            // Data rows are shifted by one for the header, when there is one
            val item = dataList?.get(if (headerView != null) position - 1 else position) as Map<*, *>
            // A missing type defaults to 1, and matching compares by value and type: {"type": 2}
            // gives 2, while {"type": "2"} or {"type": 3} gives 1.
            val type = item["type"] ?: 1
            return when (type) {
                2 -> 2
                else -> 1
            }
        }
    }

    class KeyValueViewHolder(
        parent: ViewGroup,
        resId: Int
    ) : BaseViewHolder<Any>(parent, resId) {

        /**
         * Setters are private so only initView fills these views in.
         */
        var keyView: TextView? = null
            private set
        var valueView: TextView? = null
            private set

        override fun initView(view: View) {
            keyView = view.findViewById<TextView>(R.id.keyView)
            valueView = view.findViewById<TextView>(R.id.valueView)
        }

    }

    class ImageViewHolder(
        parent: ViewGroup,
        resId: Int
    ) : BaseViewHolder<Any>(parent, resId) {

        var imageView: ImageView? = null
            private set

        override fun initView(view: View) {
            imageView = view.findViewById<ImageView>(R.id.imageView)
        }

    }

}
