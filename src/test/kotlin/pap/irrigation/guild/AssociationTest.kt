/*
 * Tests the association screens against the test backend: a farmer's own association, the
 * administrator's member management for a drain, and the list of farmers on a drain. Drawer items
 * first open picker screens, and pickDrain and pickFarmer walk those pickers. The backend's
 * members are read through reflection as "drain/user/posting" strings, and farming records are
 * added by posting straight to the backend's add_irrigation_info route before the app is launched.
 * Two tests leave a screen while its request hangs and rely on AppTest to fail on any crash that
 * reaches the main thread's handler.
 */
package pap.irrigation.guild

import android.view.View
import android.widget.ListView
import android.widget.Spinner
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import pap.irrigation.guild.association.MyAssociationFragment
import pap.irrigation.guild.manageAssociation.AddAssociationMemberFragment
import pap.irrigation.guild.manageAssociation.ManageAssociationFragment
import pap.irrigation.guild.manageAssociation.ViewEditAssociationMemberFragment
import pap.irrigation.guild.selector.DrainFragment
import pap.irrigation.guild.selector.FarmerFragment
import pap.irrigation.guild.viewFarmers.ViewFarmersFragment

class AssociationTest : AppTest() {
    /** The backend's members as drain/user/posting. */
    private fun members() = (field(model(), "members") as List<*>).map { "${field(it, "drainId")}/${field(it, "userId")}/${field(it, "posting")}" }

    /** Farmer [mobile] also farms as [record] says, through the backend's own route. */
    private fun farms(mobile: String, record: String) {
        // Posts to the backend's own route with the farmer's token as a Bearer header, so the
        // record is stored under that farmer without going through the app's screens.
        val c = java.net.URL(backend.url() + "api/v1/add_irrigation_info").openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer " + backend.tokenFor(mobile))
        c.setRequestProperty("Content-Type", "application/json")
        // The record text is itself JSON but is sent as a string value of the "body" property.
        c.outputStream.write(com.google.gson.JsonObject().apply { addProperty("body", record) }.toString().toByteArray())
        // A non-2xx status makes inputStream throw, and a body without "error":null fails the
        // assertion, so a rejected record stops the test here.
        assertTrue(c.inputStream.readBytes().toString(Charsets.UTF_8).contains("\"error\":null"))
    }

    /** Farmer 9000000003 (சு. செல்வி) also farms on drain 1. */
    private fun selviFarmsOnDrain1() = farms("9000000003", """{"drain_id":"12","sluice":"4","acres":"1","village":"2"}""")

