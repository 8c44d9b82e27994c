/*
 * Starts EventLanguageChooserActivity with a JSON array of language variants in
 * event_code_languages and back_button set to false, then picks one from its list. The activity
 * must finish with RESULT_OK, return the picked variant's eventCode as chosen_language and store
 * its language through PreferenceHelper.
 */
package at.fenvaria.eventbert.ui

import android.app.Activity
import android.content.Intent
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.test.core.app.ApplicationProvider
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.util.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventLanguageChooserActivityTest {

    private val languages = """[
        {"appId":"a","eventCode":"demo-de","langTitle":"Deutsch","language":"de"},
        {"appId":"a","eventCode":"demo-en","langTitle":"English","language":"en"}]"""

    @Test
    fun aPickedLanguageIsStoredAndItsEventCodeReturned() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), EventLanguageChooserActivity::class.java)
            .putExtra("back_button", false)
            .putExtra("event_code_languages", languages)
        val activity = Robolectric.buildActivity(EventLanguageChooserActivity::class.java, intent).setup().get()
        // With back_button false, the toolbar has no navigation icon.
        assertNull(activity.findViewById<Toolbar>(R.id.eventLanguageChooserToolbar).navigationIcon)

        val list = activity.findViewById<ListView>(R.id.eventLanguageListView)
        // Rows show langTitle in array order, so row 1 is English; picking it returns demo-en and
        // stores en.
        assertEquals("English", list.adapter.getItem(1))
        shadowOf(list).performItemClick(1)

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("demo-en", shadowOf(activity).resultIntent.getStringExtra("chosen_language"))
        assertEquals("en", PreferenceHelper.getChosenLanguage(activity))
    }
}
