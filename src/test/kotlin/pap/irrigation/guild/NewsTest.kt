/*
 * Tests the news tab for three kinds of session: a farmer who sees the seeded posts plus profile
 * and irrigation-info warning rows, a poster who can add, edit, push and delete, and a token the
 * backend rejects. The helpers read the tab through its visible texts and find rows by title among
 * the laid-out children. post reads the backend model's posts by reflection to check what was
 * saved. Several tests stop the backend, or make it hang on its port, to check the cached list,
 * the retry paths and callbacks that outlive the edit form. They then start BackendServer on the
 * same port again.
 */
package pap.irrigation.guild

import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pap.irrigation.guild.news.AddNewsFragment
import pap.irrigation.guild.news.EditNewsFragment
import pap.irrigation.guild.news.NewsFragment
import pap.irrigation.guild.selector.DrainFragment
import pap.irrigation.guild.tools.Checkers
import pap.irrigation.guild.tools.MySharedPreferences
import pap.irrigation.guild.users.IrrigationInfoFragment
import pap.irrigation.guild.users.ProfileFragment

class NewsTest : AppTest() {
    private val seeded = "தண்ணீர் திறப்பு"      // admin's, drain 1
    private val seeded2 = "சபைக் கூட்டம்"       // admin's, drain 2
    private val profileWarning = "உங்கள் சுய விபரத்தை பதிவிடவும்"
    private val infoWarning = "உங்கள் பாசன விபரங்களை பதிவிடவும்"
    /**
     * The news forms' toast for a missing drain or a blank title; it is not the irrigation form's
     * message.
     */
    private val formMessage = "படிவம் சரியாக பூர்த்தி செய்யப்படவில்லை"

