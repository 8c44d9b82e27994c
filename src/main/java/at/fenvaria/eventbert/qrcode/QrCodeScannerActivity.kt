/*
 * onCreate sets the scanner to decode once and asks for the camera permission if it is missing.
 * onResume starts the camera only when the permission is held, and onPause stops it. If the
 * request is granted, the onResume that follows the dialog starts the camera; if it is refused,
 * the launcher closes the screen. The first decoded code ends the activity with its text.
 */
package at.fenvaria.eventbert.qrcode

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import at.fenvaria.eventbert.R
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/**
 * Scans one code with the camera and returns its text under QR_CODE_RESULT with RESULT_OK.
 * Without the camera permission the screen closes with RESULT_CANCELED.
 */
class QrCodeScannerActivity : AppCompatActivity(), BarcodeCallback {

    companion object {
        /**
         * Extra key under which the caller reads the scanned text.
         */
        const val QR_CODE_RESULT = "qr_code_result"
    }

    private lateinit var barcodeView: DecoratedBarcodeView

    /**
     * Registered in a property initializer, before the activity starts; finishing without
     * setResult gives the caller RESULT_CANCELED.
     */
    private val cameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_code_scanner)
        barcodeView = findViewById(R.id.qr_code_scanner_view)
        // decodeSingle delivers only the first code to barcodeResult, so the screen returns one
        // result.
        barcodeView.decodeSingle(this)
        if (!hasCameraPermission()) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // The camera runs only while the screen is in front and allowed to use it.
    override fun onResume() {
        super.onResume()
        if (hasCameraPermission()) {
            barcodeView.resume()
        }
    }

    override fun onPause() {
        barcodeView.pause()
        super.onPause()
    }

    override fun barcodeResult(result: BarcodeResult) {
        setResult(Activity.RESULT_OK, Intent().putExtra(QR_CODE_RESULT, result.text))
        finish()
    }

    private fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
}
