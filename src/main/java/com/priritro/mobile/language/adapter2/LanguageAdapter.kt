/*
 * Shows a tab row of languages preceded by a fixed home entry, all with one layout. Rows after the
 * first read their language map at position - 1, and tapping one opens the course list for that
 * language, while the home entry's click does nothing. selectedIndex decides which row's title
 * gets the white color; the others get color_f5f5f5. updateItems copies new entries into the
 * existing list and redraws everything.
 */
package com.priritro.mobile.language.adapter2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.course.activity.CourseListActivity

class LanguageAdapter(
    private val context: Context,
    private var items: ArrayList<HashMap<String, Any>>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Never reassigned in the shown code, so the home row at position 0 keeps the highlight.
     */
    private var selectedIndex = 0

    // The first row is the fixed home entry, followed by the languages
    override fun getItemCount(): Int = 1 + (items?.size ?: 0)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return LanguageViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.item_language_tab,
                parent,
                false,
            ),
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LanguageViewHolder) {
            if (position == 0) {
                holder.titleView.text = "首页"
                holder.rootView.setOnClickListener { view ->
                    onHomeClick(view)
                }
            } else {
                // Shifted by one for the home row: position 3 reads items[2].
                val item = items?.get(position - 1)
                holder.titleView.text = item?.get("languageNameChinaese")?.toString() ?: ""
                // The name is read again so the click lambda captures a plain String instead of
                // the map.
                val languageNameChinaese = item?.get("languageNameChinaese")?.toString() ?: ""
                val languageId = item?.get("languageId")?.toString() ?: ""
                holder.rootView.setOnClickListener { view ->
                    onLanguageClick(languageId, languageNameChinaese, view)
                }
            }

            // Both branches set a color so a recycled row never keeps the previous row's
            // highlight.
            if (position == selectedIndex) {
                holder.titleView.setTextColor(context.resources.getColor(R.color.white))
            } else {
                holder.titleView.setTextColor(context.resources.getColor(R.color.color_f5f5f5))
            }
        }
    }

    fun updateItems(list: ArrayList<HashMap<String, Any>>?) {
        // A null list is ignored and the current rows stay.
        if (list == null) return
        // Contents are copied into the existing list; if the adapter was built with a null list,
        // both calls are skipped and only the home row remains.
        items?.clear()
        items?.addAll(list)
        notifyDataSetChanged()
    }

    private fun onLanguageClick(
        languageId: String,
        languageNameChinaese: String,
        view: View
    ) {
        CourseListActivity.start(context, languageId, languageNameChinaese)
    }

    private fun onHomeClick(view: View) {

    }

    class LanguageViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {

        val titleView = rootView.findViewById<TextView>(R.id.titleView)

    }

}
