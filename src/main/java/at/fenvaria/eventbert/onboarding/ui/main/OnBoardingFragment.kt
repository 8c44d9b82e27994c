/*
 * Shows one onboarding page whose text, image, colours and page type come from the argument bundle
 * that newInstance fills. onCreateView reads those arguments, styles the views and calls
 * setupPageLogic, which sets the page image and the action button according to the page type:
 * info, tracking, location, push, bluetooth or legal. onResume sets the image, skip button and
 * legal state again each time the page comes back, reading isStrictMode, isLegalAccepted and
 * legalUrl from the hosting OnBoardingActivity, which must be that class because every access
 * casts to it. Permission results come back through two routes. Location and bluetooth requests
 * return to the multiple-permission launcher. Notification requests go through the inherited
 * requestPermission and return to onPermissionRequestResult. Each route switches the shared button
 * to its granted state and shows the check mark.
 */
package at.fenvaria.eventbert.onboarding.ui.main

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import at.fenvaria.eventbert.EVBBaseFragment
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.onboarding.OnBoardingActivity
import at.fenvaria.eventbert.onboarding.OnSwipeListener
import com.bumptech.glide.Glide

class OnBoardingFragment : EVBBaseFragment() {

    /**
     * Assigned in onCreateView and looked up again in onResume, because onResume may run again
     * after the view has been recreated.
     */
    var imageView : ImageView? = null
    var onboardingButton: Button? = null
    var checkMarkImage: ImageView? = null
    var onBoardingSkipButton: ImageView? = null
    /**
     * Decides whether leaving the flow counts as finishing or skipping, and whether the info page
     * shows a finish button; it defaults to false.
     */
    var shouldShowFinishButton: Boolean = false
    var linkTv: TextView? = null
    var title: String? = null
    var description: String? = null
    var image: String? = null
    /**
     * Single-permission launcher registered in onCreate; a granted result switches the button to
     * its granted state.
     */
    var permissionRequestLauncher: ActivityResultLauncher<String>? = null
    var action: String? = null

