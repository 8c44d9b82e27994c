/*
 * Checks that QrCodeScannerActivity returns a decoded code to its caller. Once the camera
 * permission is granted and the activity is set up, a BarcodeResult is passed straight to its
 * barcodeResult callback, skipping the camera. The activity must then finish with RESULT_OK and
 * put the code's text under QR_CODE_RESULT.
 */
package at.fenvaria.eventbert.qrcode

import android.Manifest
import android.app.Activity
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QrCodeScannerActivityTest {

    @Test
    fun aDecodedCodeIsReturnedAsText() {
        // The grant comes before setup, which runs the activity's create and resume steps.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(QrCodeScannerActivity::class.java).setup().get()

        activity.barcodeResult(BarcodeResult(Result("https://app.example/at.fenvaria.eventbert.demo/join", null, null, BarcodeFormat.QR_CODE), null))

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("https://app.example/at.fenvaria.eventbert.demo/join", shadowOf(activity).resultIntent.getStringExtra(QrCodeScannerActivity.QR_CODE_RESULT))
    }
}
