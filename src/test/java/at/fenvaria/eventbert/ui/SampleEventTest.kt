package at.fenvaria.eventbert.ui

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.test.core.app.ApplicationProvider
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.StandInEvent
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager
import java.time.Duration

/** Screens on the synced sample event of StandInEvent, shown in MainActivity. */
abstract class SampleEventTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    val context: Context = ApplicationProvider.getApplicationContext()
    lateinit var event: StandInEvent
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    @Before
    fun syncSampleEvent() {
        event = StandInEvent(context)
        // The sample's second event day follows the first, as StandInEvent moved the first.
        event.dir.walk().filter { it.isFile }.forEach { it.writeText(it.readText().replace("2024-05-03", event.day.plusDays(1).toString())) }
        event.sync()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The menu of the synced event (built from the database) gives the screens their container;
        // it hides the splash screen after its delay.
        activity.initMenu()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @After
    fun stopBackend() = event.stop()

    fun show(fragment: Fragment) {
        activity.addChildFragment(fragment)
        idle()
    }

    /** Screens load their rows from the database off the main thread. */
    fun idle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        rule.waitForIdle()
    }

    /** The last fragment of type T anywhere in the activity, once pending work is done. */
    inline fun <reified T : Fragment> opened(): T {
        rule.waitForIdle()
        return fragments(activity.supportFragmentManager).filterIsInstance<T>().last()
    }

    fun fragments(manager: FragmentManager): List<Fragment> =
        manager.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    fun scheduledAlarms() = shadowOf(context.getSystemService(android.app.AlarmManager::class.java)).scheduledAlarms.size
}
