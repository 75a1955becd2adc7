/*
 * Shows three numbered options and reports the tapped one to the host as 1, 2 or 3. The host
 * context must implement OnLeaveSelectedListener, or attaching throws. Once the view is inflated,
 * onActivityCreated makes the fragment the click handler of the three text views. onClick converts
 * the view id into the option number, and onDetach drops the host reference.
 */
package com.priritro.mobile.language.choice.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.priritro.mobile.language.R

/**
 * 一个简单的[Fragment]子类。
 * 使用[LeaveChoiceFragment.newInstance]工厂方法创建此fragment的实例。
 */
class LeaveChoiceFragment : Fragment(), View.OnClickListener {

    /**
     * Held only between onAttach and onDetach; outside that window, notifyLeaveSelected is a
     * no-op.
     */
    private var listener: OnLeaveSelectedListener? = null

    /**
     * Must run after onCreateView, since requireView throws when no view exists yet.
     */
    private fun setListener() {
        requireView().findViewById<TextView>(R.id.tv_leave_1).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_leave_2).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_leave_3).setOnClickListener(this)
    }

    /**
     * Public, so code outside the fragment can report a choice through the same host callback
     * without a click.
     */
    fun notifyLeaveSelected(choice: Int) {
        listener?.onLeaveSelected(choice)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setListener()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnLeaveSelectedListener) {
            listener = context
        } else {
            // Thrown during attach when the host context lacks OnLeaveSelectedListener, so the
            // fragment never runs without a callback target.
            throw RuntimeException(
                "$context must implement OnFragmentInteractionListener"
            )
        }
    }

    override fun onClick(view: View?) {
        // Ids map in order to option numbers 1 to 3; unknown ids and a null view produce no
        // callback.
        when (view?.id) {
            R.id.tv_leave_1 -> {
                notifyLeaveSelected(1)
            }
            R.id.tv_leave_2 -> {
                notifyLeaveSelected(2)
            }
            R.id.tv_leave_3 -> {
                notifyLeaveSelected(3)
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // 使用此Fragment的布局充气视图
        return inflater.inflate(R.layout.fragment_leave, container, false)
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
    interface OnLeaveSelectedListener {
        /**
         * 当从这个片段选中选项时的回调
         */
        fun onLeaveSelected(choice: Int)
    }

    companion object {

        fun newInstance(): LeaveChoiceFragment {
            return LeaveChoiceFragment()
        }
    }

}
