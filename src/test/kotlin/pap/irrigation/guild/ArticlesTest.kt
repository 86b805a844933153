/*
 * Drives the articles tab of MainActivity's home screen against the test backend. It checks what
 * the list shows, how the list falls back to its cache and a retry button, and how the add and
 * edit forms reach the server. The helpers open the tab at index 2 and wait for the backend's
 * list. They find a row by its title and read the backend's posts of kind "article" through
 * reflection, so each test can set what the screen shows beside what the server holds. Logged-in
 * tests start from adminTab, which waits for MainActivity.roles to fill before the tab is opened.
 */
package pap.irrigation.guild

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pap.irrigation.guild.articles.AddArticlesFragment
import pap.irrigation.guild.articles.ArticlesFragment
import pap.irrigation.guild.articles.EditArticlesFragment

class ArticlesTest : AppTest() {
    /**
     * Title of the article the backend holds at start; the tests wait for it as the sign that a
     * list has been bound.
     */
    private val seeded = "சொட்டு நீர் பாசனம்"
    /**
     * Toast text the add and edit forms show when a required field is empty or blank; tests
     * compare toast() with it after a refused submit.
     */
    private val formMessage = "படிவம் சரியாக பூர்த்தி செய்யப்படவில்லை"

    /**
     * idle() after select() lets the pager create the page before tabPage looks among
     * MainFragment's child fragments; getTabAt(2)!! throws if the layout has fewer than three
     * tabs.
     */
    private fun articlesTab(): ArticlesFragment {
        activity.findViewById<TabLayout>(R.id.tab_layout).getTabAt(2)!!.select()
        idle()
        return tabPage<ArticlesFragment>()
    }

    /**
     * Goes through texts(), which skips views that are not shown, so a hidden row or a hidden
     * field never counts as shown.
     */
    private fun ArticlesFragment.shows(text: String) = texts(requireView()).contains(text)
    /** The cached list shows first; the backend's answer has come when the bar is gone. */
    private fun ArticlesFragment.loaded() = !find<View>(R.id.horizontal_progressBar).isShown

    /** The articles tab of the administrator, newly launched, once the backend's list is on it. */
    private fun adminTab(): ArticlesFragment {
        launch("9000000001")
        // Waiting for roles first means the tab is built after the login's roles are known.
        waitUntil("roles") { MainActivity.roles.isNotEmpty() }
        val tab = articlesTab()
        // Both conditions are needed: the seeded title alone may come from the cache, while a gone
        // progress bar means the backend's answer was bound.
        waitUntil("articles") { tab.loaded() && tab.shows(seeded) }
        return tab
    }

