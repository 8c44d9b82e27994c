/*
 * Builds one challenge screen from a Quiz passed as JSON plus a challenge index, and moves it from
 * waiting, to answering, to a result message. onViewCreated asks for whatever location and
 * Bluetooth permissions the challenge needs. startTracking then registers the location receiver,
 * the proximity alert and beacon ranging. When either the receiver or the range notifier sees the
 * target, it calls onTargetReached, which reveals the question or, for a challenge without one,
 * submits at once. submitAnswer scores the input, saveAnswer appends the points to the quiz's
 * QuizResult JSON in default shared preferences, and the next button hands the index to the
 * QuestionAnsweredListener.
 */
package at.fenvaria.eventbert.ui.quiz

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.EVBBaseFragment
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncFlagManager
import at.fenvaria.eventbert.beacon.EVBBeaconService
import at.fenvaria.eventbert.data.Challenge
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.QuizResult
import at.fenvaria.eventbert.notification.LocationUpdatesForegroundService
import at.fenvaria.eventbert.notification.QuizProximityReceiver
import at.fenvaria.eventbert.util.LocationServiceManager
import at.fenvaria.eventbert.util.quiz.QuestionAnsweredListener
import com.github.piasy.biv.view.BigImageView
import com.google.gson.Gson
import java.util.Date
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.RangeNotifier
import org.altbeacon.beacon.Region

/**
 * One challenge of a quiz. The question is a choice, a text answer or an estimate, with hints.
 * A challenge with an answer region or answer beacon shows its get-ready message until the player
 * is there; one without a question is solved by getting there. An active region raises a
 * proximity alert. Each answer adds its points to the quiz's stored QuizResult.
 */
class QuizChallengeFragment : EVBBaseFragment() {

    /**
     * The CHALLENGE_* and QUIZ_TITLE keys name default shared preference entries written by
     * newInstance; only QUIZ and CHALLENGE_INDEX are fragment argument keys.
     */
    companion object {
        /**
         * The running challenge, read by LocationUpdatesForegroundService for its notification.
         */
        const val CHALLENGE_QUIZ_ID = "quiz_challenge_quiz_id"
        const val CHALLENGE_ID = "quiz_challenge_id"
        const val QUIZ_TITLE = "quiz_challenge_quiz_title"
        const val CHALLENGE_IMAGE = "quiz_challenge_image"
        const val CHALLENGE_QUESTION = "quiz_challenge_question"

        val QUIZ = "quiz"
        val CHALLENGE_INDEX = "challenge_index"

        /**
         * Parses the JSON here and again in onCreate, and throws if the quiz has no challenges
         * list or the index is out of range. Writing the preferences is a side effect, so the most
         * recently created challenge overwrites the previous one's entries.
         */
        fun newInstance(serializedQuiz: String, challengeIndex: Int, context: Context): QuizChallengeFragment {
            val quiz: Quiz = Gson().fromJson(serializedQuiz, QuizFragment.QUIZ_TYPE)
            val challenge = quiz.challenges!![challengeIndex]
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(CHALLENGE_QUIZ_ID, quiz.id)
                .putLong(CHALLENGE_ID, challenge.id)
                .putString(QUIZ_TITLE, quiz.title)
                .putString(CHALLENGE_IMAGE, challenge.image)
                .putString(CHALLENGE_QUESTION, challenge.question)
                .apply()
            return QuizChallengeFragment().apply {
                arguments = Bundle().apply {
                    putString(QUIZ, serializedQuiz)
                    putInt(CHALLENGE_INDEX, challengeIndex)
                }
            }
        }
    }

    /**
     * Set in onCreate; everything else reaches it through getCurrentChallenge, so nothing may
     * touch it earlier.
     */
    lateinit var quiz: Quiz
    var challengeIndex = 0
    private var challengeAnsweredListener: QuestionAnsweredListener? = null
    /**
     * Count of hints appended so far, which is also the index of the next hint to show.
     */
    private var shownHints = 0

    /**
     * These three stay null unless startTracking set them, so the cleanup in stopBeaconRanging and
     * onDestroyView then does nothing.
     */
    private var beaconManager: BeaconManager? = null
    private var beaconRegion: Region? = null
    private var proximityIntent: PendingIntent? = null

    /**
     * Gets the beacons seen in the ranged region. It succeeds once any one is within the answer
     * beacon's distance; for example, with distance 2, a beacon estimated at 1.4 triggers it.
     * Ranging stops before onTargetReached so later callbacks cannot trigger it again.
     */
    private val rangeNotifier = RangeNotifier { beacons, _ ->
        val range = getCurrentChallenge().answer_beacon!!.distance.toDouble()
        if (beacons.any { it.distance <= range }) {
            stopBeaconRanging()
            onTargetReached()
        }
    }

