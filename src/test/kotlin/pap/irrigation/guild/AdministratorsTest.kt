/*
 * Covers the administrators of one drain. The first test opens the drain list from the drawer and
 * picks the second drain. It adds farmer 3 through the farmer picker, edits the role switches, and
 * deletes with a two-tap confirm. After each step it checks the backend's grants, read from its
 * model through field. The second test grants roles straight through the HTTP route and checks
 * that the drawer and the irrigation farmers' drain list follow them at the next launch.
 */
package pap.irrigation.guild

import android.view.View
import android.widget.ListView
import android.widget.Switch
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import pap.irrigation.guild.managePapAdministrators.AddPapAdministratorFragment
import pap.irrigation.guild.managePapAdministrators.EditPapAdministratorFragment
import pap.irrigation.guild.managePapAdministrators.PapAdministratorsDrainFragment
import pap.irrigation.guild.managePapAdministrators.PapAdministratorsFragment
import pap.irrigation.guild.selector.DrainFragment
import pap.irrigation.guild.selector.FarmerFragment

class AdministratorsTest : AppTest() {
    /** The backend's roles of farmer 3 (சு. செல்வி) as drain:role. */
    private fun selviRoles() = (field(model(), "grants") as List<*>)
        .filter { field(it, "userId") == 3 }.map { "${field(it, "drainId")}:${field(it, "role")}" }

    /**
     * The administrators list of the screen, whose adapter count the waits poll.
     */
    private fun admins(screen: PapAdministratorsFragment): ListView = screen.find(R.id.listView)

    /** Opens the administrators of Udumalai drain (the second) from the drawer. */
    private fun openUdumalai(): PapAdministratorsFragment {
        drawer(R.id.pap_administrators)
        val drains = waitForScreen<PapAdministratorsDrainFragment>().find<ListView>(R.id.listView)
        // All three drains must load before position 1, the second, is tapped.
        waitUntil("drains") { drains.adapter.count == 3 }
        drains.performItemClick(null, 1, 0); idle()
        val screen = waitForScreen<PapAdministratorsFragment>()
        // The drain starts with one administrator, so after the add the list holds two.
        waitUntil("administrators") { admins(screen).adapter.count == 1 }
        return screen
    }

    /**
     * Switch states in the fixed order association_administrators, view_users, post_news.
     */
    private fun switches(f: androidx.fragment.app.Fragment) =
        listOf(R.id.association_administrators, R.id.view_users, R.id.post_news).map { f.find<Switch>(it).isChecked }