    private fun news(): NewsFragment = tabPage()
    private fun NewsFragment.shows(text: String) = texts(requireView()).contains(text)
    /**
     * Searches only the children the RecyclerView has laid out, so a row out of view is not found
     * and first throws.
     */
    private fun NewsFragment.row(title: String): View {
        val list = find<RecyclerView>(R.id.news_recyclerView)
        return (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.title).text == title }
    }
    private fun View.shows(id: Int) = findViewById<View>(id).isShown
    /** The cached list shows first; the backend's answer has come when the bar is gone. */
    private fun NewsFragment.loaded() = !requireView().shows(R.id.horizontal_progressBar)
    /**
     * Looked up on the activity, not the tab; the tests take its being shown as the sign that the
     * user's roles have loaded.
     */
    private fun fab() = activity.findViewById<View>(R.id.floating_button_add_news)

    /**
     * Reads the backend model's posts by reflection; returns null when no post has that title,
     * which the delete checks rely on.
     */
    private fun post(title: String) = (field(model(), "posts") as List<*>).firstOrNull { field(it!!, "title") == title }

    /**
     * Delivers a new intent with type news to MainActivity, as a news notification would, which is
     * how the tests make the tab reload.
     */
    private fun newsNotification() = controller.newIntent(Intent(activity, MainActivity::class.java).putExtra("type", "news"))

    /** Picks the drain at [pos] in the drain picker the form opens. */
    private fun pickDrain(form: Fragment, pos: Int) {
        form.tap(R.id.drainTextview)
        val list = waitForScreen<DrainFragment>().find<ListView>(R.id.listView)
        // Waits until the adapter holds more than pos drains; the child at pos must already be
        // laid out for the click to reach it.
        waitUntil("drains") { list.adapter.count > pos }
        list.performItemClick(list.getChildAt(pos), pos, 0)
        // Returns only once the form is on top again, so the next step sees the picked drain.
        waitUntil("form") { top() === form }
    }

    @Test
    fun newsTabWarningRowsOpenAndDismiss() {
        launch("9000000002")
        var tab = news()
        waitUntil("news with both warnings") {
            tab.shows(seeded) && tab.shows(seeded2) && tab.shows("2024-06-02 09:30:00") && tab.shows(profileWarning) && tab.shows(infoWarning)
        }
        assertFalse(tab.row(seeded).shows(R.id.edit))
        assertFalse(fab().isShown)

        // the info screen finds the farmer's info: back on the list, that row is gone
        tab.row(infoWarning).performClick()
        waitForScreen<IrrigationInfoFragment>()
        // Waits until the preferences record the info before popping back, so the reload that
        // follows no longer includes infoWarning.
        waitUntil("info found") { Checkers.hasIrrigationInfo(MySharedPreferences.getInstance(activity)) }
        activity.supportFragmentManager.popBackStack()
        waitUntil("reloaded") { tab.loaded() && tab.shows(seeded) && !tab.shows(infoWarning) }
        assertTrue(tab.shows(profileWarning))

        val dismiss = tab.row(profileWarning).findViewById<View>(R.id.dismiss)
        dismiss.performClick()
        dismiss.performClick()      // a double tap: the second reaches the row on its way out
        idle()
        assertFalse(tab.shows(profileWarning))
        launch("9000000002")
        tab = news()
        waitUntil("news again") { tab.loaded() && tab.shows(seeded) }
        assertFalse(tab.shows(profileWarning) || tab.shows(infoWarning))
    }

    @Test
    fun newsTabShowsCacheThenRetry() {
        launch()
        var tab = news()
        waitUntil("news") { tab.shows(seeded) }

        // the backend stops answering: a new start shows the cached list while the request hangs
        val port = backend.port()
        tab = restartWhileTheBackendHangs(port, seeded) { news() }
        // Once the helper returns, seeded is no longer shown; the retry button brings it back
        // after a new server listens on the same port.
        assertFalse(tab.shows(seeded))
        backend = BackendServer.start(port)
        tab.tap(R.id.retry_button)
        waitUntil("news again") { tab.shows(seeded) }

        // a news notification reloads the tab while the backend hangs: the cached list, once
        backend.stop()
        val hang2 = hang(port)
        newsNotification()
        waitUntil("reloading") { tab.find<View>(R.id.horizontal_progressBar).isShown }
        // While the bar shows, the cached post appears exactly once and is not doubled by the
        // reload.
        assertEquals(1, texts(tab.requireView()).count { it == seeded })
        hang2.close()
    }

    @Test
    fun staleTokenLogsOutAndHidesPosting() {
        launch("9000000001")
        val tab = news()
        waitUntil("roles") { fab().isShown }
        assertTrue(tab.row(seeded).shows(R.id.edit))

        // the backend no longer knows the token; a news notification reloads the tab
        setToken(1, "other")
        newsNotification()
        // The stale token ends in a logout, shown by the drawer's login item.
        waitUntil("logged out") { drawerShows(R.id.login) }
        waitUntil("news") { tab.shows(seeded) }
        // Logging out removes api_token from the default preferences; the add button, the edit
        // buttons and the profile warning disappear with the roles.
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("api_token", null))
        assertFalse(fab().isShown)
        assertFalse(tab.row(seeded).shows(R.id.edit))
        assertFalse(tab.shows(profileWarning))
    }

    @Test
    fun postNewsWithDrainVideoAndCroppedImage() {
        launch("9000000001")
        val tab = news()
        waitUntil("roles") { fab().isShown }
        fab().performClick()
        val add = waitForScreen<AddNewsFragment>()
        add.type(R.id.title, "கால்வாய் பராமரிப்பு")
        add.type(R.id.content, "கால்வாய் பராமரிப்பு பணி திங்கள் தொடங்கும்.")
        add.tap(R.id.submit_button)
        assertEquals(formMessage, toast())       // no drain

        // Position 1 in the drain picker is saved as drainId 2, as the assert below shows.
        pickDrain(add, 1)
        add.type(R.id.youtubeVideo, "https://www.youtube.com/watch?v=abcdefghijk")
        denyThenGrantStorage(add)
        crop(add)
        add.tap(R.id.submit_button)

        waitUntil("list with the new item") { top() !is AddNewsFragment && tab.shows("கால்வாய் பராமரிப்பு") }
        val saved = post("கால்வாய் பராமரிப்பு")!!
        // Only the video id is stored from the watch URL.
        assertEquals(listOf(2, "கால்வாய் பராமரிப்பு பணி திங்கள் தொடங்கும்.", "abcdefghijk"),
            listOf(field(saved, "drainId"), field(saved, "body"), field(saved, "youtube")))
        assertNotNull(field(saved, "image"))
        assertTrue(tab.row("கால்வாய் பராமரிப்பு").shows(R.id.youtube_player_view))
    }

    @Test
    fun editPushThenDeleteNews() {
        launch("9000000001")
        val tab = news()
        waitUntil("roles") { fab().isShown }
        playersReady(tab.find(R.id.news_recyclerView))
        tab.row(seeded).findViewById<View>(R.id.edit).performClick()
        var edit = waitForScreen<EditNewsFragment>()
        assertEquals("பொள்ளாச்சி கால்வாய்", edit.find<TextView>(R.id.drainTextview).text.toString())
        // A title of only spaces counts as empty.
        edit.type(R.id.title, "  ")
        edit.tap(R.id.submit_button)
        assertEquals(formMessage, toast())
        edit.type(R.id.title, "தண்ணீர் திறப்பு தேதி")
        // A short youtu.be link gives the same id as the watch URL.
        edit.type(R.id.youtubeVideo, "https://youtu.be/abcdefghijk")
        // Position 2 is saved as drainId 3.
        pickDrain(edit, 2)
        denyThenGrantStorage(edit)
        crop(edit)

        // the backend is down for the first try: a retry snackbar, no endless spinner
        val port = backend.port()
        backend.stop()
        edit.tap(R.id.submit_button)
        waitUntil("retry") { retry()?.isShown == true }
        assertFalse(edit.find<View>(R.id.save_progress).isShown)
        backend = BackendServer.start(port)
        // Gives user 1 on the new server the token the app still holds, so the retried save is
        // accepted.
        setToken(1, PreferenceManager.getDefaultSharedPreferences(activity).getString("api_token", null))
        retry()!!.performClick()
        waitUntil("edited list") { top() !is EditNewsFragment && tab.shows("தண்ணீர் திறப்பு தேதி") }
        val saved = post("தண்ணீர் திறப்பு தேதி")!!
        assertEquals(listOf(3, "abcdefghijk"), listOf(field(saved, "drainId"), field(saved, "youtube")))
        assertNotNull(field(saved, "image"))
        // the row's player was ready before the row was rebound to the post with the video
        assertEquals("javascript:cueVideo('abcdefghijk', 0.0)", cuedVideo(tab.row("தண்ணீர் திறப்பு தேதி")))

        tab.row("தண்ணீர் திறப்பு தேதி").findViewById<View>(R.id.edit).performClick()
        edit = waitForScreen()
        val send = edit.find<View>(R.id.send_notification)
        // The first tap on send pushes nothing, as the empty outbox shows; only the second sends,
        // and exactly one push goes out.
        tapOnScreen(send)
        assertTrue(backend.outbox.pushes().isEmpty())
        tapOnScreen(send)
        waitUntil("push") { toast() == "நோட்டிபிகேஷன் அனுப்பப்பட்டது" }
        val push = backend.outbox.pushes().single()
        assertEquals(listOf("news", "தண்ணீர் திறப்பு தேதி"), listOf(push.type, push.title))

        val delete = activity.findViewById<View>(R.id.delete)
        // As with send, the first tap on delete leaves the post in place and the second removes
        // it.
        tapOnScreen(delete)
        assertNotNull(post("தண்ணீர் திறப்பு தேதி"))
        tapOnScreen(delete)
        waitUntil("deleted") { top() !is EditNewsFragment && tab.loaded() && tab.shows(seeded2) }
        assertNull(post("தண்ணீர் திறப்பு தேதி"))
        // the row that showed the video now shows a post without one
        assertFalse(tab.row(seeded2).shows(R.id.youtube_player_view))
    }

    @Test
    fun leavingTheEditFormWithASaveAndAPushInFlight() {
        launch("9000000001")
        val tab = news()
        waitUntil("roles") { fab().isShown }
        tab.row(seeded).findViewById<View>(R.id.edit).performClick()
        val edit = waitForScreen<EditNewsFragment>()
        backend.stop()
        val hang = hang(backend.port())
        edit.tap(R.id.submit_button)
        val send = edit.find<View>(R.id.send_notification)
        tapOnScreen(send)
        tapOnScreen(send)
        activity.supportFragmentManager.popBackStack()
        waitUntil("news tab") { top() !is EditNewsFragment }
        // both requests fail once the user has left the form: a callback that reaches it would crash (AppTest)
        hang.close()
        // The sleep followed by idle gives the failed callbacks time to run on the main looper.
        Thread.sleep(3000); idle()
    }

    @Test
    fun postNewsOnOneDrainGatesEditDeleteAndPush() {
        // Builds a backend.Model.Grant through its (Int, Int, String) constructor with
        // isAccessible set and adds it to the model's grants; the assertions show it lets user 2
        // edit only the drain-1 post.
        val grant = Class.forName("backend.Model\$Grant").getDeclaredConstructor(Int::class.java, Int::class.java, String::class.java)
        @Suppress("UNCHECKED_CAST")
        (field(model(), "grants") as MutableList<Any>).add(grant.apply { isAccessible = true }.newInstance(2, 1, "post_news"))
        launch("9000000002")
        val tab = news()
        waitUntil("roles") { fab().isShown }
        assertFalse(tab.row(seeded2).shows(R.id.edit))
        tab.row(profileWarning).performClick()
        waitForScreen<ProfileFragment>()
        activity.supportFragmentManager.popBackStack()
        idle()
        tab.row(seeded).findViewById<View>(R.id.edit).performClick()
        val edit = waitForScreen<EditNewsFragment>()
        // Even with the grant, the edit form hides the send button and has no delete item.
        assertFalse(edit.find<View>(R.id.send_notification).isShown)
        assertNull(activity.findViewById<View>(R.id.delete))
    }
}
