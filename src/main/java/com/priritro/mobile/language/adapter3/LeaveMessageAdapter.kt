/*
 * Binds a plain list of message maps to rows showing the sender's avatar, name, date, text, an
 * optional picture and a reply count. Each value is read from its map by key, with an empty-string
 * default. A tap on the picture opens it enlarged. A tap anywhere else on the row opens the
 * message detail screen, with the same values packed into a ReplyInfo.
 */
package com.priritro.mobile.language.adapter3

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.TimeUtils
import com.joooonho.SelectableRoundedImageView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.personal.activity.LeaveMessageDetailActivity
import com.priritro.mobile.language.personal.model.ReplyInfo
import com.priritro.mobile.language.utils.ImageLoaderUtil
import com.priritro.mobile.language.utils.PopUpWindowUtil

import java.text.SimpleDateFormat
import java.util.Locale

class LeaveMessageAdapter(private val context: Context, private val list: ArrayList<HashMap<String, Any>>?) : RecyclerView.Adapter<LeaveMessageAdapter.LeaveMessageViewHolder>() {

    private val inflater = LayoutInflater.from(context)

    @SuppressLint("WrongConstant", "SetTextI18n")
    override fun onBindViewHolder(holder: LeaveMessageViewHolder, position: Int) {
        val item = list?.get(position)
        val picture = if (item?.get("picture") == null) "" else item["picture"].toString()
        val face = if (item?.get("face") == null) "" else item["face"].toString()
        // A missing reply count shows as 0 rather than as empty text.
        val replyCount = if (item?.get("replyCount") == null) "0" else item["replyCount"].toString()
        val content = if (item?.get("content") == null) "" else item["content"].toString()
        val messageId = if (item?.get("messageId") == null) "" else item["messageId"].toString()
        // createTime keeps its raw type and must be a Long for the cast used when formatting. A
        // missing value becomes 0L, which formats as the epoch start date.
        val createTime: Any = item?.get("createTime") ?: 0L
        val userName = if (item?.get("userName") == null) "" else item["userName"].toString()
        val courseId = if (item?.get("courseId") == null) "" else item["courseId"].toString()

        holder.userNameText.text = userName
        holder.contentText.text = content
        ImageLoaderUtil.showImageView(context, face, holder.avatar)
        // Visibility is set in both branches because rows are recycled: a row that showed a
        // picture must hide it for an item without one.
        if (TextUtils.isEmpty(picture)) {
            holder.pictureImage.visibility = View.GONE
        } else {
            ImageLoaderUtil.showImageView(context, picture, holder.pictureImage)
            holder.pictureImage.visibility = View.VISIBLE
            holder.pictureImage.setOnClickListener {
                PopUpWindowUtil.lookBigPic(context, picture, it, null, false)
            }
        }
        holder.dateText.text = TimeUtils.millis2String(createTime as Long, SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE))
        // Shows the text "查看全部" + replyCount + "条回复"; with the default count this reads 查看全部0条回复.
        holder.replyCountText.text = "查看全部" + replyCount + "条回复"
        holder.rootView.setOnClickListener {
            LeaveMessageDetailActivity.start(context, ReplyInfo(messageId, face, content, createTime, userName, picture, courseId))
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): LeaveMessageViewHolder {
        return LeaveMessageViewHolder(inflater.inflate(R.layout.item_message, viewGroup, false))
    }

    /**
     * A null list shows no rows.
     */
    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    /**
     * Views are looked up once, when the holder is created, and reused on each bind.
     */
    class LeaveMessageViewHolder(var rootView: View) : RecyclerView.ViewHolder(rootView) {
        var avatar: SelectableRoundedImageView = rootView.findViewById(R.id.avatar)
        var userNameText: TextView = rootView.findViewById(R.id.user_name)
        var dateText: TextView = rootView.findViewById(R.id.time)
        var contentText: TextView = rootView.findViewById(R.id.content)
        var replyCountText: TextView = rootView.findViewById(R.id.reply_count)
        var pictureImage: SelectableRoundedImageView = rootView.findViewById(R.id.picture)
    }
}
