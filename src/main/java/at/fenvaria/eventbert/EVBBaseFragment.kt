package at.fenvaria.eventbert

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import at.fenvaria.eventbert.util.PreferenceHelper
import at.fenvaria.eventbert.util.extensions.openAppSettings
import com.google.android.material.snackbar.Snackbar

abstract class EVBBaseFragment : Fragment() {

    private val TAG = "EVBBaseFragment"
    private var snackBar: Snackbar? = null
    private var lastRequestedPermission = ""
    private var lastRequestedPermissions = arrayOf("")
    private lateinit var permissionRequestLauncher: ActivityResultLauncher<String>
    private lateinit var multiplePermissionRequestLauncher: ActivityResultLauncher<Array<String>>
    private var lastRationale = ""
    private var lastMultipleRequestRationale = ""

    /**
     * Initializes permission request launchers.
     * This method is called during the creation of the fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Both launchers are registered here because registration has to happen before the
        // fragment is started. Calling requestPermission or requestMultiplePermission before
        // onCreate fails, since the lateinit launchers are not yet set.
        permissionRequestLauncher = this.registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            onPermissionRequestResultBase(lastRequestedPermission, isGranted)
            // The single-permission contract returns only a boolean, so the permission name comes
            // from the field set in requestPermission. It is cleared only after the result has
            // been handled.
            lastRequestedPermission = ""
        }
        multiplePermissionRequestLauncher = this.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) {
                permissions ->
            onMultiplePermissionRequestResultBase(permissions)
            lastRequestedPermissions = arrayOf("")
        }
        super.onCreate(savedInstanceState)
    }


    /**
     * Cleans up resources when the fragment is destroyed.
     */
    override fun onDestroy() {
        snackBar?.dismiss()
        super.onDestroy()
    }

    abstract fun onPermissionRequestResult(permission: String, isGranted:Boolean)
    abstract fun onMultiplePermissionRequestResult(permissions: Map<String, Boolean>)

    /**
     * Checks if a permission is granted.
     * @param permission The permission to check.
     * @param context The context to use for permission checking (optional).
     * @return True if the permission is granted, false otherwise.
     */
    fun checkPermission(permission: String, context: Context? = null):Boolean {

        // A caller can pass its own context. Without one, requireContext throws if the fragment is
        // not attached.
        val resolvedContext: Context = context ?: requireContext()

        val granted = ContextCompat.checkSelfPermission(resolvedContext, permission) == PackageManager.PERMISSION_GRANTED
        // remove a granted permission from the blocked permissions list
        if (granted) PreferenceHelper.removePermissionBlocked(permission, resolvedContext)
        return granted
    }

    /**
     * Requests a single permission.
     * @param permission The permission to request.
     * @param rationale The rationale to display to the user.
     */
    fun requestPermission(permission: String, rationale: String) {

        // store the last requested permission and rationale
        lastRequestedPermission = permission
        // This has to be stored before launch, because the result callback and the rationale
        // dialog read these fields rather than taking parameters.
        lastRationale = rationale

        // request the permission with the ActivityResultLauncher
        permissionRequestLauncher.launch(permission)
    }

    /**
     * Requests multiple permissions.
     * @param permissions The permissions to request.
     * @param rationale The rationale to display to the user.
     */
    fun requestMultiplePermission(permissions: Array<String>, rationale: String) {

        // store the last requested permissions and rationale
        lastRequestedPermissions = permissions
        lastMultipleRequestRationale = rationale

        // request the permissions with the ActivityResultLauncher
        multiplePermissionRequestLauncher.launch(permissions)
    }

