package at.fenvaria.eventbert

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

/**
 * MyApplication as the tests start it (robolectric.properties): on a device Firebase's own content
 * provider sets up the default FirebaseApp before the application starts, which Robolectric does not.
 */
class TestMyApplication : MyApplication() {
    override fun onCreate() {
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(
                this,
                FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("stand-in").setProjectId("stand-in").build()
            )
        }
        // Crashlytics' handler ends the JVM on an exception of a background thread that has no default handler.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace() }
        }
        super.onCreate()
    }
}