    /**
     * A broadcast without coordinates reads as 0.0, 0.0. The check is strictly below range in
     * metres, so a point exactly at range keeps waiting. The receiver unregisters itself, so the
     * target is reached only once this way.
     */
    private val locationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val region = getCurrentChallenge().answer_region!!
            val results = FloatArray(1)
            Location.distanceBetween(
                region.latitude, region.longitude,
                intent.getDoubleExtra(LocationUpdatesForegroundService.RECEIVER_LOCATION_LATITUDE, 0.0),
                intent.getDoubleExtra(LocationUpdatesForegroundService.RECEIVER_LOCATION_LONGITUDE, 0.0),
                results
            )
            if (results[0] < region.range) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
                onTargetReached()
            }
        }
    }

    fun setChallengeAnsweredListener(l: QuestionAnsweredListener) {
        challengeAnsweredListener = l
    }

    /**
     * Throws if the quiz has no challenges list.
     */
    fun getCurrentChallenge(): Challenge {
        return quiz.challenges!![challengeIndex]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        quiz = Gson().fromJson(arguments?.getString(QUIZ), QuizFragment.QUIZ_TYPE)
        challengeIndex = arguments?.getInt(CHALLENGE_INDEX) ?: 0
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.quiz_challenge_fragment, container, false)
        val challenge = getCurrentChallenge()

        val title = view.findViewById<TextView>(R.id.challenge_title)
        title.text = challenge.title
        if (challenge.hideTitle) title.visibility = View.GONE
        val image = view.findViewById<BigImageView>(R.id.challenge_image)
        if (challenge.image.isNullOrEmpty()) {
            image.visibility = View.GONE
        } else {
            image.showImage(Uri.parse(challenge.image))
        }
        view.findViewById<TextView>(R.id.challenge_text).text = challenge.text
        view.findViewById<TextView>(R.id.challenge_get_ready).text = challenge.getReadyMessage
        view.findViewById<TextView>(R.id.challenge_question).text = challenge.question

        val choices = view.findViewById<RadioGroup>(R.id.challenge_choices)
        val answer = view.findViewById<EditText>(R.id.challenge_answer)
        // Choices take precedence: with choices the text field is hidden, and with estimates it
        // accepts signed decimal numbers. Otherwise it stays a text field for the answers list, or
        // is hidden along with the question layout when there is nothing to ask.
        if (challenge.choices.isNotEmpty()) {
            challenge.choices.forEach { choices.addView(RadioButton(requireContext()).apply { text = it.choice }) }
            answer.visibility = View.GONE
        } else if (challenge.estimation_answers.isNotEmpty()) {
            answer.inputType = InputType.TYPE_CLASS_NUMBER or
                    InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
        }

        val hintButton = view.findViewById<Button>(R.id.challenge_hint_button)
        hintButton.visibility = if (challenge.hints.isEmpty()) View.GONE else View.VISIBLE
        // Appends the next hint as "title: text", one per line, and hides the button after the
        // last hint, so shownHints never runs past the list.
        hintButton.setOnClickListener {
            val hint = challenge.hints[shownHints++]
            val hintText = view.findViewById<TextView>(R.id.challenge_hint)
            hintText.append((if (hintText.text.isEmpty()) "" else "\n") + hint.title + ": " + hint.text)
            hintText.visibility = View.VISIBLE
            if (shownHints == challenge.hints.size) hintButton.visibility = View.GONE
        }
        // Maps the checked radio button to its choice by child position, which assumes the group's
        // children are exactly the added buttons in choice order. With nothing checked the id is
        // -1, findViewById gives null, indexOfChild gives -1, getOrNull gives null, and the answer
        // counts as not accepted.
        view.findViewById<Button>(R.id.challenge_submit).setOnClickListener {
            submitAnswer(
                challenge.choices.getOrNull(
                    choices.indexOfChild(choices.findViewById(choices.checkedRadioButtonId))
                )?.accepted == true,
                answer.text.toString().trim()
            )
        }
        // The fragment never advances by itself; only the listener moves on to another challenge.
        view.findViewById<Button>(R.id.challenge_next).setOnClickListener {
            challengeAnsweredListener?.onQuestionAnswered(challengeIndex)
        }

        // Until the answer region or beacon is reached only the get-ready message shows. A
        // challenge without a question shows none.
        if (challenge.answer_region != null || challenge.answer_beacon != null) {
            view.findViewById<View>(R.id.challenge_get_ready).visibility = View.VISIBLE
            view.findViewById<View>(R.id.challenge_question_layout).visibility = View.GONE
        } else if (!hasQuestion()) {
            view.findViewById<View>(R.id.challenge_question_layout).visibility = View.GONE
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        SyncFlagManager.setQuizInProgressFlag(requireContext())
        val challenge = getCurrentChallenge()
        val permissions = ArrayList<String>()
        // A challenge with no region and no beacon leaves the list empty. all() on an empty list
        // is true, so startTracking runs at once and finds nothing to start.
        if (challenge.answer_region != null || challenge.active_region != null || challenge.answer_beacon != null) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // Bluetooth scan and connect are runtime permissions only from Android 12 (S) on.
        if (challenge.answer_beacon != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions.add(Manifest.permission.BLUETOOTH_SCAN)
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        if (permissions.all { checkPermission(it) }) {
            startTracking()
        } else {
            // The Bluetooth rationale is shown whenever a beacon is involved, even though location
            // is requested as well.
            requestMultiplePermission(
                permissions.toTypedArray(),
                getString(
                    if (challenge.answer_beacon != null) R.string.bluetooth_permission_quiz_rationale
                    else R.string.quiz_location_permission_rationale
                )
            )
        }
    }

    /**
     * Single requests are not made here, so this result is ignored.
     */
    override fun onPermissionRequestResult(permission: String, isGranted: Boolean) {
    }

    override fun onMultiplePermissionRequestResult(permissions: Map<String, Boolean>) {
        // Tracking starts only if every permission was granted and the view still exists; a denial
        // leaves the get-ready message showing.
        if (permissions.values.all { it } && view != null) {
            startTracking()
        }
    }

    /**
     * Starts the location service for an answer region, the proximity alert for an active region
     * and ranging for an answer beacon.
     */
    private fun startTracking() {
        val context = requireContext()
        val challenge = getCurrentChallenge()
        // The receiver is registered before the service starts, so the first location broadcast is
        // not missed.
        challenge.answer_region?.let { region ->
            LocalBroadcastManager.getInstance(context).registerReceiver(
                locationReceiver, IntentFilter(LocationUpdatesForegroundService.RECEIVER_LOCATION_ACTION)
            )
            LocationServiceManager.startService(context, Intent()
                .putExtra(LocationUpdatesForegroundService.CHALLENGE_ID, challenge.id)
                .putExtra(LocationUpdatesForegroundService.GET_READY_MESSAGE, challenge.getReadyMessage)
                .putExtra(LocationUpdatesForegroundService.DESTINATION_LATITUDE, region.latitude)
                .putExtra(LocationUpdatesForegroundService.DESTINATION_LONGITUDE, region.longitude)
                .putExtra(LocationUpdatesForegroundService.DESTINATION_RANGE, region.range))
        }
        // The challenge id is the request code, so each challenge gets its own PendingIntent. An
        // expiration of -1 means the alert never lapses by itself; onDestroyView removes it.
        challenge.active_region?.let { region ->
            // The location manager fills in whether the region is entered, so the intent must
            // stay mutable.
            proximityIntent = PendingIntent.getBroadcast(
                context, challenge.id.toInt(),
                Intent(context, QuizProximityReceiver::class.java)
                    .setAction(QuizProximityReceiver.QUIZ_PROXIMITY_ALERT)
                    .putExtra(QuizProximityReceiver.CHALLENGE_ID, challenge.id)
                    .putExtra(QuizProximityReceiver.GET_READY_MESSAGE, challenge.getReadyMessage),
                PendingIntent.FLAG_UPDATE_CURRENT or
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            )
            (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).addProximityAlert(
                region.latitude, region.longitude, region.range.toFloat(), -1, proximityIntent!!
            )
        }
        // BeaconManager is one instance for the whole application, so the iBeacon parser is added
        // only if it is missing. The Region matches exactly this uuid, major and minor.
        challenge.answer_beacon?.let { beacon ->
            beaconManager = BeaconManager.getInstanceForApplication(context).apply {
                if (beaconParsers.none { it.layout == EVBBeaconService.IBEACON_LAYOUT }) {
                    beaconParsers.add(BeaconParser().setBeaconLayout(EVBBeaconService.IBEACON_LAYOUT))
                }
                addRangeNotifier(rangeNotifier)
            }
            beaconRegion = Region(
                "challenge_" + challenge.id, Identifier.parse(beacon.uuid),
                Identifier.fromInt(beacon.major), Identifier.fromInt(beacon.minor)
            )
            beaconManager?.startRangingBeacons(beaconRegion!!)
        }
    }

    /**
     * Both callers are asynchronous, so it returns quietly if the view is already gone.
     */
    private fun onTargetReached() {
        val view = view ?: return
        view.findViewById<View>(R.id.challenge_get_ready).visibility = View.GONE
        if (hasQuestion()) {
            view.findViewById<View>(R.id.challenge_question_layout).visibility = View.VISIBLE
        } else {
            submitAnswer(true, "")
        }
    }

    /**
     * Estimates and text answers count as a question even though they share the same text field.
     */
    private fun hasQuestion(): Boolean {
        val challenge = getCurrentChallenge()
        return challenge.choices.isNotEmpty() || challenge.answers.isNotEmpty() ||
                challenge.estimation_answers.isNotEmpty()
    }

    /**
     * Scores in the same order onCreateView chose the input: choices, estimates, text answers, and
     * otherwise full points for a challenge that only had to be reached. An estimate of "3,5"
     * becomes 3.5 and earns the points of the first range with min at most 3.5 and max at least
     * 3.5, such as 2 to 4. Unparsable input earns 0.
     */
    private fun submitAnswer(choiceAccepted: Boolean, answer: String) {
        val challenge = getCurrentChallenge()
        val points = if (challenge.choices.isNotEmpty()) {
            if (choiceAccepted) challenge.points else 0
        } else if (challenge.estimation_answers.isNotEmpty()) {
            val estimate = answer.replace(',', '.').toDoubleOrNull()
            challenge.estimation_answers.firstOrNull {
                estimate != null && estimate >= it.minValue && estimate <= it.maxValue
            }?.points ?: 0
        } else if (challenge.answers.isNotEmpty()) {
            // Both sides are compared case-insensitively; the input was already trimmed by the
            // submit click.
            if (challenge.answers.any { it.answer.trim().equals(answer, true) }) challenge.points else 0
        } else {
            challenge.points
        }
        saveAnswer(points)

        val view = requireView()
        view.findViewById<View>(R.id.challenge_question_layout).visibility = View.GONE
        val message = view.findViewById<TextView>(R.id.challenge_message)
        // Success means points above zero, so an estimate range worth 0 points shows the fail
        // message.
        message.text = if (points > 0) challenge.successMessage else challenge.failMessage
        message.visibility = View.VISIBLE
        view.findViewById<View>(R.id.challenge_next).visibility = View.VISIBLE
    }

    /**
     * Reads, modifies and writes back the quiz's QuizResult. Missing or unreadable JSON starts a
     * new result. maxPoints is recomputed on every call as the sum of all challenge points.
     */
    private fun saveAnswer(points: Int) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val key = String.format(QuizFragment.QUIZ_RESULT_KEY, quiz.id)
        val quizResult: QuizResult = try {
            Gson().fromJson(sharedPreferences.getString(key, null), QuizFragment.QUIZ_RESULT_TYPE)
        } catch (e: Exception) {
            null
        } ?: QuizResult(quiz.id, quiz.challenges!!.size)
        quizResult.maxPoints = quiz.challenges!!.sumOf { it.points }
        if (quizResult.startDate == null) {
            quizResult.startDate = Date()
        }
        // One entry is added per answered challenge, so the list's size is the resume index that
        // QuizStartFragment uses.
        quizResult.answers.add(points)
        // endDate is set once the number of answers reaches getQuestionCount(); the start page
        // then shows points instead of the button.
        if (quizResult.answers.size >= quizResult.getQuestionCount()) {
            quizResult.endDate = Date()
        }
        sharedPreferences.edit().putString(key, Gson().toJson(quizResult)).apply()
    }

    /**
     * Does nothing if ranging never started, since both fields are still null.
     */
    fun stopBeaconRanging() {
        beaconRegion?.let { beaconManager?.stopRangingBeacons(it) }
        beaconManager?.removeRangeNotifier(rangeNotifier)
    }

    /**
     * Stored per quiz under QUIZ_PAUSED formatted with the quiz id; QuizStartFragment clears it
     * when the quiz is started or continued.
     */
    fun setQuizPaused(paused: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
            .putBoolean(String.format(QuizFragment.QUIZ_PAUSED, quiz.id), paused).apply()
    }

    /**
     * Removes anything shown under either of the location service's notification ids.
     */
    fun cancelLocationReachedNotification() {
        val notificationManager = NotificationManagerCompat.from(requireContext())
        notificationManager.cancel(LocationUpdatesForegroundService.NOTIFICATION_ID_LOCATION)
        notificationManager.cancel(LocationUpdatesForegroundService.NOTIFICATION_ID_LOCATION_SILENT)
    }

    /**
     * Unregisters the receiver, stops ranging and removes the proximity alert. The location
     * service started in startTracking is not stopped here.
     */
    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(locationReceiver)
        stopBeaconRanging()
        proximityIntent?.let {
            (requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager)
                .removeProximityAlert(it)
        }
        super.onDestroyView()
    }
}