    /**
     * Handles the result of a permission request.
     * @param permission The permission that was requested.
     * @param isGranted True if the permission was granted, false otherwise.
     */
    private fun onPermissionRequestResultBase(permission: String, isGranted: Boolean) {
        Log.d(TAG, "onPermissionRequestResultBase: $permission")

        // This is read after the result comes back. If it is true, the user denied but can still
        // be asked. If it is false after a denial, the system prompt will not appear again, so
        // only the settings route remains.
        val showRationale = shouldShowRequestPermissionRationale(permission)
        // if the permission is granted, remove the permission from the blocked permissions list
        if (isGranted) {
            PreferenceHelper.removePermissionBlocked(permission, requireContext())
            onPermissionRequestResult(permission, isGranted)
        }
        // if the permission is denied, show the rationale or the app settings hint
        else {
            if (showRationale) {
                showRationaleDialog(permission, lastRationale)
            } else {
                // requireView throws when there is no view, so the snackbar is skipped once the
                // fragment is no longer added.
                if (isAdded) {
                    val view = requireView()
                    showAppSettingsSnackbar(view, permission)
                }
            }
        }
    }

    /**
     * Handles the result of a multiple permission request.
     * @param permissions The permissions that were requested and their results.
     */
    private fun onMultiplePermissionRequestResultBase(permissions: Map<String, Boolean>) {
        Log.d(TAG, "onMultiplePermissionRequestResultBase: $permissions")

        // An empty map gives no callback, no dialog and no blocked-list change.
        if (permissions.isNotEmpty()) {
            // agregate the showRationale value for each permission
            var showRationale: Boolean? = null
            permissions.entries.forEach {
                if (showRationale == null) {
                    showRationale = shouldShowRequestPermissionRationale(it.key)
                } else {
                    showRationale = showRationale!! || shouldShowRequestPermissionRationale(it.key)
                }
            }
            Log.d(TAG, "showRationale: $showRationale")

            // unblock every granted permission; the result counts as granted when the last permission in the list is granted
            var granted = false
            permissions.forEach {
                if (it.value) {
                    granted = true
                    val permission = it.key
                    PreferenceHelper.removePermissionBlocked(permission, requireContext())
                } else {
                    granted = false
                }
            }
            if (granted) {
                onMultiplePermissionRequestResult(permissions)
            } else {
                if (showRationale == true) {
                    showRationaleDialogMultiplePermissions(permissions, lastMultipleRequestRationale)
                } else {
                    // Only the first key is passed on, so the dialog text is chosen from that
                    // permission alone.
                    showAppSettingsDialog(permissions.keys.first())
                }
            }

        }
    }

    /**
     * Shows a rationale dialog for multiple permissions.
     * @param permissions The permissions to show rationale for.
     * @param rationale The rationale to display to the user.
     */
    private fun showRationaleDialogMultiplePermissions(permissions: Map<String, Boolean>, rationale: String) {
        Log.d(TAG, "showRationaleMultiplePermissionsDialog for: $permissions")

        // The application context is taken now so the Cancel callback can mark permissions blocked
        // without needing the fragment's context later.
        val applicationContext = requireContext().applicationContext

        val alertDialogBuilder = AlertDialog.Builder(requireContext())
        alertDialogBuilder.apply {
            setTitle(getString(R.string.permission_dialog_title))
            setMessage(lastMultipleRequestRationale)
            setPositiveButton(getString(R.string.default_ok_button)) { _, _ ->
                requestMultiplePermission(permissions.keys.toTypedArray(), rationale)
            }
            setNegativeButton(getString(R.string.default_cancel_button)) { _, _ ->
                permissions.forEach {
                    val permission = it.key
                    PreferenceHelper.setPermissionBlocked(permission, applicationContext)
                }
                onMultiplePermissionRequestResult(permissions)
            }
            show()
        }
    }

    /**
     * Shows a rationale dialog for a single permission.
     * @param permission The permission to show rationale for.
     * @param rationale The rationale to display to the user.
     */
    private fun showRationaleDialog(permission: String, rationale: String) {
        Log.d(TAG, "showRationaleDialog for: $permission")

        val alertDialogBuilder = AlertDialog.Builder(requireContext())
        alertDialogBuilder.apply {
            setTitle(getString(R.string.permission_dialog_title))
            setMessage(lastRationale)
            setPositiveButton(getString(R.string.default_ok_button)) { _, _ ->
                requestPermission(permission, rationale)
            }
            setNegativeButton(getString(R.string.default_cancel_button)) { _, _ ->
                PreferenceHelper.setPermissionBlocked(permission, requireContext())
                onPermissionRequestResult(permission, false)
            }
            show()
        }
    }

