/*
 * Shows each reply, stored as a map, as a row of item_my_reply with its content, a label picked by
 * type, the formatted createTime and an optional picture. Tapping the picture opens it in a
 * large-picture popup. Tapping the row calls listener, but only for type "2". The view holder
 * fills its nullable view fields in initView, and bindItem reads them from there.
 */
package com.priritro.mobile.language.adapter3

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.TimeUtils
import com.joooonho.SelectableRoundedImageView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.base.BaseRecyclerAdapter
import com.priritro.mobile.language.base.BaseViewHolder
import com.priritro.mobile.language.base.listener.NoArgListener
import com.priritro.mobile.language.utils.ImageLoaderUtil
import com.priritro.mobile.language.utils.PopUpWindowUtil
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

class ReplyAdapter(context: Context, list: ArrayList<Any>? = null) : BaseRecyclerAdapter<Any>(context, list) {


    @SuppressLint("WrongConstant")
    override fun bindItem(holder: BaseViewHolder<Any>, position: Int) {
        if (holder !is ReplyViewHolder) return
        // Every item must be a Map, or this cast throws.
        val data = dataList?.get(position) as Map<*, *>
        val type = data["type"]?.toString() ?: ""
        val picture = data["picture"]?.toString() ?: ""
        // A missing createTime becomes 0L. A present value must already be a Long for the cast
        // below to succeed.
        val time = data["createTime"] ?: 0L
        var content = data["content"]?.toString() ?: ""
        //回复内容
        holder.contentText?.text = content
        //回复人
        if (type == "1") {
            // Only types "1" and "2" set a label.
            holder.typeText?.text = "用户回复"
        } else if (type == "2") {
            holder.typeText?.text = "系统回复"
        }
        //回复时间
        holder.timeText?.text = TimeUtils.millis2String(
            time as Long,
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE)
        )
        //回复图片
        if (TextUtils.isEmpty(picture)) {
            // Visibility is set in both branches because rows are reused. Without GONE here, a row
            // without a picture could still show an earlier item's image.
            holder.imageView?.visibility = View.GONE
        } else {
            ImageLoaderUtil.showImageView(context, picture, holder.imageView)
            holder.imageView?.visibility = View.VISIBLE
            // The picture is captured per bind, so the popup always opens the current item's
            // image.
            holder.imageView?.setOnClickListener {
                onPictureClick(picture, it)
            }
        }
        //点击整条回复
        holder.itemView?.setOnClickListener {
            // The listener is set again on every bind, so a reused row reports its current item's
            // type.
            onReplyClick(type, it)
        }
    }

    private fun onPictureClick(picture: String, view: View) {
        // The ImageView's current drawable is passed along. For any other view, null is passed.
        PopUpWindowUtil.lookBigPic(context, picture, view, (view as? ImageView)?.drawable, false)
    }

    private fun onReplyClick(type: String, view: View) {
        // Rows of type "1", or of any other type, do nothing when tapped.
        if (type == "2") {
            listener?.onComplete()
        }
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Any> {
        return ReplyViewHolder(parent, R.layout.item_my_reply)
    }

    /**
     * While this is null, tapping a row has no effect.
     */
    public var listener: NoArgListener? = null

    class ReplyViewHolder(parent: ViewGroup, val layoutId: Int) :
        BaseViewHolder<Any>(parent, layoutId) {
        var typeText: TextView? = null
        var timeText: TextView? = null
        var contentText: TextView? = null
        var imageView: SelectableRoundedImageView? = null
        /**
         * The view fields stay null until this runs.
         */
        override fun initView(view: View) {
            typeText = view.findViewById(R.id.tv_reply_type)
            timeText = view.findViewById(R.id.tv_reply_time)
            contentText = view.findViewById(R.id.tv_reply_content)
            imageView = view.findViewById(R.id.iv_reply_image)
        }
    }
}
