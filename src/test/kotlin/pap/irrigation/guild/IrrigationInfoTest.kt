/*
 * Drives the irrigation-info screens through Robolectric as farmer 9000000003 and checks both what
 * the list shows and what the backend stores. openList launches the app, opens the list from the
 * drawer and waits for the single seeded row. The tests then either work through the add form and
 * its drain, sub-drain, sluice and village pickers, or open a row to view, edit and delete it.
 * listRows reads rows by binding fresh view holders, so it does not depend on which rows are laid
 * out. held asks the backend directly for the stored records, which start as the one record
 * 21,5,4,3.
 */
package pap.irrigation.guild

import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import pap.irrigation.guild.selector.DrainFragment
import pap.irrigation.guild.selector.SluiceFragment
import pap.irrigation.guild.selector.SubDrainFragment
import pap.irrigation.guild.selector.VillagesFragment
import pap.irrigation.guild.users.AddIrrigationInfoFragment
import pap.irrigation.guild.users.IrrigationInfoFragment
import pap.irrigation.guild.users.ViewEditIrrigationInfoFragment
import java.net.HttpURLConnection
import java.net.URL

class IrrigationInfoTest : AppTest() {
    private val farmer = "9000000003"
    /**
     * The one record the farmer starts with, in listRows' form: each visible, non-empty TextView
     * of its row joined by "|".
     */
    private val seeded = "உடுமலை கால்வாய்|குடிமங்கலம் கிளைக் கால்வாய்|3L|2,4|குடிமங்கலம்|3 ஏக்கர்"
    /**
     * The toast the add and edit forms show when a required field is missing or blank.
     */
    private val formMessage = "படிவத்தை முழுமையாக பூர்த்தி செய்யவும்"

    /** The farmer's records the backend holds, each as "drain_id,sluice,village,acres". */
    private fun held(): List<String> {
        // Sends an empty JSON object with the farmer's bearer token; doOutput makes it a POST, and
        // reading inputStream throws on an error status.
        val c = URL(backend.url() + "api/v1/irrigation_info").openConnection() as HttpURLConnection
        c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer " + backend.tokenFor(farmer))
        c.outputStream.use { it.write("{}".toByteArray()) }
        val o = JsonParser.parseString(c.inputStream.reader().readText()).asJsonObject["result"].asJsonObject
        // Unwraps result.irrigation_info; a record without sluice_info prints "-" in that slot, so
        // the main-drain record added in the form test reads 3,-,7,1.
        return o["irrigation_info"].asJsonArray.map { it.asJsonObject }.map { i ->
            listOf(i["drain_id"], i["sluice_info"]?.asJsonObject?.get("id"), i["village_info"].asJsonObject["id"], i["acres"])
                .joinToString(",") { it?.asString ?: "-" }
        }
    }

    /**
     * Selects a toolbar menu item of the top screen, then calls idle() so that what the item
     * starts has run before the next step.
     */
    private fun menu(id: Int) {
        top().find<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
        idle()
    }

    /** The names a picker lists. */
    private fun rows(): List<String> {
        val l = top().find<ListView>(R.id.listView)
        return (0 until l.adapter.count).map { i ->
            val v = l.adapter.getView(i, null, l)
            // Concatenates the name and tv_label texts with nothing between, so the expected names
            // in the tests are these two joined.
            listOf(R.id.name, R.id.tv_label).joinToString("") { v.findViewById<TextView>(it).text.toString() }
        }
    }

    /** Types [query] into the picker's search, checks the narrowed list, clears it and picks [name]. */
    private fun pick(query: String, narrowed: List<String>, name: String) {
        // Waits for the picker's list to load before searching; the search must narrow it to
        // exactly narrowed, in that order.
        waitUntil("picker list") { rows().isNotEmpty() }
        val search = top().find<SearchView>(R.id.searchView)
        search.setQuery(query, false)
        assertEquals(narrowed, rows())
        // Clearing the query restores the full list, so indexOf can find a name outside the
        // narrowed set, as when the first test searches for one drain and picks another.
        search.setQuery("", false)
        val l = top().find<ListView>(R.id.listView)
        val i = rows().indexOf(name)
        l.performItemClick(l.adapter.getView(i, null, l), i, 0)
        idle()
    }

