/*
 * Reports that a quiz was started, giving its challenge index.
 */
package at.fenvaria.eventbert.util.quiz

interface QuizStartedListener {
    fun onQuizStarted(challengeIndex: Int)
}
