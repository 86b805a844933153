/*
 * Drives login, register and logout end to end against a test backend. Phone numbers are typed
 * into the screens and OTPs are read from the backend's outbox. The SMS Retriever broadcast is
 * faked, so the receiver a screen registers gets the message as on a device. The tests check what
 * lands in the default shared preferences and what the backend records through tokenFor and
 * regidFor. They also check the drawer items and toasts, and that requests in flight and SMS
 * listeners do nothing to a closed screen.
 */
package pap.irrigation.guild

import android.content.Intent
import android.view.View
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountTest : AppTest() {
    /**
     * The default preferences of the activity: tests read api_token from them and seed regid into
     * them.
     */
    private fun prefs() = android.preference.PreferenceManager.getDefaultSharedPreferences(activity)

    /** What the SMS Retriever broadcasts when the OTP's SMS arrives. */
    private fun deliverSms(text: String) {
        // SMSBroadcastReceiver checks this action first, then reads only EXTRA_STATUS and, on
        // SUCCESS, EXTRA_SMS_MESSAGE.
        activity.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text))
        // Lets the main looper deliver the broadcast before the test goes on.
        idle()
    }

    /** A code that is not [otp]. */
    private fun wrong(otp: String?) = if (otp == "000000") "111111" else "000000"

    @Test
    fun registerWithTheOtpFromTheSms() {
        launch()
        drawer(R.id.register)
        val register = waitForScreen<RegisterFragment>()
        register.type(R.id.mobile_number, "9000000077")
        register.tap(R.id.request_otp)
        // The OTP request is asynchronous; the otp field appears only after the backend answers.
        waitUntil("otp field") { register.find<View>(R.id.otp).visibility == View.VISIBLE }
        assertEquals("OTP அனுப்பப்பட்டது", toast())
        // The whole SMS text is delivered; the receiver itself picks out the six-digit code.
        deliverSms(backend.outbox.lastSms("9000000077"))
        waitUntil("registered") { prefs().getString("api_token", null) != null }
        assertEquals(backend.tokenFor("9000000077"), prefs().getString("api_token", null))
        // Registering logs the user in: the drawer swaps register for logout and the register
        // screen closes.
        waitUntil("drawer") { drawerShows(R.id.logout) && top() !is RegisterFragment }
        assertFalse(drawerShows(R.id.register))
    }

    @Test
    fun registerFormChecksThenAWrongOtpThenTheRightOne() {
        launch()
        drawer(R.id.register)
        val register = waitForScreen<RegisterFragment>()
        // with no OTP typed, submit asks for one instead
        register.type(R.id.mobile_number, "9000000078")
        register.tap(R.id.submit_button)
        waitUntil("otp sent") { register.find<View>(R.id.otp).visibility == View.VISIBLE }
        // Clearing the number while an OTP is typed makes the form invalid, which gives the toast
        // at the next tap.
        register.type(R.id.mobile_number, "")
        register.type(R.id.otp, "123456")
        register.tap(R.id.submit_button)
        assertEquals("படிவம் சரியாக நிரப்பப்படவில்லை!", toast())
        register.type(R.id.mobile_number, "9000000078")
        // wrong() always differs from the sent code: "000000" becomes "111111" and anything else
        // becomes "000000".
        register.type(R.id.otp, wrong(backend.outbox.lastOtp("9000000078")))
        register.tap(R.id.submit_button)
        waitUntil("answer") { toast() == "தவறான OTP" }
        // A wrong code leaves the backend without a token for the number and the app without
        // api_token.
        assertNull(backend.tokenFor("9000000078"))
        assertNull(prefs().getString("api_token", null))
        // a finger's tap: performClick would pass a disabled button
        register.type(R.id.otp, backend.outbox.lastOtp("9000000078"))
        tapOnScreen(register.find(R.id.submit_button))
        waitUntil("registered") { prefs().getString("api_token", null) != null }
        assertEquals(backend.tokenFor("9000000078"), prefs().getString("api_token", null))
    }

    @Test
    fun aSecondOtpRequestLeavesNoSmsListenerBehindTheClosedScreen() {
        launch()
        drawer(R.id.login)
        val login = waitForScreen<LoginFragment>()
        login.type(R.id.mobile_number, "9000000002")
        // Two OTP requests in a row, each waiting until submit is enabled again, so a screen may
        // register its SMS receiver twice.
        repeat(2) {
            login.tap(R.id.submit_button)
            waitUntil("otp sent") { login.find<View>(R.id.submit_button).isEnabled }
        }
        activity.onBackPressed()
        drawer(R.id.register)
        val register = waitForScreen<RegisterFragment>()
        register.type(R.id.mobile_number, "9000000079")
        repeat(2) {
            register.tap(R.id.request_otp)
            waitUntil("otp sent") { register.find<View>(R.id.request_otp).isShown }
        }
        activity.onBackPressed()
        // an SMS that comes now reaches no screen: a listener left behind would crash on the closed one
        deliverSms(backend.outbox.lastSms("9000000079"))
    }

    @Test
    fun closingTheScreensDropsTheirRequestsInFlight() {
        launch()
        drawer(R.id.register)
        val register = waitForScreen<RegisterFragment>()
        register.type(R.id.mobile_number, "9000000080")
        // two taps before either answers, then the screen is closed
        repeat(2) { register.find<View>(R.id.submit_button).performClick() }
        // The screen closes while both submits are still waiting for the backend.
        activity.onBackPressed()
        // The sleep gives the backend time to answer the dropped requests; idle then runs any
        // main-thread callback that would touch the closed screen.
        Thread.sleep(1000); idle()

        drawer(R.id.login)
        val login = waitForScreen<LoginFragment>()
        login.type(R.id.mobile_number, "9000000002")
        login.tap(R.id.submit_button)
        waitUntil("otp field") { login.find<View>(R.id.otp).visibility == View.VISIBLE }
        login.type(R.id.otp, backend.outbox.lastOtp("9000000002"))
        // The correct OTP is submitted and the screen closed at once, so the answer can only
        // arrive after the close.
        login.find<View>(R.id.submit_button).performClick()
        activity.onBackPressed()
        Thread.sleep(1000); idle()
        // No token was stored, so the answer to the dropped verify request was not acted on.
        assertNull(prefs().getString("api_token", null))
    }

    @Test
    fun loginWithTypedOtp() {
        launch()
        prefs().edit().putString("regid", "push-token-1").commit()
        drawer(R.id.login)
        val login = waitForScreen<LoginFragment>()
        // Submitting with an empty number only shows the form toast.
        login.tap(R.id.submit_button)
        assertEquals("படிவம் சரியாக நிரப்பப்படவில்லை!", toast())
        login.type(R.id.mobile_number, "9000000001")
        login.tap(R.id.submit_button)
        waitUntil("otp field") { login.find<View>(R.id.otp).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, login.find<View>(R.id.countdown_timer).visibility)
        val otp = backend.outbox.lastOtp("9000000001")
        login.type(R.id.otp, wrong(otp))
        login.tap(R.id.submit_button)
        waitUntil("wrong otp") { toast() == "தவறான OTP" }
        // After a wrong code the login screen stays open for another attempt.
        assertTrue(login.isAdded)
        login.type(R.id.otp, otp)
        login.tap(R.id.submit_button)
        waitUntil("logged in") { top() !is LoginFragment && drawerShows(R.id.manage_association) }
        assertEquals(backend.tokenFor("9000000001"), prefs().getString("api_token", null))
        // The roles returned at login are kept in MainActivity.roles; post_news is one of this
        // user's.
        assertTrue(MainActivity.roles.any { it.role == "post_news" })
        assertTrue(drawerShows(R.id.pap_administrators) && drawerShows(R.id.irrigation_farmers) && drawerShows(R.id.logout))
        // Waited for because the push token goes up on its own thread and nothing on screen waits
        // for it.
        waitUntil("push token sent") { backend.regidFor("9000000001") == "push-token-1" }
    }

    @Test
    fun logoutClearsTheTokenRolesAndRoleItems() {
        launch(mobile = "9000000001")
        val addNews = activity.findViewById<View>(R.id.floating_button_add_news)
        waitUntil("roles") { drawerShows(R.id.manage_association) && addNews.visibility == View.VISIBLE }
        drawer(R.id.logout)
        // Logout clears the token and roles at once, so no wait is needed before these checks.
        assertNull(prefs().getString("api_token", null))
        assertTrue(MainActivity.roles.isEmpty())
        assertTrue(drawerShows(R.id.login))
        assertFalse(drawerShows(R.id.manage_association) || drawerShows(R.id.logout) || drawerShows(R.id.irrigation_farmers))
        // The add-news button is tied to the roles, so it hides with them.
        assertEquals(View.GONE, addNews.visibility)
    }

    @Test
    fun loginByTheSmsAndRetryWhenTheBackendIsDown() {
        launch()
        drawer(R.id.login)
        val login = waitForScreen<LoginFragment>()
        login.type(R.id.mobile_number, "9000000002")
        login.tap(R.id.submit_button)
        waitUntil("otp field") { login.find<View>(R.id.otp).visibility == View.VISIBLE }
        deliverSms(backend.outbox.lastSms("9000000002"))
        waitUntil("logged in") { prefs().getString("api_token", null) == backend.tokenFor("9000000002") }

        drawer(R.id.logout)
        drawer(R.id.login)
        val again = waitForScreen<LoginFragment>()
        // Stopped after the screen is open, so only the OTP request hits the dead backend.
        backend.stop()
        again.type(R.id.mobile_number, "9000000002")
        again.tap(R.id.submit_button)
        waitUntil("retry") { texts().contains("தடங்கல் ஏற்பட்டுவிட்டது!") }
        // After the failure, submit is enabled again and the user can retry beside the snackbar.
        assertTrue(again.find<View>(R.id.submit_button).isEnabled)
    }
}
