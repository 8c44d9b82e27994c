package at.fenvaria.eventbert.data

import java.util.Date

/**
 * The progress of one quiz, kept as JSON under QuizFragment.QUIZ_RESULT_KEY. answers holds the
 * points earned for each answered challenge in quiz order, so its size is the index of the next
 * challenge.
 */
class QuizResult(var quizId: Long, private var questionCount: Int) {
    var answers = ArrayList<Int>()
    var startDate: Date? = null
    var endDate: Date? = null
    var maxPoints: Int = 0

    fun getQuestionCount(): Int {
        return questionCount
    }

    fun getPoints(): Int {
        return answers.sum()
    }
}
