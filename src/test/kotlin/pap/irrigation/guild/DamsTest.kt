/*
 * Tests the dams tab, the tab at index 1, and the dam and rainfall level screens against the test
 * backend. It covers the list, its cache-then-retry path, the detail history with rows that open
 * to show their flows, the entry list for users with the role, the add, edit and delete forms, and
 * a refusal. Helpers scroll a RecyclerView to a named row before reading it, because only a few
 * rows are laid out. They tap through the target prompt with real touches and read the backend's
 * level lists by reflection, keyed by "dams" or "rainfallPlaces" and an id. stepUntil runs looper
 * tasks one at a time to stop at a state that a later task would change.
 */
package pap.irrigation.guild

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import pap.irrigation.guild.adapters.DamsAdapter
import pap.irrigation.guild.dams.AddDamLevelFragment
import pap.irrigation.guild.dams.AddRainfallLevelFragment
import pap.irrigation.guild.dams.DamsDetailFragment
import pap.irrigation.guild.dams.DamsListAdapter
import pap.irrigation.guild.dams.DamsListFragment
import pap.irrigation.guild.dams.EditDamLevelFragment
import pap.irrigation.guild.dams.EditRainfallLevelFragment
import java.net.ServerSocket

class DamsTest : AppTest() {
    /**
     * Toast text of a refused level form; the tests compare it after each empty or blank submit.
     */
    private val formMessage = "படிவத்தை முழுமையாக பூர்த்தி செய்யவும்"

    /**
     * Launches, optionally logged in, and opens the dams tab. With wait false it returns before
     * the backend's answer, so the cached list can be checked.
     */
    private fun damsTab(mobile: String?, wait: Boolean = true): DamsFragment {
        launch(mobile)
        // Waiting for the user makes sure the login has been answered before the tab and its
        // role-based buttons are used.
        if (mobile != null) waitUntil("roles") { MainActivity.user != null }
        activity.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        val tab = tabPage<DamsFragment>()
        idle()
        // More than 5 items and a hidden progress bar mean the backend's list has been bound
        // rather than only the cache.
        if (wait) waitUntil("dams") { tab.items.size > 5 && !tab.find<View>(R.id.horizontal_progressBar).isShown }
        return tab
    }

    /** Texts of the list's rows, scrolled to [text] first; the screen holds only a few rows. */
    private fun RecyclerView.rowTexts(text: String): List<String> {
        // The tab uses DamsAdapter and the entry list uses DamsListAdapter; any other adapter
        // makes the cast throw. A name not found gives -1, and then no scroll happens.
        val at = ((adapter as? DamsAdapter)?.items ?: (adapter as DamsListAdapter).items).indexOfFirst { it.name == text }
        if (at >= 0) { scrollToPosition(at); idle() }
        // After the scroll, texts() covers every laid-out row of the list, not only the one named.
        return texts(this)
    }

    private fun RecyclerView.tapRow(text: String) {
        rowTexts(text)
        (0 until childCount).map { getChildAt(it) }.first { texts(it).contains(text) }.performClick()
        idle()
    }

    private fun openDetail(tab: DamsFragment, name: String): DamsDetailFragment {
        tab.find<RecyclerView>(R.id.fragment_dams_recyclerView).tapRow(name)
        val detail = waitForScreen<DamsDetailFragment>()
        // The detail has opened once its level history has items; idle() then lets the rows be
        // laid out.
        waitUntil("levels") { detail.items.isNotEmpty() }
        idle()
        return detail
    }

    /**
     * The i-th laid-out child, which matches the adapter position only while the list is not
     * scrolled.
     */
    private fun DamsDetailFragment.row(i: Int): View = find<RecyclerView>(R.id.recyclerView).getChildAt(i)

    /** A finger's tap on the view with [id], through whatever lies above it (the prompt). */
    private fun touch(id: Int) = tapOnScreen(activity.window.decorView.findViewById(id))

    /**
     * The prompt is up while its view is attached under the decor view.
     */
    private fun promptShown() = activity.window.decorView.findViewById<View>(R.id.material_target_prompt_view) != null

