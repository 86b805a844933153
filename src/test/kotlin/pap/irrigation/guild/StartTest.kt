package pap.irrigation.guild

import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun homeScreenShowsThreeTabs() {
        launch()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("செய்திகள்", "அணைகள்", "கட்டுரைகள்"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        waitUntil("news") { texts().any { it.contains("அணை") } }
        println(texts())
    }
}
