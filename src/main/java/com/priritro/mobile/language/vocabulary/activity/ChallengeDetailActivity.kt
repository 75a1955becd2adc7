/*
 * Runs one timed vocabulary challenge. It reads the language, level, question count and time limit
 * from the launching intent, pulls a random set of matching questions from a local SQLite
 * database, and shows them one at a time with up to four answer options. Each question carries its
 * options as JSON, and they are parsed one question ahead so that the next button can swap the
 * prepared list in. A main-thread handler ticks a one-second countdown, gated by the finished flag
 * that the exit dialog, the result popup and onDestroy also set. Each answer is stored as a record
 * map, and the records are posted when the result popup opens, whether it was reached by the last
 * question or by time running out.
 */
package com.priritro.mobile.language.vocabulary.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ScreenUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.priritro.mobile.language.R
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.base.BaseWhiteStatusBarActivity
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.MusicPlayerUtil
import com.priritro.mobile.language.utils.SettingUtil
import com.priritro.mobile.language.utils.ToastUtil
import com.priritro.mobile.language.view.DoubleChoiceDialogFragment
import com.priritro.mobile.language.vocabulary.model.Answer
import com.priritro.mobile.language.vocabulary.model.Question

import kotlinx.android.synthetic.main.activity_challenge_detail.*

import org.xutils.DbManager
import org.xutils.common.util.KeyValue
import org.xutils.db.sqlite.SqlInfo
import org.xutils.http.RequestParams
import org.xutils.x

class ChallengeDetailActivity : BaseWhiteStatusBarActivity(), View.OnClickListener {

    private var languageId: String? = null
    private var levelId: Int? = null
    private var questionCount: Int? = null
    private var totalTime: Int? = null
    /**
     * Filled by loadQuestions for each round and cleared, not replaced, on reset; currentIndex
     * indexes into it.
     */
    private var questions: ArrayList<Question>? = null
    /**
     * Options for the question at currentIndex; updateAnswers refills this same list from
     * nextAnswers rather than reassigning it.
     */
    private var answers: ArrayList<Answer>? = null
    /**
     * Options for question currentIndex + 1, or null when no question follows; a null or empty
     * value here makes the next answer end the round.
     */
    private var nextAnswers: ArrayList<Answer>? = null
    /**
     * One map per answered question, holding wordId, the chosen answer text, and answerIden "0"
     * for right or "1" for wrong; submitResult sends the whole list.
     */
    private var records: ArrayList<HashMap<String, Any>>? = null
    private var currentIndex = 0
    private var wrongCount = 0
    private var rightCount = 0
    /**
     * Seconds left; the time used, both shown and submitted, is totalTime minus this value.
     */
    private var remainingTime = 0
    /**
     * While true, the countdown stops re-posting itself.
     */
    private var finished = false
    private var musicPlayer: MusicPlayerUtil? = null
    /**
     * Makes onBackPressed do nothing while the result popup is open; the popup's dismiss listener
     * clears it.
     */
    private var resultShown = false
    /**
     * The two start values differ (-1 and -2), so no answer can count as right before showQuestion
     * finds the correct option and the user picks one.
     */
    private var correctIndex = -1
    private var selectedIndex = -2

