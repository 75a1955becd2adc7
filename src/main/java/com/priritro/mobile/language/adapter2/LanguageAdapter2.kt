/*
 * Fills a grid of language cells from maps, with each cell showing a Chinese name, an English name
 * and an icon, and reports taps through a TextIntListener. getView reuses convertView and its
 * tagged holder, then rebinds every field for the requested position.
 */
package com.priritro.mobile.language.adapter2

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.blankj.utilcode.util.ScreenUtils
import com.priritro.mobile.language.R
import com.priritro.mobile.language.base.listener.TextIntListener
import com.priritro.mobile.language.utils.ImageLoaderUtil

class LanguageAdapter2(
    private var context: Context,
    private var dataList: ArrayList<HashMap<String, Any>>?,
    private var listener: TextIntListener?
) : BaseAdapter() {
    /**
     * This is a quarter of the screen width, computed once when the adapter is built and handed to
     * each new holder. For example, a screen 1080 px wide gives 270.
     */
    private val itemWidth = ScreenUtils.getScreenWidth() / 4

    override fun getCount(): Int {
        return dataList?.size ?: 0
    }

    override fun getItem(position: Int): Any {
        return dataList!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    @SuppressLint("InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        val holder: LanguageGridAdapter.GridViewHolder
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_language2, parent, false)
            holder = LanguageGridAdapter.GridViewHolder(view, itemWidth)
            view.tag = holder
        } else {
            // A recycled view already carries its holder in the tag that was set when it was first
            // inflated.
            holder = view.tag as LanguageGridAdapter.GridViewHolder
        }

        val map = dataList?.get(position)
        val name = map?.get("languageNameChinaese")?.toString() ?: ""
        holder.nameView?.text = name
        val englishName = map?.get("languageNameEnglish")?.toString() ?: ""
        holder.englishNameView.text = englishName
        val icon = map?.get("languageIcon")?.toString() ?: ""
        ImageLoaderUtil.showImageViewNoTransition(context, icon, holder.iconView)
        val languageId = map?.get("languageId")?.toString() ?: ""
        // The listener is rebound each time, so a reused cell reports this position's languageId
        // and name.
        holder.rootView.setOnClickListener {
            listener?.onTextPair(languageId, name, position)
        }
        return view!!
    }

}
