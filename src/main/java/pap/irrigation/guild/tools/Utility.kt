package pap.irrigation.guild.tools

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

import pap.irrigation.guild.network.CreateService
import pap.irrigation.guild.network.DefaultObject
import pap.irrigation.guild.network.ServiceGenerator
import pap.irrigation.guild.pojo.DefaultResponse

import rx.Observer
import rx.schedulers.Schedulers

object Utility {

    /**
     * The eleven-character video id after watch?v=, youtu.be/, /embed/, /v/, /shorts/ or /live/.
     */
    private val YOUTUBE_ID = Regex(
            "(?:youtube(?:-nocookie)?\\.com/(?:.*[?&]v=|(?:embed|v|e|shorts|live)/)|youtu\\.be/)([A-Za-z0-9_-]{11})")
    /**
     * The whole text must be exactly eleven id characters; "abc" or a twelve-character string is
     * rejected.
     */
    private val BARE_YOUTUBE_ID = Regex("[A-Za-z0-9_-]{11}")

    /**
     * Hides the soft keyboard. A null activity, or one with nothing focused, is fine.
     */
    fun hideKeyBoard(activity: Activity?) {
        if (activity == null) {
            return
        }
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        // With nothing focused, the decor view's token is used so the keyboard still hides.
        val token = activity.currentFocus?.windowToken ?: activity.window?.decorView?.windowToken
        if (token != null) {
            imm.hideSoftInputFromWindow(token, 0)
        }
    }

    /**
     * Focuses the view and shows the soft keyboard for it.
     */
    fun showKeyboard(activity: Activity, view: View) {
        // Focus comes first because showSoftInput acts only for a focused view.
        view.requestFocus()
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun clearFocus(view: View?) {
        view?.clearFocus()
    }

    /**
     * The video id of a YouTube link, for example "dQw4w9WgXcQ" from
     * "https://www.youtube.com/watch?v=dQw4w9WgXcQ" or "https://youtu.be/dQw4w9WgXcQ"; a bare id
     * is returned as it is. Null when the text holds no id, so an empty field sends no video.
     */
    fun getVideoIdFromYoutubeUrl(url: String?): String? {
        // Surrounding spaces are dropped, so " dQw4w9WgXcQ " is taken as a bare id.
        val text = url?.trim()
        if (text.isNullOrEmpty()) {
            return null
        }
        // find rather than matches, so other query parameters may come before v=, as in
        // "watch?feature=share&v=dQw4w9WgXcQ".
        val match = YOUTUBE_ID.find(text)
        if (match != null) {
            return match.groupValues[1]
        }
        // Reached only when no link form matched; a link with an id shorter than eleven characters
        // returns null.
        if (BARE_YOUTUBE_ID.matches(text)) {
            return text
        }
        return null
    }

    /**
     * Sends the stored push token (pref "regid", carried by DefaultObject) to api/v1/update_regid
     * for the logged-in user, with the same Bearer header the screens build. Without a stored
     * api_token there is no user to attach it to, so nothing is sent.
     */
    fun updateRegid(context: Context) {
        val mySharedPreferences = MySharedPreferences.getInstance(context)
        val apiToken = mySharedPreferences?.getString("api_token", "")
        // No preferences and an empty token both mean no logged-in user.
        if (apiToken.isNullOrEmpty()) {
            return
        }
        val headers = HashMap<String, String>()
        headers["Authorization"] = "Bearer " + apiToken
        headers["Accept"] = "application/json"
        val defaultObject = DefaultObject(context)
        ServiceGenerator.getClient().create(CreateService::class.java)
                .updateRegid(headers, defaultObject)
                .subscribeOn(Schedulers.newThread())
                .subscribe(object : Observer<DefaultResponse> {
                    override fun onCompleted() {
                    }

                    // A failed update is not retried; the next login or new token sends it again.
                    override fun onError(e: Throwable) {
                    }

                    override fun onNext(response: DefaultResponse) {
                    }
                })
    }
}
