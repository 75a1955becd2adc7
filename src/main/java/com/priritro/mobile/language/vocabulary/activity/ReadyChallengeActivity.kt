/*
 * Runs a two-step setup before a vocabulary challenge: the user first picks a level in
 * LeaveChoiceFragment, then a count and a time in CountChoiceFragment, and ChallengeDetailActivity
 * is then launched with the language id, the level and those two numbers. Both fragments report
 * back through the listener interfaces this activity implements, and each pick swaps the fragment
 * shown in the container. The language id and name arrive as intent extras set by the launcher,
 * and the level is the only value carried between the steps.
 */
package com.priritro.mobile.language.vocabulary.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.TextView
import com.blankj.utilcode.util.FragmentUtils
import com.blankj.utilcode.util.LogUtils
import com.priritro.mobile.language.R
import com.priritro.mobile.language.base.BaseWhiteStatusBarActivity
import com.priritro.mobile.language.choice.fragment.CountChoiceFragment
import com.priritro.mobile.language.choice.fragment.LeaveChoiceFragment

class ReadyChallengeActivity : BaseWhiteStatusBarActivity(), CountChoiceFragment.OnCountSelectedListener,
    LeaveChoiceFragment.OnLeaveSelectedListener {

    /**
     * Null until onLeaveSelected runs; it is passed on as is, null included, to
     * ChallengeDetailActivity.launch.
     */
    private var levelId: Int? = null

    /**
     * Empty when the extra is missing, because readIntentExtras falls back to "".
     */
    private var languageId = ""
    private var languageName = ""

    object ReadyChallengeLauncher {

        /**
         * Returns silently when the context is null or either string is empty, so the caller gets
         * no signal that nothing was started.
         */
        fun start(context: Context?, languageId: String, languageName: String) {
            if (context == null)
                return
            if (TextUtils.isEmpty(languageId))
                return
            if (TextUtils.isEmpty(languageName))
                return
            val intent = Intent(context, ReadyChallengeActivity::class.java)
            // These keys must match the ones read back in readIntentExtras.
            intent.putExtra("languageId", languageId)
            intent.putExtra("languageName", languageName)
            context.startActivity(intent)
        }

    }

    companion object {
        /**
         * Lets callers write ReadyChallengeActivity.launcher.start(...) from outside.
         */
        val launcher = ReadyChallengeLauncher
    }

    /**
     * Second and last step; it uses the level stored by onLeaveSelected together with the count
     * and time picked here.
     */
    override fun onCountSelected(count: Int, time: Int) {
        LogUtils.e("count:${count} ;time:${time}")
        ChallengeDetailActivity.launch(this, languageId, levelId, count, time)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ready_challenge)
        readIntentExtras()
        // A restored screen keeps its steps and the level chosen before.
        levelId = savedInstanceState?.getSerializable("levelId") as Int?
        initViews()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // putSerializable accepts a null Int?, so an unpicked level is restored as null.
        outState.putSerializable("levelId", levelId)
    }

    override fun onLeaveSelected(choice: Int) {
        LogUtils.e("leave:${choice}")
        // Stored before the fragment switch so that the later count callback sees it.
        levelId = choice
        showChallengeFragment()
    }

    /**
     * 显示挑战方式界面
     */
    private fun showChallengeFragment() {
        val choiceFragment = CountChoiceFragment.newInstance()
        // The true flag puts this step on the back stack, so Back pops it with the pop animations
        // and returns to the level list.
        FragmentUtils.replace(
            supportFragmentManager,
            choiceFragment,
            R.id.container,
            true,
            R.anim.challenge_step_in,
            R.anim.challenge_step_out,
            R.anim.challenge_step_in,
            R.anim.challenge_step_out
        )
    }

    /**
     * 显示级别选择界面
     */
    private fun showLevelSelectFragment() {
        val fragment = LeaveChoiceFragment.newInstance()
        // Not added to the back stack, so Back on the level list leaves the activity.
        FragmentUtils.replace(
            supportFragmentManager,
            fragment,
            R.id.container,
            false,
            R.anim.anim_push_left_in,
            R.anim.anim_push_left_out
        )
    }

    private fun readIntentExtras() {
        languageId = intent.getStringExtra("languageId") ?: ""
        languageName = intent.getStringExtra("languageName") ?: ""
    }

    private fun initViews() {
        findViewById<TextView>(R.id.titleTt).text = languageName
        // The check stops a recreated activity, whose container already holds a restored fragment,
        // from getting a new level list on top of it.
        if (supportFragmentManager.findFragmentById(R.id.container) == null) showLevelSelectFragment()
    }
}
