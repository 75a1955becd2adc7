package com.priritro.mobile.language.vocabulary

import com.google.gson.Gson
import com.priritro.mobile.language.vocabulary.model.Question
import org.xutils.DbManager
import org.xutils.x
import java.io.File

/** Stores a stand-in word bank in Question.db as the vocabulary tab's download does, one Question a line. */
object StoredWords {
    /**
     * One JSON Question per line of the language's word file; blank lines are skipped.
     */
    fun store(languageId: String) {
        val db = x.getDb(DbManager.DaoConfig().setDbName("Question.db").setDbVersion(1))
        File("stubs/server/data/files/words/$languageId.txt").readLines().filter { it.isNotBlank() }
            .forEach { db.saveOrUpdate(Gson().fromJson(it, Question::class.java)) }
    }
}