    /** The irrigation list's rows, each as its shown texts joined by "|", as the adapter binds them. */
    private fun listRows(): List<String> {
        val r = top().find<RecyclerView>(R.id.recycler_view)
        val a = r.adapter!!
        return (0 until a.itemCount).map { i ->
            val h = a.createViewHolder(r, a.getItemViewType(i))
            a.bindViewHolder(h, i)
            val v = h.itemView as ViewGroup
            (0 until v.childCount).map { v.getChildAt(it) }.filterIsInstance<TextView>()
                .filter { it.visibility == View.VISIBLE && it.text.isNotEmpty() }.joinToString("|") { it.text }
        }
    }

    private fun openList(): IrrigationInfoFragment {
        launch(farmer)
        drawer(R.id.irrigation_info)
        val list = waitForScreen<IrrigationInfoFragment>()
        // The list is ready once it shows exactly the seeded row; every test starts from this
        // state.
        waitUntil("list") { listRows() == listOf(seeded) }
        return list
    }

    private fun openRow(i: Int): ViewEditIrrigationInfoFragment {
        val r = top().find<RecyclerView>(R.id.recycler_view)
        // Scrolls first so that the holder at i exists; findViewHolderForAdapterPosition returns
        // null for a row that is not laid out.
        r.scrollToPosition(i)
        idle()
        r.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
        return waitForScreen()
    }

    /**
     * Adds a record through all four pickers, checking that each search narrows its list. The
     * stored ids, 12,4,2,2.5, must follow the seeded record.
     */
    @Test
    fun addThroughTheDrainSubDrainSluiceAndVillagePickers() {
        openList()
        menu(R.id.add_irrigation_info)
        val add = waitForScreen<AddIrrigationInfoFragment>()
        add.tap(R.id.drain_id)
        waitForScreen<DrainFragment>()
        pick("உடு", listOf("உடுமலை கால்வாய்"), "பொள்ளாச்சி கால்வாய்")
        add.tap(R.id.sub_drain_id)
        waitForScreen<SubDrainFragment>()
        pick("ஆனை", listOf("ஆனைமலை கிளைக் கால்வாய்"), "ஆனைமலை கிளைக் கால்வாய்")
        add.tap(R.id.sluice)
        waitForScreen<SluiceFragment>()
        pick("4", listOf("4L"), "4L")
        add.tap(R.id.village)
        waitForScreen<VillagesFragment>()
        pick("ச", listOf("சமத்தூர்"), "ஆனைமலை")
        add.type(R.id.acres, "2.5")
        add.tap(R.id.submit_button)
        waitForScreen<IrrigationInfoFragment>()
        waitUntil("new row") { listRows().size == 2 }
        assertEquals(listOf(seeded, "பொள்ளாச்சி கால்வாய்|ஆனைமலை கிளைக் கால்வாய்|4L|2|ஆனைமலை|2.5 ஏக்கர்"), listRows())
        // held reports drain id, sluice id, village id and acres; the sub-drain does not appear in
        // it.
        assertEquals(listOf("21,5,4,3", "12,4,2,2.5"), held())
    }

    @Test
    fun viewEditAndDeleteWithTheConfirmPrompt() {
        openList()
        // a tap on a row right after the list is reloaded, before its next layout, opens nothing
        val r = top().find<RecyclerView>(R.id.recycler_view)
        r.scrollToPosition(0); idle()
        // notifyDataSetChanged runs before performClick on the same item view, so the click hits a
        // holder the list has just invalidated; the assert checks that the list stays on top.
        r.findViewHolderForAdapterPosition(0)!!.itemView.also { r.adapter!!.notifyDataSetChanged() }.performClick()
        assertEquals(IrrigationInfoFragment::class.java, top().javaClass)
        val view = openRow(0)
        // The view screen's title joins drain and sub-drain with " - ".
        assertEquals("உடுமலை கால்வாய் - குடிமங்கலம் கிளைக் கால்வாய்", view.find<Toolbar>(R.id.toolbar).title)
        menu(R.id.edit)
        view.type(R.id.acres, "4")
        view.tap(R.id.submit_button)
        waitForScreen<IrrigationInfoFragment>()
        // Only the acres text changes; held confirms that the backend stored 4.
        waitUntil("edited row") { listRows() == listOf(seeded.replace("3 ஏக்கர்", "4 ஏக்கர்")) }
        assertEquals(listOf("21,5,4,4"), held())

        openRow(0)
        menu(R.id.edit)
        // Opens edit, then selects delete; this only raises the confirm prompt, and the tap below
        // is what deletes the record.
        menu(R.id.delete)
        // the prompt's focal sits over the delete item; the user's second tap there passes through to it
        tapOnScreen(activity.findViewById(R.id.delete))
        waitForScreen<IrrigationInfoFragment>()
        // With no records left, the list shows a single add-prompt row and held is empty.
        waitUntil("add row") { listRows() == listOf("புதிய பாசன விபரம்") }
        assertEquals(listOf<String>(), held())
    }

