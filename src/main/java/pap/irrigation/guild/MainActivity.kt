/*
 * Hosts MainFragment in the container view and shows the tab chosen by a "type" extra ("news",
 * "dams" or "articles" map to tabs 0, 1 and 2), both at launch and on later intents. onCreate
 * reads that extra before the fragment is built, so loadMainFragment can set the starting tab. It
 * also runs a Play Core flexible update check, shows a one-time auto-start permission dialog, and
 * loads an adaptive banner ad into adViewContainer. A finished update download shows a restart
 * snackbar, reached either through the install listener or through the re-check in onResume. The
 * companion fields are process-wide state shared by every instance and are not written here.
 */
package pap.irrigation.guild

import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType.FLEXIBLE
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.OnSuccessListener
import com.judemanutd.autostarter.AutoStartPermissionHelper

import pap.irrigation.guild.pojo.DefaultResponse
import pap.irrigation.guild.pojo.Role
import pap.irrigation.guild.tools.MySharedPreferences

@Suppress("JoinDeclarationAndAssignment")
class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * Static, so the value outlives any single activity instance and is reachable without a
         * reference to this activity.
         */
        var user: DefaultResponse.User? = null
        var roles = ArrayList<Role>()
        var drain_ids = listOf<String?>()
    }

    /**
     * Set only from the launch intent in onCreate and read by loadMainFragment; null or any other
     * value leaves the fragment's default tab.
     */
    var tabType: String? = null
    private lateinit var adView: AdView
    lateinit var mySharedPreferences: MySharedPreferences
    /**
     * Must be assigned before onBackPressed or onNewIntent run, either by loadMainFragment or by
     * the lookup of the restored fragment in onCreate.
     */
    lateinit var mainFragment: MainFragment
    private var appUpdateManager: AppUpdateManager? = null
    private var updateListener: InstallStateUpdatedListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mySharedPreferences = MySharedPreferences.getInstance(this)

        if (intent != null && intent.extras != null) {
                // get returns Any?, so the is check below drops a "type" extra that is not a
                // String.
                val type = intent.extras!!.get("type")

            if( type is String) {
                tabType = type
            }
        }

        /** Checking for updates*/
        updateCheck()

        // Runs after mySharedPreferences is assigned, because it reads the shown flag from it.
        autoStartReminder()

        // A recreated activity gets its MainFragment back from the saved state, so none is added.
        if (savedInstanceState == null) loadMainFragment()
        else mainFragment = supportFragmentManager.fragments.filterIsInstance<MainFragment>().first()

        // Built in code and added to the container before loadBanner, because getAdSize measures
        // that container; it has not been laid out yet in onCreate, so its width is 0.
        adView = AdView(this)
        findViewById<FrameLayout>(R.id.adViewContainer).addView(adView)
        loadBanner()
    }

    private fun autoStartReminder() {
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) { /** KITKAT = API 19 */
            // The flag is written only by the positive button, so cancelling brings the dialog
            // back on every later onCreate.
            if (!mySharedPreferences.getBoolean("is_auto_start_manager_shown", false)) {
                AlertDialog.Builder(this)
                    .setTitle("அறிவிப்புகள்")
                    .setMessage("அறிவிப்புகளை உடனுக்குடன் பெற விரும்பினால் \"பிஏபி\" செயலிக்கு தானி தொடக்க அனுமதி கொடுக்கவும்")
                    .setCancelable(false)
                    .setPositiveButton("செயல்படுத்து",
                        object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface?, i: Int) {
                                // The helper gets the activity as context to open the device's
                                // auto-start setting; the dialog closes and the flag is saved
                                // afterwards.
                                AutoStartPermissionHelper.getInstance().getAutoStartPermission(this@MainActivity)
                                di?.cancel()
                                mySharedPreferences.add("is_auto_start_manager_shown", "true", "boolean")
                            }
                        })

                    .setNegativeButton("ரத்து செய்",
                        object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface?, i: Int) {
                                di?.cancel()
                            }
                        })
                    .show()
            }
        }
    }

    private fun loadBanner() {
        adView.adUnitId = getString(R.string.admob_banner_ad_unit)
        adView.adSize = getAdSize()
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    fun loadMainFragment(){
        mainFragment = MainFragment()
        // Example: tabType "dams" sets activeTab to 1 before the fragment is attached, so it opens
        // on that tab.
        when (tabType) {
            "news" -> {
                mainFragment.activeTab = 0
            }
            "dams" -> {
                mainFragment.activeTab = 1
            }
            "articles" -> {
                mainFragment.activeTab = 2
            }
        }
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // Runs only on a first onCreate; a recreated activity keeps the restored fragment.
        fragmentTransaction.add(R.id.container, mainFragment)
        fragmentTransaction.commit()
    }

    override fun onBackPressed() {
        val fm = supportFragmentManager
        // Back-stack entries are popped first; only at the root does an open drawer get closed
        // instead of the activity finishing.
        if(fm.getBackStackEntryCount() > 0)
            super.onBackPressed()
        else
        {
            if (mainFragment.getDrawerLayoutOpen())
                mainFragment.closeDrawerLayout()
            else
                super.onBackPressed()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent != null) {
            // Unlike onCreate this does not update tabType; it switches the live fragment's tab
            // directly, and unknown or missing types do nothing.
            val type = intent.getStringExtra("type")

            when(type) {
                "news" -> { mainFragment.switchTab(0) }
                "dams" -> { mainFragment.switchTab(1) }
                "articles" -> { mainFragment.switchTab(2) }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        /** Checking for downloaded updates*/
        appUpdateManager?.appUpdateInfo?.addOnSuccessListener(object : OnSuccessListener<AppUpdateInfo>{
            override fun onSuccess(info: AppUpdateInfo?) {
                // Each resume queries the current install status, so a download that completed
                // while no snackbar appeared still prompts the restart.
                if (info!!.installStatus() == InstallStatus.DOWNLOADED) {
                    popupSnackbarForCompleteUpdate()
                }
            }
        })
    }

    fun updateCheck(){
        appUpdateManager = AppUpdateManagerFactory.create(this)
        appUpdateManager?.appUpdateInfo?.addOnSuccessListener(object : OnSuccessListener<AppUpdateInfo>{
            override fun onSuccess(info: AppUpdateInfo?) {
                if (info!!.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    // FLEXIBLE keeps the app usable while the update downloads in the background;
                    // 1000 is the request code for the update flow.
                    appUpdateManager!!.startUpdateFlowForResult(info, FLEXIBLE, this@MainActivity, 1000)
                    // The listener is registered only when an update is offered, so updateListener
                    // stays null otherwise and the unregisters below are skipped.
                    updateListener = object : InstallStateUpdatedListener {
                        override fun onStateUpdate(state: InstallState) {
                            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                                popupSnackbarForCompleteUpdate()
                            }
                        }
                    }
                    appUpdateManager!!.registerListener(updateListener!!)
                }
            }
        })
    }

    override fun onDestroy() {
        // The install listener is released with the activity, whether or not the download finished.
        updateListener?.let { appUpdateManager?.unregisterListener(it) }
        super.onDestroy()
    }

    fun popupSnackbarForCompleteUpdate() {
        if (updateListener != null && appUpdateManager != null) {
            // Stops further install callbacks once the download is done; onDestroy may unregister
            // the same listener again.
            appUpdateManager!!.unregisterListener(updateListener!!)
        }

        val snackbar = Snackbar.make(
            findViewById(R.id.container),
            "செயலி புதுப்பிக்கப்பட்டது",
            Snackbar.LENGTH_INDEFINITE
        )
        snackbar.setAction("மறுதொடக்கம் செய்",
            object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if(appUpdateManager != null){
                        // Installs the downloaded update, which restarts the app.
                        appUpdateManager!!.completeUpdate()
                    }
                }
            })
        // The action text is drawn in the platform's dark red.
        snackbar.setActionTextColor(resources.getColor(android.R.color.holo_red_dark))
        snackbar.show()
    }

    private fun getAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        // Fills outMetrics with the display's pixel width and density.
        display.getMetrics(outMetrics)

        val widthPixels = outMetrics.widthPixels.toFloat()

        val density = outMetrics.density

        // The container's laid-out width takes priority over the screen width when it is known.
        var adWidthPixels = findViewById<FrameLayout>(R.id.adViewContainer).width.toFloat()

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0f) {
            adWidthPixels = widthPixels
        }

        // Converts pixels to dp, since the adaptive size expects dp. Example: width 0 falls back
        // to a 1080 px screen; at density 2.75 that gives 392.7, truncated to 392.
        val adWidth = (adWidthPixels / density).toInt()
        // The SDK picks the banner height for that width in the current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }
}