    @SuppressLint("HandlerLeak")
    private val timerHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // Countdown tick, re-posted once per second while the challenge runs
                99 -> {
                    // Returning here without re-posting ends the tick chain; only startTimer
                    // starts it again.
                    if (finished) return
                    tv_remain_time.text = "剩余时间：$remainingTime"
                    // With totalTime 250, the label reads 250 first and shows 0 on the 251st tick,
                    // which opens the result; showResult sets finished, so the tick posted below
                    // returns at once.
                    if (remainingTime <= 0) {
                        ToastUtil.showShort("答题时间到")
                        showResult()
                    }
                    remainingTime--
                    sendEmptyMessageDelayed(99, 1000)
                }
            }
        }
    }

    /**
     * Extras must be read before loadQuestions, which builds its query from levelId and
     * questionCount, and listeners are bound before the first question appears.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_challenge_detail)
        readIntentExtras()
        adjustLayoutSizes()
        bindListeners()
        loadQuestions()
    }

    private fun readIntentExtras() {
        languageId = intent.getStringExtra("languageId")
        // The level travels under the key leave, the same key Launcher.launch writes; the defaults
        // apply only when an extra is absent.
        levelId = intent.getIntExtra("leave", 1)
        questionCount = intent.getIntExtra("count", 30)
        totalTime = intent.getIntExtra("time", 250)
        remainingTime = totalTime!!
    }

    private fun adjustLayoutSizes() {
        // Both the detail block's height and the next button's width become two thirds of the
        // screen width, for example 720 px on a 1080 px screen.
        val side = ScreenUtils.getScreenWidth() * 2 / 3
        val detailParams = ll_detail.layoutParams
        detailParams.height = side
        ll_detail.layoutParams = detailParams
        val nextParams = tv_next.layoutParams
        nextParams.width = side
        tv_next.layoutParams = nextParams
    }

    private fun bindListeners() {
        iv_exit.setOnClickListener(this)
        tv_next.setOnClickListener(this)
        // Next stays disabled until selectOption runs, so recordAnswer, reached only through this
        // button, sees a selectedIndex from 0 to 3.
        tv_next.isEnabled = false
        ll_answer1.setOnClickListener(this)
        ll_answer2.setOnClickListener(this)
        ll_answer3.setOnClickListener(this)
        ll_answer4.setOnClickListener(this)
        fl_audio_play.setOnClickListener(this)
    }

    /**
     * Fills questions from the local database, parses the first and second answer lists, then
     * shows question 0 and starts the countdown; resetChallenge also uses it to restart a round.
     */
    private fun loadQuestions() {
        if (questions == null) {
            questions = ArrayList()
        }
        val daoConfig = DbManager.DaoConfig()
            .setDbName("Question.db")
            .setDbVersion(1)
        val db = x.getDb(daoConfig)
        // ORDER BY RANDOM() with LIMIT picks a random subset of at most questionCount rows; the
        // language is bound as an argument, while level and count go into the query text directly.
        val sqlInfo = SqlInfo("SELECT * FROM Question WHERE language_id = ? AND level_id = $levelId ORDER BY RANDOM() LIMIT $questionCount")
        sqlInfo.addBindArg(KeyValue("language_id", languageId))
        val cursor = db.execQuery(sqlInfo)
        if (cursor != null) {
            while (cursor.moveToNext()) {
                val wordId = cursor.getString(cursor.getColumnIndex("word_id"))
                val word = cursor.getString(cursor.getColumnIndex("word"))
                val answer = cursor.getString(cursor.getColumnIndex("answer"))
                val audioPath = cursor.getString(cursor.getColumnIndex("audioPath"))
                val langId = cursor.getString(cursor.getColumnIndex("language_id"))
                val level = cursor.getString(cursor.getColumnIndex("level_id"))
                questions?.add(Question(wordId, word, answer, langId, level, audioPath))
            }
            cursor.close()
        }
        // An empty result ends the screen instead of showing a blank question.
        if (questions!!.isEmpty()) {
            ToastUtil.showLong("词库没符合要求的记录，请选择别的试试")
            finish()
            return
        }
        answers = Gson().fromJson(questions?.get(0)?.answer, object : TypeToken<ArrayList<Answer>>() {}.type)
        // With a single question nextAnswers stays null, so the first answer goes straight to the
        // result.
        if ((questions?.size ?: 1) > 1) {
            nextAnswers = Gson().fromJson(questions?.get(1)?.answer, object : TypeToken<ArrayList<Answer>>() {}.type)
        }
        showQuestion()
        startTimer()
    }

    /**
     * Runs after currentIndex has been incremented, so it prepares the list for the question after
     * the one now being shown.
     */
    private fun loadNextAnswers() {
        val nextIdx = currentIndex + 1
        if (nextIdx < (questions?.size ?: 0)) {
            nextAnswers = Gson().fromJson(questions?.get(nextIdx)?.answer, object : TypeToken<ArrayList<Answer>>() {}.type)
        } else {
            nextAnswers = null
        }
    }

    /**
     * Trace for three questions: after index 0 is answered, currentIndex is 1, the prepared list
     * for 1 is copied in and the list for 2 is parsed; after index 1 the list for 2 is copied in
     * and nextAnswers becomes null; after index 2 the first branch opens the result.
     */
    private fun updateAnswers() {
        if (nextAnswers == null || nextAnswers!!.isEmpty()) {
            showResult()
        } else {
            answers?.clear()
            answers?.addAll(nextAnswers!!)
            loadNextAnswers()
            showQuestion()
        }
    }

    /**
     * Works as a toggle: tapping while a clip plays always stops it, and a new path goes to
     * initMediaPlayer only when it differs from the playing url or when nothing was playing. The
     * listeners are registered once, when the player is first fetched, and the start listener
     * compares the player's url with the audioPath of that first call.
     */
    private fun playAudio(audioPath: String) {
        if (TextUtils.isEmpty(audioPath)) return
        if (musicPlayer == null) {
            musicPlayer = MusicPlayerUtil.getInstance()
            musicPlayer!!.setOnPlayStartListener(MusicPlayerUtil.OnPlayStart { _ ->
                if (musicPlayer!!.url == audioPath) {
                    iv_voice_play.setImageDrawable(null)
                    (iv_voice_play.background as AnimationDrawable).start()
                }
            })
            musicPlayer!!.setOnPlayFinishListener(MusicPlayerUtil.OnPlayFinish { stopVoiceAnimation() })
            musicPlayer!!.setOnPlayError(MusicPlayerUtil.OnPlayError { stopVoiceAnimation() })
        }
        if (musicPlayer!!.isPlaying) {
            musicPlayer!!.stop()
            stopVoiceAnimation()
            if (musicPlayer!!.url != audioPath) {
                musicPlayer!!.initMediaPlayer(audioPath, -1, false)
            }
        } else {
            musicPlayer!!.initMediaPlayer(audioPath, -1, false)
        }
    }

    /**
     * Restores the static icon and rewinds the background frame animation to frame 0; it runs on
     * finish, on error, on a manual stop and on a question change.
     */
    private fun stopVoiceAnimation() {
        iv_voice_play.clearAnimation()
        iv_voice_play.setImageResource(R.drawable.voice_loading)
        val drawable = iv_voice_play.background
        if (drawable != null && drawable is AnimationDrawable && drawable.isRunning) {
            drawable.stop()
            drawable.selectDrawable(0)
        }
    }

    /**
     * Setting finished pauses the countdown while the dialog is open. The dialog cannot be
     * cancelled, so the user must either confirm, which finishes the activity, or continue, which
     * clears the flag and restarts the ticks.
     */
    private fun showExitDialog() {
        finished = true
        val dialog = DoubleChoiceDialogFragment(
            { finish() },
            "当前挑战尚未完成，确定放弃当前挑战吗？",
            "确定",
            "",
            "继续挑战!",
            {
                finished = false
                startTimer()
            }
        )
        dialog.isCancelable = false
        dialog.show(supportFragmentManager, "ChallengeDetailActivity")
    }

    /**
     * Puts every counter and selection back to its start value and stops any audio, then reloads a
     * fresh random set through loadQuestions, which also restarts the timer. Clearing records here
     * means a new round submits only its own answers.
     */
    private fun resetChallenge() {
        tv_next.isEnabled = false
        tv_word.text = ""
        currentIndex = 0
        wrongCount = 0
        rightCount = 0
        correctIndex = -1
        selectedIndex = -2
        remainingTime = totalTime!!
        finished = false
        questions?.clear()
        answers?.clear()
        answers = null
        nextAnswers?.clear()
        nextAnswers = null
        records?.clear()
        ll_answer1.isSelected = false
        ll_answer2.isSelected = false
        ll_answer3.isSelected = false
        ll_answer4.isSelected = false
        musicPlayer?.let {
            it.stop()
            stopVoiceAnimation()
        }
        loadQuestions()
    }

    /**
     * currentIndex must advance before updateAnswers so that loadNextAnswers looks one question
     * further ahead; the old selection is cleared so the next button stays disabled until a new
     * pick.
     */
    private fun goToNextQuestion() {
        tv_next.isEnabled = false
        tv_word.text = ""
        correctIndex = -1
        selectedIndex = -2
        currentIndex++
        ll_answer1.isSelected = false
        ll_answer2.isSelected = false
        ll_answer3.isSelected = false
        ll_answer4.isSelected = false
        if (musicPlayer != null && musicPlayer!!.isPlaying) {
            musicPlayer!!.stop()
            stopVoiceAnimation()
        }
        updateAnswers()
    }

    /**
     * Option slots are filled in order from the answers list, and trailing unused slots are
     * hidden, so with two options slots 3 and 4 are gone. The progress label counts answered
     * questions, reading 0/30 on the first one. The audio button is shown only for a path ending
     * in .mp3, ignoring case.
     */
    private fun showQuestion() {
        val q = questions?.get(currentIndex) ?: return
        tv_word.text = q.word
        tv_right_count.text = "正确：$rightCount"
        tv_error_count.text = "错误：$wrongCount"
        tv_curr_progress.text = "当前进度：$currentIndex/${questions!!.size}"
        val list = answers ?: return
        val listSize = list.size
        for (i in 0 until listSize) {
            val answerText = list[i]?.answer
            val answerIden = list[i]?.answerIden
            when (i) {
                0 -> {
                    tv_answer1.text = answerText
                    ll_answer1.visibility = View.VISIBLE
                }
                1 -> {
                    tv_answer2.text = answerText
                    ll_answer2.visibility = View.VISIBLE
                }
                2 -> {
                    tv_answer3.text = answerText
                    ll_answer3.visibility = View.VISIBLE
                }
                3 -> {
                    tv_answer4.text = answerText
                    ll_answer4.visibility = View.VISIBLE
                }
            }
            // answerIden 0 marks the correct option
            if (answerIden == 0) {
                // If more than one option carries 0, the last one wins.
                correctIndex = i
            }
        }
        // A list of exactly four options matches no branch, so all slots keep the VISIBLE state
        // set above.
        when (4 - (answers?.size ?: 0)) {
            1 -> ll_answer4.visibility = View.GONE
            2 -> {
                ll_answer4.visibility = View.GONE
                ll_answer3.visibility = View.GONE
            }
            3 -> {
                ll_answer4.visibility = View.GONE
                ll_answer3.visibility = View.GONE
                ll_answer2.visibility = View.GONE
            }
        }
        val audioPath = q.audioPath
        if (audioPath == null) {
            fl_audio_play.visibility = View.GONE
        } else if (audioPath.endsWith(".mp3", true)) {
            fl_audio_play.visibility = View.VISIBLE
        } else {
            fl_audio_play.visibility = View.GONE
        }
    }

    /**
     * Submits before setting finished, then builds a full-screen popup with the score.
     */
    private fun showResult() {
        submitResult()
        finished = true
        val contentView = LayoutInflater.from(this).inflate(R.layout.layout_challenge_result, null)
        // An integer percentage rounded down: 7 right out of 30 gives 700 / 30 = 23.
        val correctRate = rightCount * 100 / questions!!.size
        contentView.findViewById<TextView>(R.id.tv_challenge_douhao).text = "正确率：$correctRate%"
        contentView.findViewById<TextView>(R.id.tv_qustion_total_count).text = "总题数：${questions!!.size}"
        contentView.findViewById<TextView>(R.id.tv_used_time).text = "用时：${totalTime!! - remainingTime}s"
        contentView.findViewById<TextView>(R.id.tv_right_count).text = "正确数：$rightCount"
        contentView.findViewById<TextView>(R.id.tv_error_count).text = "错误数：$wrongCount"
        val popupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
        popupWindow.animationStyle = R.style.AnimationFade
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(BitmapDrawable())
        popupWindow.setOnDismissListener { resultShown = false }
        // Play again resets the round in place; choosing another theme also closes
        // ReadyChallengeActivity before finishing this screen.
        contentView.findViewById<View>(R.id.tv_challenge_again).setOnClickListener {
            popupWindow.dismiss()
            resetChallenge()
        }
        contentView.findViewById<View>(R.id.tv_challenge_theme_choice).setOnClickListener {
            popupWindow.dismiss()
            ActivityUtils.finishActivity(ReadyChallengeActivity::class.java)
            finish()
        }
        contentView.findViewById<View>(R.id.iv_exit).setOnClickListener {
            popupWindow.dismiss()
            finish()
        }
        popupWindow.showAtLocation(ll_answer1, Gravity.CENTER, 0, 0)
        resultShown = true
    }

    /**
     * Exactly one of the four rows is marked selected, and the pick can change freely until next
     * is pressed.
     */
    private fun selectOption(position: Int) {
        when (position) {
            0 -> {
                ll_answer1.isSelected = true
                ll_answer2.isSelected = false
                ll_answer3.isSelected = false
                ll_answer4.isSelected = false
            }
            1 -> {
                ll_answer1.isSelected = false
                ll_answer2.isSelected = true
                ll_answer3.isSelected = false
                ll_answer4.isSelected = false
            }
            2 -> {
                ll_answer1.isSelected = false
                ll_answer2.isSelected = false
                ll_answer3.isSelected = true
                ll_answer4.isSelected = false
            }
            3 -> {
                ll_answer1.isSelected = false
                ll_answer2.isSelected = false
                ll_answer3.isSelected = false
                ll_answer4.isSelected = true
            }
        }
        selectedIndex = position
        tv_next.isEnabled = true
    }

    /**
     * Scores the answer by comparing the picked slot with the correctIndex that showQuestion
     * found, then moves on to the next question.
     */
    private fun recordAnswer() {
        if (records == null) {
            records = ArrayList()
        }
        val record = HashMap<String, Any>()
        val wordId = questions?.get(currentIndex)?.wordId ?: ""
        record["wordId"] = wordId
        val selectedAnswer = answers?.get(selectedIndex)?.answer ?: ""
        record["answer"] = selectedAnswer
        if (correctIndex == selectedIndex) {
            record["answerIden"] = "0"
            rightCount++
        } else {
            record["answerIden"] = "1"
            wrongCount++
        }
        records?.add(record)
        goToNextQuestion()
    }

    /**
     * Removing any pending tick first keeps a single one-second chain running even when this is
     * called again, as the continue button does.
     */
    private fun startTimer() {
        timerHandler.removeMessages(99)
        timerHandler.sendEmptyMessage(99)
    }

    /**
     * Without a call to super, the back key never closes the screen directly; it opens the exit
     * dialog, or does nothing while the result is shown.
     */
    override fun onBackPressed() {
        if (!resultShown) {
            showExitDialog()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_exit -> showExitDialog()
            R.id.tv_next -> recordAnswer()
            R.id.ll_answer1 -> selectOption(0)
            R.id.ll_answer2 -> selectOption(1)
            R.id.ll_answer3 -> selectOption(2)
            R.id.ll_answer4 -> selectOption(3)
            R.id.fl_audio_play -> {
                if (questions != null && !questions!!.isEmpty()) {
                    playAudio(questions!![currentIndex].audioPath)
                }
            }
        }
    }

    companion object Launcher {
        /**
         * Returns without launching when the context or level is null or the language id is empty;
         * the extra keys must match the ones readIntentExtras reads.
         */
        fun launch(context: Context?, languageId: String?, levelId: Int?, questionCount: Int, totalTime: Int) {
            if (context == null || TextUtils.isEmpty(languageId) || levelId == null) return
            val intent = Intent(context, ChallengeDetailActivity::class.java)
            intent.putExtra("languageId", languageId)
            intent.putExtra("leave", levelId)
            intent.putExtra("time", totalTime)
            intent.putExtra("count", questionCount)
            context.startActivity(intent)
        }
    }

    /**
     * Sends the records, the current timestamp, the level, the language, the seconds used and the
     * stored user token as one JSON body parameter. Any exception is printed and swallowed, so
     * showResult still goes on to open the popup.
     */
    fun submitResult() {
        try {
            val params = RequestParams()
            val pathStore = PathStore()
            pathStore.putList(records)
            pathStore.putPojoValue("currentTime", System.currentTimeMillis())
            pathStore.putPojoValue("levelId", levelId)
            pathStore.putPojoValue("languageId", languageId)
            pathStore.putPojoValue("useTime", totalTime!! - remainingTime)
            val userInfo = SettingUtil.getUserInfo()
            pathStore.putPojoValue("token", userInfo?.token)
            params.addBodyParameter("json", pathStore.toJson())
            HttpUtil.sendPost(params, "https://203.0.113.10:8080/v2/app/word/challengeSubmit", timerHandler, 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Marking the round finished and dropping every pending message stops the countdown from
     * touching views after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        finished = true
        timerHandler.removeMessages(99)
        timerHandler.removeCallbacksAndMessages(null)
    }
}
