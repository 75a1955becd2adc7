/*
 * Shows course information as a key-value list in a RecyclerView. newInstance puts three strings
 * into the arguments bundle, and onCreate reads them back into fields. onCreateView inflates the
 * list layout, and onActivityCreated then calls setData. setData parses the JSON into a list, adds
 * an extra row when there is a cover URL, and passes the list and a header showing the language
 * name to KeyValueAdapter. Parse and adapter errors are logged, and the list is left without an
 * adapter.
 */
package com.priritro.mobile.language.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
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
import com.priritro.mobile.language.adapter2.KeyValueAdapter
import com.priritro.mobile.language.view.viewpager.LazyFragmentPagerAdapter
import java.util.HashMap

class CourseInfoFragment : Fragment(), LazyFragmentPagerAdapter.Laziable {
    private var courseInfoJson: String? = null
    private var textBookCover: String? = null
    private var languageName:String? = null
    private var adapter: KeyValueAdapter? = null

    @SuppressLint("SetTextI18n")
    private fun setData() {
        // Null or empty JSON returns early, so the RecyclerView gets no adapter and no header.
        if (TextUtils.isEmpty(courseInfoJson)) {
            return
        }
        val header: View = View.inflate(context, R.layout.item_course_info_header, null)
        val title: TextView = header.findViewById(R.id.name_textview)
        title.text = "《$languageName》"
        try {
            val gson = Gson()
            // The TypeToken keeps the generic type, so Gson returns an ArrayList whose JSON
            // objects become maps.
            val type = object : TypeToken<ArrayList<Any>>() {}.type
            // Declared nullable because Gson returns null for a JSON null literal. In that case no
            // row is appended and the adapter receives null.
            val list: ArrayList<Any>? = gson.fromJson(courseInfoJson!!, type)
            if (!TextUtils.isEmpty(textBookCover)) {
                val hashMap = HashMap<String, Any>()
                // A row holding only type 2 is appended after the parsed entries, and only when a
                // cover URL exists. The URL itself reaches the adapter through setImageUrl.
                hashMap["type"] = 2
                list?.add(hashMap)
            }
            // context!! needs the fragment to be attached, which holds during onActivityCreated.
            adapter = KeyValueAdapter(context!!, list)
            adapter?.setImageUrl(textBookCover)
            adapter?.addHeader(header)
            // requireView throws unless onCreateView has returned a view; setData runs from
            // onActivityCreated, after that.
            requireView().findViewById<RecyclerView>(R.id.rcv).layoutManager = LinearLayoutManager(context)
            requireView().findViewById<RecyclerView>(R.id.rcv).adapter = adapter
        } catch (e: Exception) {
            LogUtils.e(e.toString())
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments all three fields stay null, and setData returns at its empty check.
        if (arguments != null) {
            courseInfoJson = arguments!!.getString(courseInfoJsonKey)
            textBookCover = arguments!!.getString(textBookCoverKey)
            languageName = arguments!!.getString(languageNameKey)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_recycler_view, container, false)
    }

    companion object {
        /**
         * These keys are shared by newInstance and onCreate, so both must use the same strings.
         */
        private val courseInfoJsonKey = "courseInfoJson"
        private val textBookCoverKey = "textBookCover"
        private val languageNameKey = "languageName"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment CourseInfoFragment.
         */
        fun newInstance(
            courseInfoJson: String,
            textBookCover: String,
            languageName: String
        ): CourseInfoFragment {
            val fragment = CourseInfoFragment()
            val args = Bundle()
            args.putString(courseInfoJsonKey, courseInfoJson)
            args.putString(textBookCoverKey, textBookCover)
            args.putString(languageNameKey, languageName)
            fragment.arguments = args
            return fragment
        }
    }
}