    /**
     * launcher for the location and bluetooth permission requests
     */
    var permissionRequestLauncherAPI24: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) {
            // Location requests ask for fine and coarse together, so the result map is checked in
            // order. If fine is granted, the page is done. If only coarse is granted, for example
            // {FINE=false, COARSE=true}, the button stays active so the user can ask again. A
            // bluetooth request's map has no location keys, so both lookups default to false and
            // control falls through to the bluetooth check.
            if (it.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false)) {
                onboardingButton?.text = getString(R.string.onboarding_permissions_granted)
                onboardingButton?.setOnClickListener(null)
                onboardingButton?.isClickable = false
                checkMarkImage?.visibility = View.VISIBLE
            }else if(it.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION,false)){
                //do nothing
            }else{
                // A key missing from the map counts as not granted.
                val scanGranted = it[Manifest.permission.BLUETOOTH_SCAN] ?: false
                val connectGranted = it[Manifest.permission.BLUETOOTH_CONNECT] ?: false
                // Both bluetooth permissions must be granted; if only one of them is, the button
                // stays clickable.
                if(scanGranted && connectGranted){
                    onboardingButton?.text = getString(R.string.onboarding_permissions_granted)
                    onboardingButton?.setOnClickListener(null)
                    onboardingButton?.isClickable = false
                    checkMarkImage?.visibility = View.VISIBLE
                }
            }
        }

    /**
     * The launcher is registered here, while the fragment is being created, because the Activity
     * Result API rejects registration once the fragment has been started.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        permissionRequestLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                onboardingButton?.text = getString(R.string.onboarding_permissions_granted)
                onboardingButton?.setOnClickListener(null)
                onboardingButton?.isClickable = false
                checkMarkImage?.visibility = View.VISIBLE
            }
        }
        super.onCreate(savedInstanceState)
    }

    /**
     * Callback for requests made through the inherited requestPermission helper; only the
     * notification permission changes this page.
     */
    override fun onPermissionRequestResult(permission: String, isGranted: Boolean) {
        if (permission == Manifest.permission.POST_NOTIFICATIONS) {
            if (isGranted) {
                onboardingButton?.text = getString(R.string.onboarding_permissions_granted)
                onboardingButton?.setOnClickListener(null)
                onboardingButton?.isClickable = false
                checkMarkImage?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Location and bluetooth results are handled by permissionRequestLauncherAPI24 instead, so
     * this callback has nothing to do.
     */
    override fun onMultiplePermissionRequestResult(permissions: Map<String, Boolean>) {
        //do nothing
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_onboarding_pager, container, false)

        // Without arguments the inflated layout is returned as it is, and none of the view fields
        // or page settings are filled.
        if (arguments != null) {
            title = arguments?.getString(TITLE)
            description = arguments?.getString(DESCRIPTION)
            image = arguments?.getString(IMAGE)
            action = arguments?.getString(ACTION)

            imageView = root.findViewById(R.id.onboarding_page_image)
            checkMarkImage = root.findViewById(R.id.checkMark_image)
            // SRC_IN replaces the icon's own colour with the check-mark colour and keeps its
            // shape.
            checkMarkImage?.setColorFilter(ContextCompat.getColor(requireContext(), R.color.onboarding_check_mark),android.graphics.PorterDuff.Mode.SRC_IN)

            val titleColor = arguments?.getString(TITLE_COLOR)
            val textColor = arguments?.getString(TEXT_COLOR)

            val titleTv = root.findViewById<TextView>(R.id.onboarding_page_title)
            val descriptionTv = root.findViewById<TextView>(R.id.onboarding_page_description)
            onboardingButton = root.findViewById(R.id.onboarding_button)
            onBoardingSkipButton = root.findViewById(R.id.skipOnboarding)
            // Color.parseColor throws on a null or unparsable string, and newInstance allows null
            // colours. The catch keeps the colour from the layout in that case.
            try {
                // MULTIPLY blends the page's text colour with the skip icon's pixels rather than
                // replacing them.
                onBoardingSkipButton?.setColorFilter(Color.parseColor(textColor),android.graphics.PorterDuff.Mode.MULTIPLY)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            onBoardingSkipButton?.setOnClickListener(onBoardingSkipListener)
            // In strict mode the skip button is hidden until the legal terms are accepted.
            // INVISIBLE keeps its space in the layout, and removing the listener means no tap can
            // finish the activity.
            if((requireActivity() as OnBoardingActivity).isStrictMode){
                if((requireActivity() as OnBoardingActivity).isLegalAccepted){
                    onBoardingSkipButton?.visibility = View.VISIBLE
                    onBoardingSkipButton?.setOnClickListener(onBoardingSkipListener)
                }else{
                    onBoardingSkipButton?.visibility = View.INVISIBLE
                    onBoardingSkipButton?.setOnClickListener(null)
                }
            }else{
                onBoardingSkipButton?.visibility = View.VISIBLE
                onBoardingSkipButton?.setOnClickListener(onBoardingSkipListener)
            }

            titleTv.text = title
            try {
                titleTv.setTextColor(Color.parseColor(titleColor))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            descriptionTv.text = description
            try {
                descriptionTv.setTextColor(Color.parseColor(textColor))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Glide loads the image string into the view asynchronously. When no image is given,
            // the per-action default drawable is applied later.
            if (image != null && imageView != null) {
                Glide.with(this).load(image).into(imageView!!)
            }
            // At this point the fragment's view property is still null because root has not been
            // returned yet. Lookups done through it inside setupPageLogic therefore find nothing,
            // which is why onResume repeats the image and link setup.
            setupPageLogic(action)
            /*
             * set on swipe listener on the root layout to allow swiping on it
             */
            root.setOnTouchListener(object : OnSwipeListener(requireContext()) {
                override fun onSwipeLeft() {
                    /*
                     * handle strict mode if legal accept dialog is not yet approved
                     */
                    if(action == ACTION_LEGAL){
                        if((requireActivity() as OnBoardingActivity).isStrictMode) {
                            if ((requireActivity() as OnBoardingActivity).isLegalAccepted) {
                                Log.d(javaClass.simpleName, "legal disclaimer accepted")
                            } else {
                                showLegalAcceptDialog()
                            }
                        }
                    }
                    // The base swipe handling runs whether or not the dialog was shown.
                    super.onSwipeLeft()
                }
                override fun onSwipeRight() {
                    /*
                     * handle strict mode if legal accept dialog is not yet approved
                     */
                    if(action == ACTION_LEGAL){
                        if((requireActivity() as OnBoardingActivity).isStrictMode) {
                            if ((requireActivity() as OnBoardingActivity).isLegalAccepted) {
                                Log.d(javaClass.simpleName, "legal disclaimer accepted")
                            } else {
                                showLegalAcceptDialog()
                            }
                        }
                    }
                    // Same handling as a left swipe.
                    super.onSwipeRight()
                }
            })
        }

        return root
    }

    /**
     * The skip button state is recomputed on every resume, so it follows the current
     * isLegalAccepted value, which setLegalAccepted may have changed.
     */
    override fun onResume() {
        val onboardingActivity = requireActivity() as OnBoardingActivity
        if(onboardingActivity.isStrictMode){
            if(onboardingActivity.isLegalAccepted){
                onBoardingSkipButton?.visibility = View.VISIBLE
                onBoardingSkipButton?.setOnClickListener(onBoardingSkipListener)
            }else{
                onBoardingSkipButton?.visibility = View.INVISIBLE
                onBoardingSkipButton?.setOnClickListener(null)
            }
        }else {
            onBoardingSkipButton?.visibility = View.VISIBLE
            onBoardingSkipButton?.setOnClickListener(onBoardingSkipListener)
        }
        // The view exists by now, so this lookup succeeds where the one in setupPageLogic could
        // not.
        imageView = view?.findViewById(R.id.onboarding_page_image)
        // Only pages without an image argument get the default drawable for their action, so an
        // image loaded by Glide is not overwritten.
        if(action == ACTION_INFO){
            if(image == null) {
                imageView?.setImageDrawable(resources.getDrawable(R.drawable.information, null))
            }
        }else if(action == ACTION_TRACKING){
            if(image == null){
                imageView?.setImageDrawable(resources.getDrawable(R.drawable.information, null))
            }
        }else if(action == ACTION_LOCATION){
            if(image == null){
                imageView?.setImageDrawable(resources.getDrawable(R.drawable.map_location, null))
            }
        }else if(action == ACTION_PUSH){
            if(image == null){
                imageView?.setImageDrawable(resources.getDrawable(R.drawable.bell_notification, null))
            }
        }else if(action == ACTION_BLUETOOTH){
            if(image == null){
                imageView?.setImageDrawable(resources.getDrawable(R.drawable.bluetooth_permissions, null))
            }
        }else if(action == ACTION_LEGAL){
            // The link colour comes from the shared SyncManager styling. An unparsable colour is
            // caught and leaves the layout's colour.
            linkTv = view?.findViewById(R.id.onboarding_link)
            if(SyncManager.styling != null){
                if(SyncManager.styling!!.settingsButtonColor != null) {
                    try {
                        linkTv?.setTextColor(Color.parseColor(SyncManager.styling?.settingsButtonColor))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            linkTv?.visibility = View.VISIBLE
            // As in setupPageLogic, the link opens something only when a legal URL exists.
            if (onboardingActivity.legalUrl != null) {
                linkTv?.setOnClickListener {
                    showLegalUrl()
                }
            }
            /*
             * handle strict mode if legal dialog still needs to be accepted
             */
            val activity = requireActivity() as OnBoardingActivity
            // Strict mode and not yet accepted: paging is locked and the accept button is active.
            // Strict mode and accepted, or not strict and accepted: paging is unlocked. When
            // strict is false and accepted is false, neither branch runs and the page keeps its
            // current state.
            if(activity.isStrictMode && !activity.isLegalAccepted){
                activity.disableViewPager()
                checkMarkImage?.visibility = View.INVISIBLE
                onboardingButton?.isEnabled = true
                onboardingButton?.visibility = View.VISIBLE
                onboardingButton?.text = getString(R.string.onboarding_legal_button)
            }else if(activity.isStrictMode || activity.isLegalAccepted){
                /*
                 * handle strict mode if legal accept is approved
                 */
                activity.enableViewPager()
                // The accepted state is shown only once accepted is true; strict mode without
                // acceptance is handled by the first branch.
                if(activity.isLegalAccepted) {
                    checkMarkImage?.visibility = View.VISIBLE
                    onboardingButton?.visibility = View.VISIBLE
                    onboardingButton?.isEnabled = false
                    onboardingButton?.text = getString(R.string.onboarding_legal_button_accepted)
                }
            }
        }
        super.onResume()
    }

    /**
     * Finishes the activity. It reports FINISH_WITH_RESULT_OK when shouldShowFinishButton is true
     * and FINISH_WITH_RESULT_SKIP otherwise, so the caller can tell the two exits apart.
     */
    var onBoardingSkipListener: View.OnClickListener = View.OnClickListener {
        if(shouldShowFinishButton){
            activity?.setResult(OnBoardingActivity.FINISH_WITH_RESULT_OK)
        }else{
            activity?.setResult(OnBoardingActivity.FINISH_WITH_RESULT_SKIP)
        }
        activity?.finish()
    }

    /**
     * Sets the image fallback and the action button for the given page type. Any action string
     * that matches no constant leaves the button as the layout defines it.
     */
    private fun setupPageLogic(action: String?) {
        val rootView = view
        val imageView = rootView?.findViewById<ImageView>(R.id.onboarding_page_image)
        if (action == ACTION_INFO) {
            if(image == null){
                imageView?.setImageDrawable(resources.getDrawable(R.drawable.information, null))
            }

            // Only the info page can end the flow through its own button; otherwise the button is
            // removed from the layout and its listener cleared.
            if(shouldShowFinishButton){
                onboardingButton?.text = getString(R.string.onboarding_finish_button)
                onboardingButton?.visibility = View.VISIBLE
                onboardingButton?.setOnClickListener {
                    activity?.setResult(OnBoardingActivity.FINISH_WITH_RESULT_OK)
                    activity?.finish()
                }
            }else{
                onboardingButton?.visibility = View.GONE
                onboardingButton?.setOnClickListener(null)
            }
        } else if (action == ACTION_TRACKING) {
            if(image == null) {
                imageView?.setImageDrawable(resources.getDrawable(R.drawable.information, null))
            }
        } else if (action == ACTION_LOCATION) {
            if(image == null) {
                imageView?.setImageDrawable(resources.getDrawable(R.drawable.map_location, null))
            }
            // The button is made visible before setupLocationRequestButton picks its text, so it
            // appears in both the granted and the not-granted state.
            onboardingButton?.visibility = View.VISIBLE
            setupLocationRequestButton()
        } else if (action == ACTION_PUSH) {
            if(image == null) {
                imageView?.setImageDrawable(resources.getDrawable(R.drawable.bell_notification, null))
            }
            // Notifications need a runtime permission only from API 33 (TIRAMISU). On older
            // systems the button keeps the layout's visibility and no request is wired up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                onboardingButton?.visibility = View.VISIBLE
                setupNotificationRequestButton()
            }
        } else if(action == ACTION_BLUETOOTH){
            if(image == null) {
                imageView?.setImageDrawable(resources.getDrawable(R.drawable.bluetooth_permissions, null))
            }
            // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from API 31 (S),
            // so older systems get no request button.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                onboardingButton?.visibility = View.VISIBLE
                setupBluetoothPermissionRequestButton()
            }
        } else if (action == ACTION_LEGAL) {
            linkTv = view?.findViewById(R.id.onboarding_link)
            linkTv?.visibility = View.VISIBLE
            onboardingButton?.visibility = View.VISIBLE
            // Button text, check mark and the dialog listener are all set only when the activity
            // has a legal URL. Without one, the button shows its layout text and does nothing when
            // tapped.
            if ((requireActivity() as OnBoardingActivity).legalUrl != null) {
                linkTv?.setOnClickListener {
                    showLegalUrl()
                }
                if((requireActivity() as OnBoardingActivity).isLegalAccepted){
                    onboardingButton?.text = getString(R.string.onboarding_legal_button_accepted)
                    onboardingButton?.isEnabled = false
                    checkMarkImage?.visibility = View.VISIBLE
                }else{
                    onboardingButton?.text = getString(R.string.onboarding_legal_button)
                    onboardingButton?.isEnabled = true
                    checkMarkImage?.visibility = View.INVISIBLE
                }
                // The listener is set even in the accepted state, but the button has already been
                // disabled there, so it cannot fire.
                onboardingButton?.setOnClickListener {
                   showLegalAcceptDialog()
                }
            }
        }
    }

    /**
     * The accepted flag is set on the activity before the timestamp is saved and the UI updated,
     * so the activity's later checks see it. The skip button and paging are unlocked here because
     * strict mode blocked both until now.
     */
    private fun setLegalAccepted(context: Context){
        (requireActivity() as OnBoardingActivity).isLegalAccepted = true
        OnBoardingActivity.saveLegalTimestamp(context)
        onboardingButton?.text = getString(R.string.onboarding_legal_button_accepted)
        onboardingButton?.isEnabled = false
        checkMarkImage?.visibility = View.VISIBLE
        onBoardingSkipButton?.visibility = View.VISIBLE
        onBoardingSkipButton?.setOnClickListener(onBoardingSkipListener)
        (requireActivity() as OnBoardingActivity).enableViewPager()
    }

    /**
     * Opens the legal URL with ACTION_VIEW, so the system chooses the app that displays it.
     */
    private fun showLegalUrl() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse((requireActivity() as OnBoardingActivity).legalUrl)
        startActivity(intent)
    }

    /**
     * Only the fine location permission counts as granted here, matching the launcher callback
     * that ignores a coarse-only grant.
     */
    private fun setupLocationRequestButton() {
        if (ContextCompat.checkSelfPermission(this.requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            onboardingButton?.text = getString(R.string.onboarding_permissions_granted)
            checkMarkImage?.visibility = View.VISIBLE
        } else {
            checkMarkImage?.visibility = View.INVISIBLE
            onboardingButton?.text = getString(R.string.onboarding_location_button)
            onboardingButton?.setOnClickListener {
                // Both location permissions are requested together, so the system can offer
                // approximate location as an alternative; the result map is read by the launcher
                // callback.
                permissionRequestLauncherAPI24.launch(arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ))
            }
        }
    }

    private fun setupNotificationRequestButton() {
        // checkPermission and requestPermission are inherited. Passing the rationale text lets the
        // helper explain the request, and the answer comes back through onPermissionRequestResult.
        if (checkPermission(Manifest.permission.POST_NOTIFICATIONS)) {
            onboardingButton?.text = getString(R.string.onboarding_permissions_granted)
            checkMarkImage?.visibility = View.VISIBLE
        } else {
            checkMarkImage?.visibility = View.INVISIBLE
            onboardingButton?.text = getString(R.string.onboarding_push_button)
            onboardingButton?.setOnClickListener {
                requestPermission(Manifest.permission.POST_NOTIFICATIONS,
                    getString(R.string.notification_permission_rationale)
                )
            }
        }
    }

    private fun setupBluetoothPermissionRequestButton() {
        // The page counts as granted only if both permissions are held, as in the launcher
        // callback.
        if (checkPermission(Manifest.permission.BLUETOOTH_SCAN) && checkPermission(
                Manifest.permission.BLUETOOTH_CONNECT)) {
            onboardingButton?.text = getString(R.string.onboarding_permissions_granted)
            checkMarkImage?.visibility = View.VISIBLE
        } else {
            checkMarkImage?.visibility = View.INVISIBLE
            onboardingButton?.text = getString(R.string.onboarding_bluetooth_button)
            onboardingButton?.setOnClickListener {
                // The bluetooth request goes through the same launcher as location; the callback
                // tells them apart by the keys in the result map.
                permissionRequestLauncherAPI24.launch(
                    arrayOf(
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                    )
                )
            }
        }
    }

    /**
     * The positive button accepts the terms and the neutral button opens the legal URL. There is
     * no negative button, so dismissing the dialog leaves the acceptance state unchanged and
     * paging stays locked in strict mode.
     */
    private fun showLegalAcceptDialog(){
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.onboarding_legal_dialog_title))
        builder.setMessage(getString(R.string.onboarding_legal_dialog_message))
        builder.setPositiveButton(getString(R.string.onboarding_legal_dialog_action_accept)){ _: DialogInterface, _: Int ->
            setLegalAccepted(requireContext())
        }
        builder.setNeutralButton(getString(R.string.onboarding_legal_dialog_action_show)){ _: DialogInterface, _: Int ->
            showLegalUrl()
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Argument bundle keys and the action values that select page behaviour. Keys are used exactly
     * as spelled, so a writer and a reader must use the same constant.
     */
    companion object {
        val TITLE = "titel"
        val DESCRIPTION = "description"
        val IMAGE = "image"
        val URL = "url"
        val STRICT_MODE = "strict_mode"
        val ACTION = "action"
        val ACTION_PUSH = "push"
        val ACTION_BLUETOOTH = "bluetooth"
        val ACTION_INFO = "info"
        val ACTION_LOCATION = "location"
        val ACTION_TRACKING = "tracking"
        val ACTION_LEGAL = "legal"
        val TITLE_COLOR = "title_color"
        val TEXT_COLOR = "text_color"

        /**
         * Packs the page settings into the fragment's arguments, which onCreateView reads. The
         * fragment is built this way so the settings come back when the system recreates the
         * fragment. The image and the colours may be null; the bundle then returns null for them,
         * which selects the default drawable and the layout colours.
         */
        fun newInstance(
            title: String,
            description: String,
            image: String?,
            action: String,
            titleColor: String?,
            textColor: String?
        ): Fragment {
            val fragment = OnBoardingFragment()

            val args = Bundle()
            args.putString(TITLE, title)
            args.putString(DESCRIPTION, description)
            args.putString(IMAGE, image)
            args.putString(ACTION, action)
            args.putString(TITLE_COLOR, titleColor)
            args.putString(TEXT_COLOR, textColor)

            fragment.arguments = args
            return fragment
        }
    }
}