    /**
     * Shows a dialog with a message and positive and negative buttons.
     * If the positive button is clicked, opens the app's settings.
     * If the negative button is clicked, sets the permission as blocked.
     * If the dialog is cancelled, sets the permission as blocked.
     * @param permission The permission to show the dialog for.
     */
    private fun showAppSettingsDialog(permission: String) {
        Log.d(TAG, "showAppSettingsDialog")

        val message = getMessageForPermission(permission)
        // The button and dismiss callbacks run later, so they use this context captured up front
        // instead of calling requireContext.
        val applicationContext = requireContext().applicationContext

        val alertDialogBuilder = AlertDialog.Builder(requireContext())
        alertDialogBuilder.apply {
            setTitle(getString(R.string.permission_dialog_title))
            setMessage(message)
            setPositiveButton(getString(R.string.default_ok_button)) { _, _ ->
                applicationContext.openAppSettings()
            }
            setNegativeButton(getString(R.string.default_cancel_button)) { _, _ ->
                PreferenceHelper.setPermissionBlocked(permission, applicationContext)
                onPermissionRequestResult(permission, false)
            }
            // Back or a tap outside cancels the dialog; the buttons do not.
            setOnCancelListener {
                PreferenceHelper.setPermissionBlocked(permission, applicationContext)
                onPermissionRequestResult(permission, false)
            }
            show()
        }

    }

    /**
     * Shows a snackbar with a message and an action button.
     * If the action button is clicked, opens the app's settings.
     * @param anchorView The view to anchor the snackbar to.
     * @param permission The permission to show the snackbar for.
     */
    private fun showAppSettingsSnackbar(anchorView: View, permission: String) {

        val message = getMessageForPermission(permission)

        // A CoordinatorLayout with this id inside the fragment's layout is preferred as the
        // snackbar parent. Otherwise the given anchor view is used.
        val layout = view?.findViewById<CoordinatorLayout?>(R.id.snackbar_bottom_coordinatorlayout)

        // LENGTH_INDEFINITE keeps the snackbar up until its action is tapped, a later snackbar
        // replaces it, or onDestroy dismisses it. The last one created is held in snackBar.
        snackBar = Snackbar.make(
            layout ?: anchorView,
            message,
            Snackbar.LENGTH_INDEFINITE,
        )
        snackBar?.setAction(getString(R.string.default_ok_button)) {
            val applicationContext = requireContext().applicationContext
            applicationContext.openAppSettings()
            snackBar?.dismiss()
        }
        // The settings hints are longer than the default two-line snackbar text allows, so up to
        // six lines are shown.
        snackBar?.view?.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.maxLines = 6
        snackBar?.show()
    }

    /**
     * Returns a message to display to the user based on the permission that was denied.
     * @param permission The permission that was denied.
     * @return A message to display to the user.
     */
    private fun getMessageForPermission(permission: String): String {
        return when (permission) {
            Manifest.permission.POST_NOTIFICATIONS -> getString(R.string.notification_permission_rationale_settings)
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT -> {
                // The Bluetooth text is picked by comparing the stored multi-permission rationale
                // with string resources. Any other rationale falls through to the else branch.
                if (lastMultipleRequestRationale == getString(R.string.bluetooth_permission_quiz_rationale)) {
                    getString(R.string.bluetooth_permission_quiz_rationale_settings)
                } else if (lastMultipleRequestRationale == getString(R.string.bluetooth_permission_rooms_settings)) {
                    getString(R.string.bluetooth_permission_rooms_settings)
                } else ""
            }

            else -> ""
        }
    }
}
