/*
 * Drives the profile screen against the test backend, logged in as farmer 9000000002. Each test
 * opens the profile from the drawer and waits for the backend's answer to fill the name field. The
 * first test edits and saves the profile. It then checks the toast, what the backend now holds,
 * and that the news tab loses its warning text once a profile exists. The other tests stop the
 * backend, so that a failed save reopens the form and a failed load shows a retry bar that works
 * after a restart.
 */
package pap.irrigation.guild

import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import backend.BackendServer
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import pap.irrigation.guild.news.NewsFragment
import pap.irrigation.guild.users.ProfileFragment
import java.net.HttpURLConnection
import java.net.URL

class ProfileTest : AppTest() {
    private val farmer = "9000000002"
    private val warning = "உங்கள் சுய விபரத்தை பதிவிடவும்"

    /** The profile the backend holds for the farmer, asked as the app asks it. */
    private fun held(): String {
        val c = URL(backend.url() + "api/v1/profile").openConnection() as HttpURLConnection
        // Setting doOutput makes HttpURLConnection send a POST, and writing the empty JSON body
        // before reading the input stream is what sends the request.
        c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer " + backend.tokenFor(farmer))
        c.outputStream.use { it.write("{}".toByteArray()) }
        // Gson's JsonObject keeps insertion order, so the string compared in the first test
        // depends on name coming before village.
        return JsonParser.parseString(c.inputStream.reader().readText()).asJsonObject["result"].asJsonObject["profile"].toString()
    }

    private fun menu(id: Int) {
        // performIdentifierAction runs the toolbar item's action as if it had been chosen, without
        // opening the menu.
        top().find<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
        idle()
    }

    private fun openProfile(): ProfileFragment {
        drawer(R.id.profile)
        val f = waitForScreen<ProfileFragment>()
        // A non-empty name means the load answer has arrived, so callers can read or edit the
        // fields without racing it.
        waitUntil("profile") { f.find<EditText>(R.id.name).text.isNotEmpty() }
        return f
    }

    private fun save(f: ProfileFragment, name: String, village: String) {
        menu(R.id.edit_profile)
        // Fields start disabled, as the first test asserts, and only the edit item enables them.
        assertTrue(f.find<EditText>(R.id.name).isEnabled)
        f.type(R.id.name, name)
        f.type(R.id.village, village)
        // Clearing earlier toasts lets the wait below end on this save's own toast, not on one
        // shown before.
        ShadowToast.reset()
        f.tap(R.id.submit_button)
        waitUntil("save answer") { ShadowToast.getTextOfLatestToast() != null }
    }

    @Test
    fun profileLoadsEditsSavesAndTheNewsWarningGoes() {
        launch(farmer)
        waitUntil("news warning") { texts().contains(warning) }
        val f = openProfile()
        assertEquals("க. முருகன்", f.find<EditText>(R.id.name).text.toString())
        assertEquals("கோட்டூர்", f.find<EditText>(R.id.village).text.toString())
        assertFalse(f.find<EditText>(R.id.name).isEnabled)
        save(f, "க. முருகேசன்", "ஆனைமலை")
        assertEquals("சேமிக்கப்பட்டது!", ShadowToast.getTextOfLatestToast())
        // Read back from the backend with the farmer's token, so this checks what was stored, not
        // what the form shows.
        assertEquals("""{"name":"க. முருகேசன்","village":"ஆனைமலை"}""", held())
        activity.onBackPressed()
        // The progress bar is taken before the wait so the condition can require the news list to
        // have finished reloading.
        val bar = tabPage<NewsFragment>().find<android.view.View>(R.id.horizontal_progressBar)
        // Requiring a known news item to be present means an empty or still-loading screen cannot
        // pass for one without the warning.
        waitUntil("news without the warning") { top() !is ProfileFragment && !bar.isShown && !texts().contains(warning) && texts().contains("தண்ணீர் திறப்பு") }
    }

    @Test
    fun aSaveThatFailsLeavesTheFormOpenToCorrectAndSend() {
        launch(farmer)
        val f = openProfile()
        menu(R.id.edit_profile)
        // Stopped after the form is in edit mode, so only the submit meets the dead backend.
        backend.stop()
        f.tap(R.id.submit_button)
        waitUntil("the form open again") { f.find<EditText>(R.id.name).isEnabled && f.find<android.view.View>(R.id.submit_button).isEnabled }
    }

    @Test
    fun withTheBackendDownTheRetryBarAppearsAndRetries() {
        launch(farmer)
        // Port and token are read while the backend still runs, because the restart below reuses
        // both.
        val port = backend.port()
        val token = backend.tokenFor(farmer)
        backend.stop()
        drawer(R.id.profile)
        val f = waitForScreen<ProfileFragment>()
        waitUntil("retry bar") { texts().contains("தடங்கல் ஏற்பட்டுவிட்டது!") && retry()?.isShown == true }
        backend = BackendServer.start(port)
        setToken(2, token)
        retry()!!.performClick()
        waitUntil("profile after retry") { f.find<EditText>(R.id.name).text.toString() == "க. முருகன்" }
    }
}