    /** The list row whose title is [title]. */
    private fun ArticlesFragment.row(title: String): View {
        // Looks only at the rows the RecyclerView has laid out, and first() throws
        // NoSuchElementException when none has the title.
        val list = find<RecyclerView>(R.id.fragment_dams_recyclerView)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.title).text == title }
    }

    /** What the backend holds: its articles, through its private state. */
    private fun articles(): List<Any> {
        // The backend's posts list holds other kinds too; null entries are dropped, then only
        // those whose kind field is "article" are kept.
        return (field(model(), "posts") as List<*>).filterNotNull().filter { field(it, "kind") == "article" }
    }

    /**
     * Null when no article has the title, so a test can assert a deletion or use !! where the
     * article must exist.
     */
    private fun article(title: String) = articles().firstOrNull { field(it, "title") == title }

    @Test
    fun articlesTabShowsListThenCacheThenRetry() {
        // No mobile, so no api_token is stored and the tab is seen as a guest.
        launch()
        var tab = articlesTab()
        waitUntil("articles") { tab.shows(seeded) }
        assertTrue(tab.shows("சொட்டு நீர் பாசனம் தண்ணீரை சேமித்து மகசூலை உயர்த்தும்."))
        // A guest's row hides its edit control and the add button stays hidden.
        assertFalse(tab.row(seeded).findViewById<View>(R.id.edit).isShown)
        assertFalse(activity.findViewById<View>(R.id.floating_button_add_articles).isShown)

        // the backend stops answering: a new start shows the cached list while the request hangs
        val port = backend.port()
        // The same port is reused because startBackend put it into the backend.url property that
        // the relaunched app still reads.
        tab = restartWhileTheBackendHangs(port, seeded) { articlesTab() }
        // A new backend on that port answers the retry at the same URL.
        backend = BackendServer.start(port)
        tab.tap(R.id.retry_button)
        waitUntil("articles again") { tab.shows(seeded) }
        // A successful retry must hide the retry layout again.
        assertFalse(tab.find<View>(R.id.retry_layout).isShown)
    }

    @Test
    fun addArticleWithVideoAndCroppedImage() {
        val tab = adminTab()
        activity.findViewById<View>(R.id.floating_button_add_articles).performClick()
        val add = waitForScreen<AddArticlesFragment>()

        add.type(R.id.title, "மண் பரிசோதனை")
        // Only the title is filled, so the form refuses. The check on the next lines that the
        // backend still holds one article shows that nothing was sent.
        add.tap(R.id.submit_button)
        assertEquals(formMessage, toast())
        assertEquals(1, articles().size)

        add.type(R.id.content, "மண் பரிசோதனை செய்து உரமிடவும்.")
        add.type(R.id.youtubeVideo, "https://youtu.be/abcdefghijk")
        // Storage is first denied, which must not open the cropper, then granted. Only after that
        // does crop() answer the real crop request.
        denyThenGrantStorage(add)
        val crop = crop(add)
        // The crop request must ask for an aspect ratio whose X part is 4.
        assertEquals(4, crop.getIntExtra("com.theartofdev.edmodo.cropper.ASPECT_RATIO_X", 0))
        assertTrue(add.find<View>(R.id.image).isShown)
        add.tap(R.id.submit_button)

        // Waits for both the form to leave the top and the new title to show in the same tab
        // instance.
        waitUntil("list with the new article") { top() !is AddArticlesFragment && tab.shows("மண் பரிசோதனை") }
        assertTrue(tab.shows(seeded))
        val saved = article("மண் பரிசோதனை")!!
        assertEquals("மண் பரிசோதனை செய்து உரமிடவும்.", field(saved, "body"))
        assertEquals("abcdefghijk", field(saved, "youtube"))
        // A non-null image shows that the cropped picture was sent with the article.
        assertNotNull(field(saved, "image"))
        assertTrue(tab.row("மண் பரிசோதனை").findViewById<View>(R.id.youtube_player_view).isShown)
    }

    @Test
    fun editSendPushThenDeleteArticle() {
        val tab = adminTab()
        // Marks the players ready before any edit, so the check after the rebind can show that a
        // ready player gets the new video cued.
        playersReady(tab.find(R.id.fragment_dams_recyclerView))
        tab.row(seeded).findViewById<View>(R.id.edit).performClick()
        var edit = waitForScreen<EditArticlesFragment>()
        assertEquals("கட்டுரையை மாற்றம் செய்யும் படிவம்", edit.find<Toolbar>(R.id.toolbar).subtitle)
        assertEquals("சொட்டு நீர் பாசனம் தண்ணீரை சேமித்து மகசூலை உயர்த்தும்.", edit.find<TextView>(R.id.content).text.toString())

        edit.type(R.id.title, "சொட்டு நீர்")
        // A content of one space counts as empty and gets the same refusal toast.
        edit.type(R.id.content, " ")
        edit.tap(R.id.submit_button)
        assertEquals(formMessage, toast())
        edit.type(R.id.content, "தண்ணீர் சேமிப்பு.")
        // The long watch?v= form reduces to the same id; after the save the row's player is cued
        // with javascript:cueVideo('abcdefghijk', 0.0).
        edit.type(R.id.youtubeVideo, "https://www.youtube.com/watch?v=abcdefghijk")
        edit.tap(R.id.submit_button)
        waitUntil("edited list") { top() !is EditArticlesFragment && tab.shows("சொட்டு நீர்") }
        assertEquals("தண்ணீர் சேமிப்பு.", field(article("சொட்டு நீர்")!!, "body"))
        assertTrue(tab.row("சொட்டு நீர்").findViewById<View>(R.id.youtube_player_view).isShown)
        // the row's player was ready before the row was rebound to the article with the video
        assertEquals("javascript:cueVideo('abcdefghijk', 0.0)", cuedVideo(tab.row("சொட்டு நீர்")))

        // the video taken off again: the row rebound must drop its player
        tab.row("சொட்டு நீர்").findViewById<View>(R.id.edit).performClick()
        edit = waitForScreen()
        // The edit form shows the saved video as a full watch?v= link.
        assertEquals("https://www.youtube.com/watch?v=abcdefghijk", edit.find<TextView>(R.id.youtubeVideo).text.toString())
        edit.type(R.id.youtubeVideo, "")
        edit.tap(R.id.submit_button)
        // An empty video field must clear the backend's youtube field to null, not keep the old
        // id.
        waitUntil("edited again") { top() !is EditArticlesFragment && field(article("சொட்டு நீர்")!!, "youtube") == null }
        waitUntil("row without video") { !tab.row("சொட்டு நீர்").findViewById<View>(R.id.youtube_player_view).isShown }

        tab.row("சொட்டு நீர்").findViewById<View>(R.id.edit).performClick()
        edit = waitForScreen()
        val send = edit.find<View>(R.id.send_notification)
        // The first tap only raises the prompt drawn over the button and sends nothing. The second
        // tap goes through the window to that prompt and sends the push.
        tapOnScreen(send)
        assertTrue(backend.outbox.pushes().isEmpty())
        tapOnScreen(send)
        waitUntil("push") { toast() == "நோட்டிபிகேஷன் அனுப்பப்பட்டது" }
        val push = backend.outbox.pushes().single()
        // The push pairs the type "articles" with the article's renamed title.
        assertEquals("articles" to "சொட்டு நீர்", push.type to push.title)

        // Delete is looked up on the activity, not in the form's view.
        val delete = activity.findViewById<View>(R.id.delete)
        tapOnScreen(delete)
        assertNotNull(article("சொட்டு நீர்"))
        // The same two-tap pattern: the first tap left the article in place, and the second
        // deletes it. The seeded article was the only one, so the backend then holds none.
        tapOnScreen(delete)
        waitUntil("deleted") { top() !is EditArticlesFragment && !tab.shows("சொட்டு நீர்") }
        assertTrue(articles().isEmpty())
    }

    @Test
    fun editScreenOffersDeleteToAuthorAndPushToAuthorWithRole() {
        // Removing every grant of send_articles_notifications before login means the admin logs in
        // without that role; as author he is offered delete but not the push.
        val grants = field(model(), "grants") as MutableList<*>
        grants.removeIf { field(it, "role") == "send_articles_notifications" }
        var tab = adminTab()
        tab.row(seeded).findViewById<View>(R.id.edit).performClick()
        var edit = waitForScreen<EditArticlesFragment>()
        assertTrue(activity.findViewById<View>(R.id.delete).isShown)
        assertFalse(edit.find<View>(R.id.send_notification).isShown)

        // another user's article: the admin may edit it, but neither delete nor push it
        articles().forEach { a -> a.javaClass.getDeclaredField("userId").apply { isAccessible = true }.setInt(a, 2) }
        // A fresh launch makes the tab reload the list, now with every article's userId set to 2
        // so that user 1 is no longer the author.
        tab = adminTab()
        tab.row(seeded).findViewById<View>(R.id.edit).performClick()
        edit = waitForScreen()
        // The delete view may not exist at all for a non-author, so null counts as not shown.
        assertFalse(activity.findViewById<View?>(R.id.delete)?.isShown ?: false)
        assertFalse(edit.find<View>(R.id.send_notification).isShown)
    }

    @Test
    fun addArticleShowsRefusalAndRetriesAfterNetworkError() {
        val tab = adminTab()
        activity.findViewById<View>(R.id.floating_button_add_articles).performClick()
        val add = waitForScreen<AddArticlesFragment>()
        add.type(R.id.title, "நீர் மேலாண்மை")
        add.type(R.id.content, "கால்வாய் நீர் மேலாண்மை.")

        val grants = field(model(), "grants") as MutableList<*>
        // The grant is taken away after the form is open, so the refusal has to come from the
        // backend's answer and not from the form.
        grants.removeIf { field(it, "role") == "post_articles" }
        add.tap(R.id.submit_button)
        waitUntil("refusal") { toast() == "உங்களுக்கு இதற்கான அனுமதி இல்லை" }
        // After a refusal the form stays on top with its submit button enabled again, so the user
        // can try once more.
        assertTrue(top() is AddArticlesFragment && add.find<View>(R.id.submit_button).isEnabled)

        val port = backend.port()
        val token = backend.tokenFor("9000000001")
        backend.stop()
        // With the backend stopped the request fails at the network level, which must offer the
        // retry snackbar with its message.
        add.tap(R.id.submit_button)
        waitUntil("retry offer") { texts().contains("தடங்கல் ஏற்பட்டுவிட்டது!") && retry()?.isShown == true }
        backend = BackendServer.start(port)
        // The new backend's user 1 is given the token the app stored at launch, so the retried
        // request is made with a token it accepts.
        setToken(1, token)
        retry()!!.performClick()
        waitUntil("saved after retry") { top() !is AddArticlesFragment && tab.shows("நீர் மேலாண்மை") }
        assertNotNull(article("நீர் மேலாண்மை"))
    }
}
