/*
 * Shows a grid of up to seven language cells followed by a "more" cell, each cell's height set to
 * a quarter of the screen width. getItemCount caps the grid at eight cells and the last position
 * is always the "more" cell, which calls the listener set through setOnMoreClickListener. Every
 * other cell shows its language's names and icon and opens that language's course list. setItems
 * swaps the list without notifying, so the caller must refresh.
 */
package com.priritro.mobile.language.adapter2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ScreenUtils
import com.priritro.mobile.language.R
import com.priritro.mobile.language.base.listener.NoArgListener
import com.priritro.mobile.language.course.activity.CourseListActivity
import com.priritro.mobile.language.utils.ImageLoaderUtil

class LanguageGridAdapter(
    private val context: Context,
    private var items: ArrayList<HashMap<String, Any>>?
) : RecyclerView.Adapter<LanguageGridAdapter.GridViewHolder>() {

    private var moreListener: NoArgListener? = null

    /**
     * Read once at construction and passed to each holder as its height, e.g. a 1080 px wide
     * screen gives 270 px cells.
     */
    private val itemWidth = ScreenUtils.getScreenWidth() / 4

    // At most seven languages plus the trailing "more" cell
    override fun getItemCount(): Int = if (items == null) {
        // A null list still reports eight cells; the seven language cells then bind empty names
        // and an empty icon URL, because items?.get yields null.
        8
    } else {
        // Three languages give four cells, the fourth being "more"; ten languages give eight, so
        // languages past the seventh are not shown.
        if (items!!.size < 7) {
            items!!.size + 1
        } else {
            8
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridViewHolder {
        return GridViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_language_grid,
                parent,
                false,
            ),
            itemWidth,
        )
    }

    fun setOnMoreClickListener(listener: NoArgListener) {
        moreListener = listener
    }

    fun setItems(list: ArrayList<HashMap<String, Any>>?) {
        items = list
    }

    override fun onBindViewHolder(holder: GridViewHolder, position: Int) {
        // The last position is always the "more" cell, whatever the list size.
        if (position + 1 == itemCount) {
            holder.iconView?.setImageResource(R.drawable.ic_language_more)
            holder.nameView?.text = "更多"
            holder.englishNameView?.text = "More"
            holder.rootView.setOnClickListener { view -> onMoreClick(view) }
        } else {
            // Any other position is below the shown language count, so it is a valid index into
            // items.
            val item = items?.get(position)
            val languageName = item?.get("languageNameChinaese")?.toString() ?: ""
            holder.nameView?.text = languageName
            holder.englishNameView?.text = item?.get("languageNameEnglish")?.toString() ?: ""
            val languageId = item?.get("languageId")?.toString() ?: ""
            val languageIconUrl = item?.get("languageIcon")?.toString() ?: ""
            ImageLoaderUtil.showImageViewNoTransition(context, languageIconUrl, holder.iconView)

            // The listener is replaced on each bind so a recycled cell opens the right language.
            holder.rootView.setOnClickListener { view ->
                onItemClick(languageId, languageName, view)
            }
        }
    }

    private fun onItemClick(
        languageId: String,
        languageNameChinese: String,
        view: View
    ) {
        CourseListActivity.start(context, languageId, languageNameChinese)
    }

    private fun onMoreClick(view: View) {
        // With no listener registered, tapping "more" does nothing.
        moreListener?.onComplete()
    }

    class GridViewHolder(val rootView: View, height: Int) : RecyclerView.ViewHolder(rootView) {

        init {
            // The row was inflated with the parent and attachToRoot false, so it already has
            // layout params whose height can be overwritten here.
            val params = rootView.layoutParams
            params.height = height
            rootView.layoutParams = params
        }

        /**
         * Looked up once per holder; nullable types let the bind code skip a view that the layout
         * lacks.
         */
        val iconView: AppCompatImageView? =
            rootView.findViewById<AppCompatImageView>(R.id.iconView)
        val nameView: TextView? = rootView.findViewById<TextView>(R.id.nameView)
        val englishNameView = rootView.findViewById<TextView>(R.id.englishNameView)
    }

}