    @Test
    fun anotherDrainDropsTheVillageOfTheLastOne() {
        openList()
        menu(R.id.add_irrigation_info)
        val add = waitForScreen<AddIrrigationInfoFragment>()
        add.tap(R.id.drain_id)
        waitForScreen<DrainFragment>()
        pick("வெ", listOf("வெள்ளகோவில் கால்வாய்"), "வெள்ளகோவில் கால்வாய்")
        add.tap(R.id.village)
        waitForScreen<VillagesFragment>()
        pick("கா", listOf("காங்கேயம்"), "காங்கேயம்")
        add.tap(R.id.drain_id)
        waitForScreen<DrainFragment>()
        pick("உடு", listOf("உடுமலை கால்வாய்"), "உடுமலை கால்வாய்")
        add.type(R.id.acres, "1")
        add.tap(R.id.submit_button)
        assertEquals(formMessage, ShadowToast.getTextOfLatestToast())
    }

    /**
     * Covers an empty submit, a main-drain record with no sub-drain or sluice, a blank acres edit,
     * and leaving the add form by the toolbar's up button.
     */
    @Test
    fun formChecksMainDrainRecordsAndTheBackArrow() {
        openList()
        menu(R.id.add_irrigation_info)
        val add = waitForScreen<AddIrrigationInfoFragment>()
        add.tap(R.id.submit_button)
        assertEquals(formMessage, ShadowToast.getTextOfLatestToast())
        add.tap(R.id.drain_id)
        waitForScreen<DrainFragment>()
        pick("வெ", listOf("வெள்ளகோவில் கால்வாய்"), "வெள்ளகோவில் கால்வாய்")
        // This drain hides the sub-drain field, so only drain, village and acres are needed.
        assertEquals(View.GONE, add.find<View>(R.id.sub_drain_layout).visibility)
        add.tap(R.id.village)
        waitForScreen<VillagesFragment>()
        pick("கா", listOf("காங்கேயம்"), "காங்கேயம்")
        // Resets the toast shadow so the next assert sees a toast from this submit and not the
        // earlier one, which had the same text.
        ShadowToast.reset()
        add.tap(R.id.submit_button)
        assertEquals(formMessage, ShadowToast.getTextOfLatestToast())
        add.type(R.id.acres, "1")
        add.tap(R.id.submit_button)
        waitForScreen<IrrigationInfoFragment>()
        waitUntil("main drain row") { listRows().size == 2 }
        assertEquals("வெள்ளகோவில் கால்வாய்|காங்கேயம்|1 ஏக்கர்", listRows()[1])
        val view = openRow(1)
        // With no sluice, the subtitle keeps its label with nothing after it.
        assertEquals("மடை எண் : ", view.find<Toolbar>(R.id.toolbar).subtitle)
        menu(R.id.edit)
        // A single space counts as missing; held below shows the backend kept acres 1.
        view.type(R.id.acres, " ")
        view.tap(R.id.submit_button)
        assertEquals(formMessage, ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("21,5,4,3", "3,-,7,1"), held())

        // Leaves the view screen with back, then opens the add form again to test its up button.
        activity.onBackPressed()
        menu(R.id.add_irrigation_info)
        val toolbar = waitForScreen<AddIrrigationInfoFragment>().find<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        idle()
        assertEquals(IrrigationInfoFragment::class.java, top().javaClass)
    }
}
