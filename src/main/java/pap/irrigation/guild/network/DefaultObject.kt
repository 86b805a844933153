/*
 * Provides the one request body that all service calls share. Callers set the public fields an
 * endpoint needs, and the constructor stamps each instance with device data taken from shared
 * preferences and the system. Without a Context there are no preferences, so regid and appid stay
 * null. The Firebase token is cached after an asynchronous fetch, so the first instance on a fresh
 * install may carry no token.
 */
package pap.irrigation.guild.network

import android.content.Context
import android.provider.Settings

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

import java.util.TimeZone

import pap.irrigation.guild.tools.MySharedPreferences

class DefaultObject {
    var name:String? = null
    var mobile:String? = null
    var otp:String? = null
    var roles:String? = null
    var action:String? = null
    /**
     * Unlike the other fields, page is a non-null Int and defaults to 0.
     */
    var page = 0
    var q:String? = null
    var id:String? = null
    var type:String? = null
    var village_id:String? = null
    var user_id:String? = null
    var data:String? = null
    var acres:String? = null
    var drain_id:String? = null
    var sluice:String? = null
    var body:String? = null
    //save fields
    @Transient
    private val context: Context?
    @Transient
    private val mySharedPreferences: MySharedPreferences?
    private var regid:String? = null
    /**
     * Both timezone and version are fixed at construction. regid and appid are vars, but only the
     * constructor assigns them.
     */
    private val timezone:String
    private var appid:String? = null
    private val version:String
    /**
     * Order matters here: mySharedPreferences must be set before getRegid and androidId run,
     * because both return null when it is null.
     */
    constructor(context: Context?) {
        this.context = context
        mySharedPreferences = MySharedPreferences.getInstance(context)
        regid = getRegid()
        timezone = timeZone
        appid = androidId
        version = 9.toString()
    }

    /**
     * Reads the default zone id, such as "Europe/Berlin", on each access. The constructor captures
     * it once, so an instance keeps the zone in effect when it was built.
     */
    private val timeZone: String
        private get() {
            return TimeZone.getDefault().id
        }

    /**
     * Returns the cached token when one exists. Otherwise it starts an asynchronous fetch that
     * stores the token under "regid" for later instances, and meanwhile returns the value of
     * getToken(), which is null until Firebase has a token.
     */
    fun getRegid(): String? {
        var regid: String? = null
        if (mySharedPreferences != null) {
            regid = mySharedPreferences!!.getString("regid", "")
            if (regid.isNullOrEmpty()) {
                FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(object: OnCompleteListener<InstanceIdResult> {
                    override fun onComplete(task: Task<InstanceIdResult>) {
                        // A failed fetch stores nothing, so the next instance that finds the cache
                        // empty tries again.
                        if (!task.isSuccessful) {
                            return
                        }
                        val token = task.result?.token
                        mySharedPreferences!!.add("regid",token,"string")
                    }
                })
                regid = FirebaseInstanceId.getInstance().getToken()
            }
        }
        return regid
    }

    /**
     * The Settings.Secure ANDROID_ID, cached in preferences so later reads skip the content
     * resolver. Returns null when there are no preferences.
     */
    private val androidId: String?
        private get() {
            var android_id: String? = null
            if (mySharedPreferences != null) {
                android_id = mySharedPreferences!!.getString("secure_android_id", "")
                // A missing key comes back as the empty-string default, so an empty value and an
                // absent one both trigger a fresh read.
                if (android_id.isNullOrEmpty()) {
                    android_id = Settings.Secure.getString(context?.contentResolver, Settings.Secure.ANDROID_ID)
                    mySharedPreferences!!.add("secure_android_id",android_id,"string")
                }
            }
            return android_id
        }
}