    /**
     * Waits for the drain list to fill. It can then filter without submitting, reads the names the
     * adapter holds, and taps row [position]. The names are returned so a test can check what the
     * filter left.
     */
    private fun pickDrain(position: Int, filter: String? = null): List<String?> {
        val picker = waitForScreen<DrainFragment>()
        val list = picker.find<ListView>(R.id.listView)
        waitUntil("drains") { list.adapter.count > 0 }
        if (filter != null) picker.find<SearchView>(R.id.searchView).setQuery(filter, false)
        val names = (0 until list.adapter.count).map { (list.adapter.getItem(it) as pap.irrigation.guild.pojo.Drain).name }
        // A row view is built from the adapter and handed over, as a real tap on that row would
        // pass it.
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)
        idle()
        return names
    }

    /**
     * The query is submitted, and the wait lasts while the search's progress bar is visible; the
     * same picker is returned for reading its list.
     */
    private fun pickFarmer(query: String): FarmerFragment {
        val picker = waitForScreen<FarmerFragment>()
        picker.find<SearchView>(R.id.searchView).setQuery(query, true)
        waitUntil("farmers of $query") { picker.find<View>(R.id.progressBar).visibility != View.VISIBLE }
        return picker
    }

    /** The administrator's member list of the first drain, from the drawer, and its add form. */
    private fun openAddMember(): Pair<ManageAssociationFragment, AddAssociationMemberFragment> {
        launch("9000000001")
        drawer(R.id.manage_association)
        pickDrain(0)
        val manage = waitForScreen<ManageAssociationFragment>()
        // Two members of the first drain are expected before the add button is used.
        waitUntil("members") { rows(manage) == 2 }
        // The add button is looked up on the activity, not in the list fragment's view.
        activity.findViewById<View>(R.id.add_irrigation_info).performClick(); idle()
        return manage to waitForScreen()
    }

    /**
     * Counts the adapter's items, not the rows laid out, so it does not depend on a layout pass.
     */
    private fun rows(f: androidx.fragment.app.Fragment) = f.find<RecyclerView>(R.id.recycler_view).adapter!!.itemCount

    private fun tapRow(f: androidx.fragment.app.Fragment, i: Int) {
        val list = f.find<RecyclerView>(R.id.recycler_view)
        // Laying the list out in a 1080x1920 box makes it create view holders;
        // findViewHolderForAdapterPosition returns null for a position that was not laid out.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
        idle()
    }

    @Test
    fun myAssociationShowsDrainHeaderThenMembers() {
        launch("9000000003")
        waitUntil("drawer") { drawerShows(R.id.my_association) }
        drawer(R.id.my_association)
        val screen = waitForScreen<MyAssociationFragment>()
        waitUntil("rows") { rows(screen) == 2 }
        idle()
        // The drain name as header comes first, then the member's name, posting and village: two
        // rows in all.
        assertEquals(listOf("உடுமலை கால்வாய்", "சு. செல்வி", "பொருளாளர்", "குடிமங்கலம்"), texts(screen.find(R.id.recycler_view)))
    }

    @Test
    fun manageAssociationAddsAMemberAndChangesThePosting() {
        // The farming record has to exist before the app opens, so the farmer search on the drain
        // can find this farmer.
        selviFarmsOnDrain1()
        val (manage, add) = openAddMember()
        add.tap(R.id.submit_button)
        // A submit with no farmer and no posting is refused before any request.
        assertEquals("படிவத்தை முழுமையாக பூர்த்தி செய்யவும்", toast())
        add.tap(R.id.irrigation_farmer)
        // A null view and position 0 pick the first search result.
        pickFarmer("செல்வி").find<ListView>(R.id.listView).performItemClick(null, 0, 0); idle()
        // Spinner position 2 is saved as posting 2, so the backend gains "1/3/2": drain 1, user 3,
        // posting 2.
        add.find<Spinner>(R.id.spinner).setSelection(2)
        add.tap(R.id.submit_button)
        // The same ManageAssociationFragment instance must be back on top with a third row, so the
        // form closed and the list reloaded.
        waitUntil("member list") { top() === manage && rows(manage) == 3 }
        assertTrue(members().contains("1/3/2"))
        assertTrue(texts(manage.requireView()).containsAll(listOf("சு. செல்வி", "துணைத் தலைவர்")))

        tapRow(manage, 1)
        val edit = waitForScreen<ViewEditAssociationMemberFragment>()
        assertEquals("சு. செல்வி", edit.find<android.widget.TextView>(R.id.irrigation_farmer).text.toString())
        // Position 5 gives posting 5, and the member becomes "1/3/5".
        edit.find<Spinner>(R.id.spinner).setSelection(5)
        edit.tap(R.id.submit_button)
        waitUntil("edited") { top() === manage && texts(manage.requireView()).contains("பொருளாளர்") }
        assertTrue(members().contains("1/3/5"))
    }

    @Test
    fun farmerSearchDuplicateMemberAndBackArrow() {
        val (manage, add) = openAddMember()
        add.tap(R.id.irrigation_farmer)
        val picker = pickFarmer("முருகன்")
        val found = picker.find<ListView>(R.id.listView)
        // The search finds exactly one farmer.
        assertEquals(1, found.adapter.count)
        // a search with no match empties the list, rather than keeping the last one's farmers
        pickFarmer("zzz")
        // found is the same ListView read again after the empty search; it must now hold no rows.
        assertEquals(0, found.adapter.count)
        pickFarmer("முருகன்").find<ListView>(R.id.listView).performItemClick(null, 0, 0); idle()
        add.find<Spinner>(R.id.spinner).setSelection(1)
        add.tap(R.id.submit_button)
        // Waits for the save's progress to hide, meaning the backend has answered.
        waitUntil("answer") { add.find<View>(R.id.save_progress).visibility != View.VISIBLE }
        assertEquals("இவர் ஏற்கனவே சபை உறுப்பினர்", toast())
        // A member that already exists is refused, and the backend's three members stay unchanged
        // and in order.
        assertEquals(listOf("1/2/1", "1/1/3", "2/3/5"), members())
        // the back arrow closes the form only, back to the member list
        val toolbar = add.find<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is android.widget.ImageButton }.performClick()
        idle()
        assertTrue(top() === manage)
    }

    @Test
    fun viewFarmersListsFarmersWithTheirSluices() {
        // This record has no sluice, unlike the other farmer on the drain.
        farms("9000000002", """{"drain_id":"2","acres":"1","village":"4"}""")
        launch("9000000001")
        waitUntil("drawer") { drawerShows(R.id.irrigation_farmers) }
        drawer(R.id.irrigation_farmers)
        // The filter leaves a single drain name, so position 0 picks that drain.
        assertEquals(listOf("உடுமலை கால்வாய்"), pickDrain(0, "உடு"))
        val screen = waitForScreen<ViewFarmersFragment>()
        waitUntil("farmers") { rows(screen) == 2 }
        idle()
        // The header and the list title come first, then each farmer's name and village. Only the
        // last farmer has a sluice line.
        assertEquals(listOf("உடுமலை கால்வாய்", "பாசன விவசாயிகள் பட்டியல்", "க. முருகன்", "கோட்டூர்", "சு. செல்வி", "குடிமங்கலம்", "மடை : 3L"), texts(screen.requireView()))
        // a row reused for a farmer with no sluice shows none, not the last farmer's
        val list = screen.find<RecyclerView>(R.id.recycler_view)
        // One holder is bound first to the farmer with a sluice and then to the one without, as a
        // recycled row would be. Its sluice text must end up empty.
        val row = list.adapter!!.createViewHolder(list, 0)
        list.adapter!!.bindViewHolder(row, 1); list.adapter!!.bindViewHolder(row, 0)
        assertEquals("", row.itemView.findViewById<android.widget.TextView>(R.id.sluices).text.toString())
    }

    /**
     * Opens a screen whose request the backend never answers, leaves it, then lets the request fail:
     * nothing may crash (AppTest fails the test on a crash that Rx hands to the thread's handler).
     */
    private fun leaveBeforeTheAnswer(open: () -> Unit) {
        // The backend is stopped and a socket that accepts but never answers takes its port, so
        // the screen's request hangs.
        val port = backend.port()
        backend.stop()
        hang(port).use {
            open()
            // The screen is left while the request still hangs; when use closes the socket, the
            // request fails with no screen to show it.
            activity.onBackPressed(); idle()
        }
        // The sleep gives the failing request time to finish, and idle() runs its callbacks on the
        // main looper, where a crash would reach AppTest's handler.
        Thread.sleep(500); idle()
    }

    @Test
    fun leavingMyAssociationBeforeItsAnswer() {
        launch("9000000003")
        waitUntil("drawer") { drawerShows(R.id.my_association) }
        leaveBeforeTheAnswer { drawer(R.id.my_association); waitForScreen<MyAssociationFragment>() }
    }

    @Test
    fun leavingTheMemberListBeforeItsAnswer() {
        launch("9000000001")
        drawer(R.id.manage_association)
        val drains = waitForScreen<DrainFragment>().find<ListView>(R.id.listView)
        // The drain list must load before the backend hangs, so only the member list's request
        // hangs.
        waitUntil("drains") { drains.adapter.count > 0 }
        leaveBeforeTheAnswer { pickDrain(0); waitForScreen<ManageAssociationFragment>() }
    }
}
