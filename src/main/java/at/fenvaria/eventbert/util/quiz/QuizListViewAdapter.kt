/*
 * Fills each row of a quiz list with the quiz title, its image loaded through Glide when one is
 * set, and a progress line from the first result whose quizId equals the quiz id. A result with an
 * end date shows its points against maximum points, and one without shows answers given against
 * the question count. No result, or one with no answers, hides the line.
 */
package at.fenvaria.eventbert.util.quiz

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.QuizResult
import com.bumptech.glide.Glide

/**
 * One row per quiz with its title, image and the progress of the result that has the quiz's id.
 * Rows always use quiz_list_cell, whatever resource is passed.
 */
class QuizListViewAdapter(
    context: Context,
    resource: Int,
    val quizzes: ArrayList<Quiz>,
    val results: ArrayList<QuizResult>
) : ArrayAdapter<Quiz>(context, resource, quizzes) {

    val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val quiz = quizzes[position]
        // A recycled row keeps the state of the quiz it showed before, which is why the image and
        // the progress line below are each set to GONE or VISIBLE on every call.
        val view = convertView ?: inflater.inflate(R.layout.quiz_list_cell, parent, false)

        view.findViewById<TextView>(R.id.quiz_list_cell_title).text = quiz.title
        val image = view.findViewById<ImageView>(R.id.quiz_list_cell_image)
        if (quiz.image.isNullOrEmpty()) {
            image.visibility = View.GONE
        } else {
            image.visibility = View.VISIBLE
            Glide.with(context).load(quiz.image).centerCrop().into(image)
        }

        val progress = view.findViewById<TextView>(R.id.quiz_list_cell_progress)
        // Searched linearly for every row; if several results share the id, the one earliest in
        // results wins.
        val result = results.firstOrNull { it.quizId == quiz.id }
        if (result == null || result.answers.isEmpty()) {
            progress.visibility = View.GONE
        } else {
            progress.visibility = View.VISIBLE
            progress.text = if (result.endDate != null) {
                context.getString(R.string.quiz_result_points, result.getPoints(), result.maxPoints)
            } else {
                context.getString(
                    R.string.quiz_progress, result.answers.size, result.getQuestionCount()
                )
            }
        }
        return view
    }
}
