package com.priritro.mobile.language.vocabulary.model

import org.xutils.db.annotation.Column
import org.xutils.db.annotation.Table

/**
 * One word of a word bank, stored in Question.db. Each line of a bank's words file is one Question
 * as JSON; languageId and updateTime are set when the bank is imported.
 * answer is a JSON array of [Answer] in which answerIden 0 marks the right option.
 */
@Table(name = "Question")
class Question() {

    // Taken from the words file and not generated, so saveOrUpdate replaces a word on re-import
    @Column(name = "word_id", isId = true, autoGen = false, property = "NOT NULL")
    var wordId: String? = null

    @Column(name = "word")
    var word: String? = null

    @Column(name = "answer")
    var answer: String? = null

    /**
     * Never null: the constructor below turns a null path into an empty string.
     */
    @Column(name = "audioPath")
    var audioPath: String = ""

    @Column(name = "language_id")
    var languageId: String? = null

    // "1", "2" or "3"
    @Column(name = "level_id")
    var levelId: String? = null

    // When the bank was imported, in milliseconds
    @Column(name = "updateTime")
    var updateTime: Long = 0

    /**
     * this() runs first, so updateTime stays 0 until the import sets it.
     */
    constructor(wordId: String?, word: String?, answer: String?, languageId: String?, levelId: String?, audioPath: String?) : this() {
        this.wordId = wordId
        this.word = word
        this.answer = answer
        this.languageId = languageId
        this.levelId = levelId
        this.audioPath = audioPath ?: ""
    }
}
