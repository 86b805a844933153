/*
 * Holds app-wide helpers: role checks that read MainActivity.roles and MainActivity.drain_ids at
 * call time, a runtime storage permission request, a one-step tap-target prompt, and fixed option
 * arrays. The prompt builder lives in a field of this singleton until the prompt is dismissed, so
 * a second tour call replaces the one held.
 */
package pap.irrigation.guild.tools

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import androidx.fragment.app.Fragment
import pap.irrigation.guild.MainActivity
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt

object ConstantStrings {

    private var tourPrompt: MaterialTapTargetPrompt.Builder? = null
    /**
     * True when some role entry has this role name and a drain id equal to any of
     * MainActivity.drain_ids; an empty drain_ids list gives false, and the first match ends both
     * loops.
     */
    fun hasPermission(role:String): Boolean{
        MainActivity.drain_ids.forEach { id->
            MainActivity.roles.forEach {
                if (it.role==role && it.drain_id == id){
                    return true
                }
            }
        }
        return false

    }
    /**
     * Compares with ==, so a null drain_id matches only role entries whose drain_id is also null.
     */
    fun hasPermissionByDrain(role:String, drain_id: String?): Boolean{
        MainActivity.roles.forEach {
            if (it.role==role && it.drain_id == drain_id){
                return true
            }
        }
        return false

    }
    /**
     * Ignores drain ids: any entry with the role name grants it.
     */
    fun hasGlobalPermission(role:String): Boolean{
        MainActivity.roles.forEach {
            if (it.role==role ){
                return true
            }
        }
        return false

    }
    val ITEM_TYPE_PROFILE_WARNING = 100
    val ITEM_TYPE_IRRIGATION_INFO_WARNING = 101
    val ITEM_TYPE_ADD_IRRIGATION_INFO = 102
    /**
     * Returns false while asking: the fragment, not the activity, requests storage and both
     * location permissions under code 2, so the answer arrives in the fragment's result callback
     * and the caller must check again there.
     */
    fun isWriteStoragePermissionGranted(activity: Activity, fragment: Fragment): Boolean{
        return if (Build.VERSION.SDK_INT >= 23) {
            if (activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                true
            } else {
                fragment.requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), 2)
                false
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            true
        }
    }
    /** Whether the answer to the request above (code 2) granted storage, whatever order it lists the four in. */
    fun isWriteStorageGranted(permissions: Array<out String?>, grantResults: IntArray): Boolean =
        grantResults.getOrNull(permissions.indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)) == PackageManager.PERMISSION_GRANTED
    /**
     * Builds a new list on each call, so a caller may change it without affecting later calls.
     */
    fun permissionList(): ArrayList<String> {
        return arrayListOf("view_users", "post_news",
                "post_news_all","association_administrators",
                "manage_dams_levels","send_dams_notification",
                "send_news_notification","send_news_all_notification")
    }

    /**
     * A null id shows nothing; the STATE_DISMISSED listener clears the held builder so the activity
     * is not retained.
     */
    fun tour(activity:Activity, id: Int?){
        id?.let {
            val focal = MyPromptFocal()
            focal.colour = Color.RED
            tourPrompt = MaterialTapTargetPrompt.Builder(activity)
                    .setTarget(it)
                    .setPrimaryText("இந்த செய்தியை நீக்கவும்?")
                    .setSecondaryText("உறுதி செய்ய மீண்டும் அழுத்தவும்")
                    .setPromptFocal(focal)
                    .setPromptStateChangeListener { _prompt: MaterialTapTargetPrompt, state: Int ->
                        if (state == MaterialTapTargetPrompt.STATE_DISMISSED) {
                            tourPrompt = null
                        }
                    }
            tourPrompt?.show()

        }

    }


    /**
     * Gives the same text as getPostings() at index i for 1 to 5; 0, 6 or any other value gives an
     * empty string.
     */
    fun getPosting(i: Int): String{
        return when (i) {
            1 -> "தலைவர்"
            2 -> "துணைத் தலைவர்"
            3 -> "செயலாளர்"
            4 -> "துணைச் செயலாளர்"
            5 -> "பொருளாளர்"
            else -> ""
        }
    }

    fun getPostings(): Array<String>{
        return arrayOf("பதவி","தலைவர்", "துணைத் தலைவர்", "செயலாளர்", "துணைச் செயலாளர்", "பொருளாளர்")
    }
    fun getZones(): Array<String>{
        return arrayOf("மண்டலம்","1", "2", "3","4","1,3","2,4")
    }

}