    /** Runs the main looper's due tasks one at a time until [done] holds, so no layout pass runs after it. */
    private fun stepUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        // done() is checked before each task, so the loop stops right after the task that made it
        // true and before any later task, such as a layout pass. When the looper is idle it
        // sleeps, waiting for the backend's threads.
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            if (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(10) else shadowOf(Looper.getMainLooper()).runOneTask()
        }
    }

    /**
     * The model's map of dams or rainfall places is read by id and its levels list is returned,
     * with null entries dropped. An unknown id makes field() throw on the null element.
     */
    private fun levels(places: String, id: Int): List<Any> =
        (field((field(model(), places) as Map<*, *>)[id], "levels") as List<*>).filterNotNull()

    @Test
    fun damsTabShowsDamsThenRainfallFromCacheAndRetries() {
        val rv = damsTab(null).find<RecyclerView>(R.id.fragment_dams_recyclerView)
        // A dam row shows inflow, outflow, level as current/full (59.1/72) and the date of its
        // latest level.
        assertTrue(rv.rowTexts("பரம்பிக்குளம்").containsAll(listOf("பரம்பிக்குளம்", "நீர் வரத்து : 1350 க.அடி",
            "நீர் வெளியேற்றம் : 900 க.அடி", "நீர் மட்டம் : 59.1/72 அடி", "தேதி : 2/6/2024")))
        // Rainfall places come after a section header and show their level in mm.
        assertTrue(rv.rowTexts("வால்பாறை").containsAll(listOf("மழையளவு", "வால்பாறை", "மழையளவு : 65mm", "தேதி : 2/6/2024")))

        // the backend answers nothing: the cached list shows; it fails: the retry; it is back: the list again
        controller.pause().stop().destroy()
        val port = backend.port()
        backend.stop()
        // A plain ServerSocket on the port accepts connections but never answers, so the tab's
        // request hangs.
        val silent = ServerSocket(port)
        val tab = damsTab(null, wait = false)
        // While the request hangs, the tab shows the cached rows.
        assertTrue(tab.find<RecyclerView>(R.id.fragment_dams_recyclerView).rowTexts("பரம்பிக்குளம்").contains("நீர் மட்டம் : 59.1/72 அடி"))
        silent.close()
        waitUntil("retry") { tab.find<View>(R.id.retry_layout).isShown }
        // A failed reload clears the items as well as showing the retry layout.
        assertEquals(0, tab.items.size)
        backend = BackendServer.start(port)
        tab.tap(R.id.retry_button)
        // Eight items again after the retry.
        waitUntil("dams again") { tab.items.size == 8 }
    }

    @Test
    fun aRowTappedAsTheFailedReloadEmptiesTheListIsIgnored() {
        damsTab(null)
        controller.pause().stop().destroy()
        val port = backend.port()
        backend.stop()
        val hang = hang(port)
        val tab = damsTab(null, wait = false)
        val rv = tab.find<RecyclerView>(R.id.fragment_dams_recyclerView)
        waitUntil("cached rows") { rv.childCount > 0 }
        hang.close()
        // The failed reload empties the items, but the rows laid out from the cache are still
        // attached until the next layout pass, which stepUntil keeps from running.
        stepUntil("failed reload") { tab.items.isEmpty() }
        // A click on such a stale row must be ignored: the retry layout stays and no detail opens.
        rv.getChildAt(0).performClick()
        idle()
        assertTrue(tab.find<View>(R.id.retry_layout).isShown)
        assertTrue(top() !is DamsDetailFragment)
    }

    @Test
    fun levelHistoryRowsOpenAndShutOnTheirFlows() {
        val detail = openDetail(damsTab(null), "பரம்பிக்குளம்")
        // The detail lists levels newest first: date, inflow, outflow and level per row.
        assertEquals(listOf("பரம்பிக்குளம்", "அணை நிலவரம்", "2/6/2024", "நீர் வரத்து : 1350 க.அடி", "நீர் வெளியேற்றம் : 900 க.அடி",
            "நீர் மட்டம் : 59.1/72 அடி", "1/6/2024", "நீர் வரத்து : 1200 க.அடி", "நீர் வெளியேற்றம் : 900 க.அடி", "நீர் மட்டம் : 58.4/72 அடி"),
            texts(detail.requireView()))
        val flows = listOf("நீர் வரத்து", "பரம்பிக்குளம் ஆறு : 1350 க.அடி", "நீர் வெளியேற்றம்", "தூணக்கடவு சுரங்கம் : 600/1000 க.அடி", "கேரள பகிர்வு : 300/500 க.அடி")
        detail.row(0).performClick(); idle()
        // A tapped row opens its flows after its four level lines: inflow by source, then outflow
        // by channel as used/limit.
        assertEquals(flows, texts(detail.row(0)).drop(4))
        // A guest sees no edit control on a level row.
        assertFalse(detail.row(0).findViewById<View>(R.id.edit).isShown)
        detail.row(0).performClick(); idle()
        // A second tap shuts the flows again.
        assertFalse(texts(detail.row(0)).contains("நீர் வரத்து"))
    }

    @Test
    fun entryListIsForItsRoleAndNotifiesAfterConfirm() {
        damsTab("9000000002")
        // Farmer 2 is not shown the button that leads to the level entry list.
        assertFalse(activity.findViewById<View>(R.id.floating_button_update_dam_levels).isShown)
        controller.pause().stop().destroy()

        damsTab("9000000001")
        activity.findViewById<View>(R.id.floating_button_update_dam_levels).performClick()
        val list = waitForScreen<DamsListFragment>()
        waitUntil("list") { list.items.size == 8 }
        // Rows are trimmed because their texts may carry padding spaces.
        assertEquals(listOf("அணைகள் பட்டியல்", "பரம்பிக்குளம்", "ஆழியார்", "திருமூர்த்தி", "சோலையார்", "மழையளவு", "வால்பாறை"),
            texts(list.requireView()).map { it.trim() })
        touch(R.id.action_send_notification)
        // The first touch only raises a prompt; even after 200 ms and the looper run, no push has
        // been sent.
        assertTrue(promptShown())
        Thread.sleep(200); idle()
        assertTrue(backend.outbox.pushes().isEmpty())
        touch(R.id.action_send_notification)
        waitUntil("sent") { toast() == "நோட்டிபிகேஷன் அனுப்பப்பட்டது" }
        assertEquals(1, backend.outbox.pushes().size)
        // The push text carries each dam's name with its level, such as "பரம்பிக்குளம் 59.1/72
        // அடி".
        assertTrue(backend.outbox.pushes()[0].toString().contains("பரம்பிக்குளம் 59.1/72 அடி"))
    }

    @Test
    fun leavingTheEntryListWhileItLoadsAndNotifiesIsQuiet() {
        // a crash of a callback that reaches the closed screen fails the test (AppTest)
        damsTab("9000000001")
        val port = backend.port()
        backend.stop()
        val hang = hang(port)
        activity.findViewById<View>(R.id.floating_button_update_dam_levels).performClick()
        waitForScreen<DamsListFragment>()
        // Two touches send the notification while the backend hangs, so that request and the
        // list's load are both still running when the screen is left.
        touch(R.id.action_send_notification)
        Thread.sleep(200); idle()
        touch(R.id.action_send_notification)
        activity.onBackPressed()
        waitUntil("left") { top() !is DamsListFragment }
        hang.close()
        // Closing the socket makes both requests fail after the screen is gone; the sleep and idle
        // let their callbacks run, and a crash would fail the test in AppTest.
        Thread.sleep(1000); idle()
    }

    @Test
    fun addDamAndRainfallLevelsCheckTheFormAndShowOnTheTab() {
        val tab = damsTab("9000000001")
        activity.findViewById<View>(R.id.floating_button_update_dam_levels).performClick()
        val list = waitForScreen<DamsListFragment>()
        waitUntil("list") { list.items.size == 8 }
        list.find<RecyclerView>(R.id.rv).tapRow("ஆழியார்")
        val add = waitForScreen<AddDamLevelFragment>()
        add.type(R.id.inflow, "400"); add.type(R.id.outflow, "300")
        add.tap(R.id.submit_button)
        assertEquals(formMessage, toast())
        // Without a level the form is refused, and dam 2 still has its two levels.
        assertEquals(2, levels("dams", 2).size)
        add.type(R.id.level_ft, "97.5"); add.tap(R.id.submit_button)
        waitUntil("saved") { top() is DamsListFragment }
        // The backend stores the level as the text "97.5", appended as its last level.
        assertEquals("97.5", levels("dams", 2).map { field(it, "levelFt") }.last())

        list.find<RecyclerView>(R.id.rv).tapRow("வால்பாறை")
        val rain = waitForScreen<AddRainfallLevelFragment>()
        rain.tap(R.id.submit_button)
        assertEquals(formMessage, toast())
        // Rainfall place 1 gets a level of "12" once the form has a value.
        rain.type(R.id.rainfall_level, "12"); rain.tap(R.id.submit_button)
        waitUntil("saved") { top() is DamsListFragment }
        assertEquals("12", levels("rainfallPlaces", 1).map { field(it, "rainfall") }.last())

        activity.onBackPressed()
        // Going back to the tab reloads it, and the tab is matched by its new current level.
        waitUntil("tab reloaded") { tab.items.any { it.currentlevel?.level_ft == "97.5" } }
        val rv = tab.find<RecyclerView>(R.id.fragment_dams_recyclerView)
        // Dam 2's row now shows 97.5 against its full level of 120.
        assertTrue(rv.rowTexts("ஆழியார்").contains("நீர் மட்டம் : 97.5/120 அடி"))
        assertTrue(rv.rowTexts("வால்பாறை").contains("மழையளவு : 12mm"))
    }

    @Test
    fun editAndDeleteADamLevel() {
        val tab = damsTab("9000000001")
        val detail = openDetail(tab, "பரம்பிக்குளம்")
        detail.row(0).findViewById<View>(R.id.edit).performClick(); idle()
        val edit = waitForScreen<EditDamLevelFragment>()
        // The form opens filled with the dam's name, the level's date, then inflow 1350, outflow
        // 900 and level 59.1; the last text of the form is left out of the check.
        assertEquals(listOf("பரம்பிக்குளம்", "2/6/2024", "2/6/2024", "1350", "900", "59.1"), texts(edit.requireView()).dropLast(1))
        edit.type(R.id.inflow, " "); edit.tap(R.id.submit_button)
        assertEquals(formMessage, toast())
        edit.type(R.id.inflow, "1500"); edit.tap(R.id.submit_button)
        waitUntil("saved") { top() is DamsDetailFragment && detail.items[0].inflow == "1500" }
        idle()
        detail.row(0).performClick(); idle()
        // After the inflow becomes 1500, the source line still reads 1350, and exactly once, so a
        // rebound row shows its flows without duplicating them.
        assertEquals(1, texts(detail.row(0)).count { it == "பரம்பிக்குளம் ஆறு : 1350 க.அடி" })
        assertTrue(texts(detail.row(0)).contains("நீர் வரத்து : 1500 க.அடி"))

        detail.row(0).findViewById<View>(R.id.edit).performClick()
        waitForScreen<EditDamLevelFragment>()
        touch(R.id.delete)
        assertTrue(promptShown())
        assertEquals(2, levels("dams", 1).size)
        // The first touch raised the prompt and deleted nothing; the second deletes the 2/6/2024
        // level.
        touch(R.id.delete)
        waitUntil("deleted") { top() is DamsDetailFragment && detail.items.size == 1 }
        assertEquals(listOf("1/6/2024"), levels("dams", 1).map { field(it, "date") })
        activity.onBackPressed()
        // The tab's current level falls back to the remaining 1/6/2024 level, 58.4.
        waitUntil("tab reloaded") { tab.items[0].currentlevel?.level_ft == "58.4" }
    }

    @Test
    fun editAndDeleteARainfallLevel() {
        val detail = openDetail(damsTab("9000000001"), "வால்பாறை")
        // Rainfall history shows newest first: 65mm on 2/6/2024, then 42mm on 1/6/2024.
        assertEquals(listOf("வால்பாறை", "மழையளவு நிலவரம்", "2/6/2024", "மழையளவு : 65mm", "1/6/2024", "மழையளவு : 42mm"), texts(detail.requireView()))
        detail.row(0).findViewById<View>(R.id.edit).performClick(); idle()
        val edit = waitForScreen<EditRainfallLevelFragment>()
        edit.type(R.id.rainfall_level, ""); edit.tap(R.id.submit_button)
        assertEquals(formMessage, toast())
        edit.type(R.id.rainfall_level, "70"); edit.tap(R.id.submit_button)
        waitUntil("saved") { top() is DamsDetailFragment && detail.items[0].rainfall_level == "70" }
        // The backend keeps levels oldest first, so editing the newest level from 65 to 70 gives
        // ["42", "70"].
        assertEquals(listOf("42", "70"), levels("rainfallPlaces", 1).map { field(it, "rainfall") })

        idle()
        // Row 1 is the older 42 level; deleting it leaves ["70"] in the backend.
        detail.row(1).findViewById<View>(R.id.edit).performClick()
        waitForScreen<EditRainfallLevelFragment>()
        touch(R.id.delete)
        assertTrue(promptShown())
        touch(R.id.delete)
        waitUntil("deleted") { top() is DamsDetailFragment && detail.items.size == 1 }
        assertEquals("நீக்கப்பட்டது", toast())
        assertEquals(listOf("70"), levels("rainfallPlaces", 1).map { field(it, "rainfall") })

        // the detail's add opens the rainfall form for a rainfall place
        touch(R.id.add_dam_level)
        // On a rainfall place, the detail's add button opens the rainfall form, not the dam form.
        assertTrue(top() is AddRainfallLevelFragment)
    }

    @Test
    fun aLevelFromOneWithoutTheRoleIsRefused() {
        // Farmer 2 can reach the add form through the detail's add button, so the refusal has to
        // come from the backend.
        openDetail(damsTab("9000000002"), "பரம்பிக்குளம்")
        touch(R.id.add_dam_level)
        val add = waitForScreen<AddDamLevelFragment>()
        listOf(R.id.inflow, R.id.outflow, R.id.level_ft).forEach { add.type(it, "1") }
        add.tap(R.id.submit_button)
        waitUntil("refused") { toast() == "உங்களுக்கு இதற்கான அனுமதி இல்லை" }
        assertTrue(top() is AddDamLevelFragment)
        // After the refusal the form stays on top, and dam 1 still has its two levels.
        assertEquals(2, levels("dams", 1).size)
    }
}
