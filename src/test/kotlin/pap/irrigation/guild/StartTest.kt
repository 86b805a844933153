/*
 * Exercises MainActivity from launch. It covers the three tabs and the news a logged-out user
 * sees, and drawer items that follow a stored token and its roles. It also covers the auto-start
 * notice dialog and the "type" extra choosing a tab both at launch and through a new intent. The
 * last two tests check that recreation keeps a single MainFragment and that back closes the drawer
 * before finishing. Each test starts through AppTest's launch, whose named arguments set the
 * stored mobile, the type extra and whether the notice was already asked.
 */
package pap.irrigation.guild

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.drawerlayout.widget.DrawerLayout
import androidx.core.view.GravityCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import android.app.AlertDialog as PlatformDialog
import androidx.appcompat.app.AlertDialog

class StartTest : AppTest() {
    @Test
    fun homeScreenShowsTabsNewsAndTheLoggedOutDrawer() {
        launch()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("செய்திகள்", "அணைகள்", "கட்டுரைகள்"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        waitUntil("news") { texts().contains("தண்ணீர் திறப்பு") }
        assertTrue(drawerShows(R.id.login) && drawerShows(R.id.register))
        assertFalse(drawerShows(R.id.logout) || drawerShows(R.id.profile))
        // After launch the drawer is expected open at the start edge.
        assertTrue(activity.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerVisible(GravityCompat.START))
    }

    @Test
    fun drawerFollowsTheStoredTokenAndRoles() {
        launch(mobile = "9000000001")
        // Roles arrive from the backend after launch, so the test waits for the manage_association
        // item before checking the rest.
        waitUntil("roles") { drawerShows(R.id.manage_association) }
        assertTrue(drawerShows(R.id.logout) && drawerShows(R.id.profile) && drawerShows(R.id.pap_administrators) && drawerShows(R.id.irrigation_farmers))
        assertFalse(drawerShows(R.id.login))
    }

    @Test
    fun autoStartNoticeAsksAgainUntilAccepted() {
        launch(noticeAsked = false)
        var dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        // Declining leaves the notice unanswered, which the second launch checks by showing the
        // dialog again.
        dialog.getButton(PlatformDialog.BUTTON_NEGATIVE).performClick()
        idle()
        launch(noticeAsked = false)
        dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(PlatformDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The shadow records the settings screen that accepting starts instead of opening it.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        val prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(activity)
        // Only after the positive button does the preference read true.
        assertTrue(prefs.getBoolean("is_auto_start_manager_shown", false))
    }

    @Test
    fun typeExtraPicksTheTabAtLaunchAndOnNewIntent() {
        launch(type = "dams")
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        assertEquals(1, pager.currentItem)
        // The same pager moves from page 1 to 2, so the new intent is handled by the running
        // activity.
        controller.newIntent(Intent(activity, MainActivity::class.java).putExtra("type", "articles"))
        idle()
        assertEquals(2, pager.currentItem)
    }

    @Test
    fun aRecreatedActivityKeepsOneHomeScreenThatHoldsItsTabs() {
        launch()
        controller.recreate()
        idle()
        // Exactly one entry, so a restored MainFragment and a newly added one never coexist.
        assertEquals(listOf(MainFragment::class.java), activity.supportFragmentManager.fragments.map { it.javaClass })
        // Three child fragments, one per tab.
        assertEquals(3, activity.mainFragment.childFragmentManager.fragments.size)
    }

    @Test
    fun backClosesTheOpenDrawerBeforeLeaving() {
        launch()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START, false)
        activity.onBackPressed()
        // The first back press only closes the drawer.
        assertFalse(activity.isFinishing)
        // the drawer slides on draw passes, which Robolectric does not make: make them here
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            drawer.computeScroll()
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        activity.onBackPressed()
        // With the drawer closed, back finishes the activity.
        assertTrue(activity.isFinishing)
    }
}
