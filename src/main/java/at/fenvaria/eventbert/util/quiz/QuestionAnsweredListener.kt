/*
 * Callback that receives the index of the challenge whose question was answered.
 */
package at.fenvaria.eventbert.util.quiz

interface QuestionAnsweredListener {
    fun onQuestionAnswered(challengeIndex: Int)
}