    @Test
    fun addEditAndDeleteAnAdministrator() {
        launch("9000000001")
        val screen = openUdumalai()
        // The add button opens the farmer picker, not the add screen; the add screen comes after a
        // pick.
        activity.findViewById<View>(R.id.add_irrigation_info).performClick(); idle()
        val picker = waitForScreen<FarmerFragment>()
        // Submitting the query narrows the picker to a single farmer at row 0.
        picker.find<SearchView>(R.id.searchView).setQuery("செல்வி", true)
        waitUntil("farmers") { picker.find<ListView>(R.id.listView).adapter.count == 1 }
        picker.find<ListView>(R.id.listView).performItemClick(null, 0, 0); idle()
        val add = waitForScreen<AddPapAdministratorFragment>()
        assertEquals("சு. செல்வி", add.find<Toolbar>(R.id.toolbar).title)
        // With no switch on, the add is refused with a toast and nothing reaches the backend.
        add.tap(R.id.submit_button)
        waitUntil("refused") { toast() != null }
        assertEquals("குறைந்தது ஒரு அனுமதியை தேர்வு செய்யவும்", toast())
        add.find<Switch>(R.id.association_administrators).isChecked = true
        add.find<Switch>(R.id.view_users).isChecked = true
        add.tap(R.id.submit_button)
        waitUntil("list of two") { top() === screen && admins(screen).adapter.count == 2 }
        // One grant per switched-on role on drain 2, in the order the backend stores them.
        assertEquals(listOf("2:view_users", "2:association_administrators"), selviRoles())
        assertTrue(texts(screen.requireView()).contains("சு. செல்வி"))

        admins(screen).performItemClick(null, 1, 0); idle()
        var edit = waitForScreen<EditPapAdministratorFragment>()
        // The edit screen starts from the saved roles, so it mirrors the two switches set on add.
        assertEquals(listOf(true, true, false), switches(edit))
        edit.find<Switch>(R.id.association_administrators).isChecked = false
        edit.find<Switch>(R.id.post_news).isChecked = true
        edit.tap(R.id.submit_button)
        // Still two grants after the edit: one role swapped for another.
        waitUntil("saved") { top() === screen && selviRoles().size == 2 }
        assertEquals(listOf("2:view_users", "2:post_news"), selviRoles())
        // The list refetches after the save, so its second row now carries post_news.
        waitUntil("list reloaded") { screen.items.getOrNull(1)?.roles.orEmpty().any { it.role == "post_news" } }

        // the back arrow closes the edit screen only
        admins(screen).performItemClick(null, 1, 0); idle()
        edit = waitForScreen<EditPapAdministratorFragment>()
        // Reopening shows the saved state, not the first one.
        assertEquals(listOf(false, true, true), switches(edit))
        val toolbar = edit.find<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is android.widget.ImageButton }.performClick()
        idle()
        // The back arrow went to the administrators list and no further.
        assertTrue(top() === screen)

        // delete asks first; the second tap deletes
        admins(screen).performItemClick(null, 1, 0); idle()
        waitForScreen<EditPapAdministratorFragment>()
        // The first delete tap only asks; the grants are unchanged.
        activity.findViewById<View>(R.id.delete).performClick(); idle()
        assertEquals(2, selviRoles().size)
        activity.findViewById<View>(R.id.delete).performClick()
        // The second tap deletes and returns to the list, now one row shorter.
        waitUntil("deleted") { top() === screen && admins(screen).adapter.count == 1 }
        assertEquals("நீக்கப்பட்டது", toast())
        assertEquals(listOf<String>(), selviRoles())
    }

    @Test
    fun rolesGivenHereShowTheirDrawerItemsAtTheNextLogin() {
        // Farmer 3 logs in with no roles, so none of the role-bound drawer items show.
        launch("9000000003")
        waitUntil("logged in") { drawerShows(R.id.my_association) }
        assertEquals(listOf(false, false, false), listOf(R.id.manage_association, R.id.pap_administrators, R.id.irrigation_farmers).map { drawerShows(it) })
        // The activity is torn down so the next launch starts afresh and logs in again.
        controller.pause().stop().destroy()
        // the administrator gives them roles on Udumalai drain, through the route the add screen calls
        val c = java.net.URL(backend.url() + "api/v1/add_pap_administrator").openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer " + backend.tokenFor("9000000001"))
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.write("""{"drain_id":"2","user_id":"3","roles":"[\"association_administrators\",\"view_users\"]"}""".toByteArray())
        // The backend reports success with "error":null in its answer.
        assertTrue(c.inputStream.readBytes().toString(Charsets.UTF_8).contains("\"error\":null"))

        launch("9000000003")
        // Roles take effect at the next login, so the items appear only after this relaunch.
        waitUntil("roles") { drawerShows(R.id.irrigation_farmers) }
        assertTrue(drawerShows(R.id.manage_association) && drawerShows(R.id.pap_administrators))
        // and only on the drain they were given
        drawer(R.id.irrigation_farmers)
        val drains = waitForScreen<DrainFragment>().find<ListView>(R.id.listView)
        waitUntil("drains") { drains.adapter.count > 0 }
        // The drain list holds only the drain the roles were granted on.
        assertEquals(listOf("உடுமலை கால்வாய்"), (0 until drains.adapter.count).map { (drains.adapter.getItem(it) as pap.irrigation.guild.pojo.Drain).name })
    }
}
