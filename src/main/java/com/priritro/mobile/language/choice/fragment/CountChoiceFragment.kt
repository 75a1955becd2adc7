/*
 * Offers three fixed choices and reports the picked one to the host. Attaching requires the host
 * context to implement OnCountSelectedListener. After the view exists, onActivityCreated makes the
 * fragment the click handler of the three rows. onClick then turns the tapped row id into a count
 * and duration pair and passes it to the host. Detaching clears the listener, so a later click
 * reports nothing.
 */
package com.priritro.mobile.language.choice.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.priritro.mobile.language.R

/**
 * 一个简单的[Fragment]子类。
 * 使用[CountChoiceFragment.newInstance]工厂方法创建此fragment的实例。
 */
class CountChoiceFragment : Fragment(), View.OnClickListener {

    /**
     * Host callback, set only in onAttach and cleared in onDetach; while it is null,
     * notifyCountSelected does nothing.
     */
    private var listener: OnCountSelectedListener? = null

    private fun notifyCountSelected(count: Int, duration: Int) {
        listener?.onCountSelected(count, duration)
    }

    /**
     * Uses requireView, so it must run after onCreateView has returned the inflated layout, or it
     * throws.
     */
    private fun setListener() {
        requireView().findViewById<LinearLayout>(R.id.ll_count_1).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_count_2).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_count_3).setOnClickListener(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setListener()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnCountSelectedListener) {
            listener = context
        } else {
            // Fails fast when the host context does not implement OnCountSelectedListener.
            throw RuntimeException(
                    "$context must implement OnFragmentInteractionListener"
            )
        }
    }

    override fun onClick(view: View?) {
        // Each row maps to a fixed pair: ll_count_1 gives (30, 250), ll_count_2 gives (60, 500)
        // and ll_count_3 gives (100, 900); any other id, or a null view, is ignored.
        when (view?.id) {
            R.id.ll_count_1 -> {
                notifyCountSelected(30, 250)
            }
            R.id.ll_count_2 -> {
                notifyCountSelected(60, 500)
            }
            R.id.ll_count_3 -> {
                notifyCountSelected(100, 900)
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // 使用此Fragment的布局充气视图
        return inflater.inflate(R.layout.fragment_count, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * 此接口必须由父活动实现，以便处理来自此片段的事件。此机制允许与其他片段或Activity通讯。
     */
    interface OnCountSelectedListener {
        /**
         * 当从这个片段选中数量时的回调
         */
        fun onCountSelected(count: Int, duration: Int)
    }

    companion object {

        fun newInstance(): CountChoiceFragment {
            return CountChoiceFragment()
        }
    }

}// 要求空的公共构造函数
