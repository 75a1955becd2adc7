/*
 * Holds one answer text with its int identifier.
 */
package com.priritro.mobile.language.vocabulary.model

data class Answer(var answer: String, var answerIden: Int)
