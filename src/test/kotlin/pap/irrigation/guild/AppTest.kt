package pap.irrigation.guild

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import backend.BackendServer
import com.google.android.material.navigation.NavigationView
import com.google.firebase.FirebaseApp
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.WebViewYouTubePlayer
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast
import pap.irrigation.guild.tools.MySharedPreferences
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

/**
 * Base of the app's tests: a backend stand-in on a free port for each test, the app's
 * process-wide state reset, and MainActivity launched and driven as a user would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: BackendServer
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    /** What the main thread's callbacks threw and Rx handed on as uncaught: each would end the app. */
    private val crashes = ArrayList<Throwable>()

    @Before
    fun startBackend() {
        // Installed before anything runs, so a main-thread callback that throws is recorded
        // instead of lost; stopBackend rethrows the first one after cleanup.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        // Port 0 lets the system pick a free port, so tests never share one; port() reports the
        // one chosen.
        backend = BackendServer.start(0)
        System.setProperty("backend.url", "http://127.0.0.1:${backend.port()}/")
        // These are static and outlive a test in the same process, so a token, roles or drains
        // left by an earlier test would leak into this one.
        MySharedPreferences.ourInstance = null
        MySharedPreferences.sharedPreferences = null
        MainActivity.roles = ArrayList()
        MainActivity.drain_ids = listOf()
        MainActivity.user = null
    }

    @After
    fun stopBackend() {
        // The backend is stopped before the rethrow, so a recorded crash never leaves it running;
        // a crash fails the test even when every assertion passed.
        backend.stop()
        crashes.firstOrNull()?.let { throw it }
    }

    /** Launches MainActivity, optionally logged in as [mobile] and with an intent extra type. */
    fun launch(mobile: String? = null, type: String? = null, noticeAsked: Boolean = true): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        // what the platform's FirebaseInitProvider does at process start; Robolectric starts no providers
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
        // commit() writes before returning, so the activity sees the token and the flag when it is
        // created.
        val store = android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
        // With noticeAsked the flag is stored as already shown, so the launch does not put that
        // notice over the screen.
        if (noticeAsked) store.putBoolean("is_auto_start_manager_shown", true)
        if (mobile != null) store.putString("api_token", backend.tokenFor(mobile))
        store.commit()
        val intent = Intent(app, MainActivity::class.java)
        if (type != null) intent.putExtra("type", type)
        // setup() runs create, start, resume and makes the window visible; idle() then runs what
        // those steps posted.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return activity
    }

    /** Runs the main looper until [done] holds, while the backend answers on its own threads. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 10000, done: () -> Boolean) {
        // Wall-clock time, since the backend answers on real threads; the default gives it 10
        // seconds.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // Checked after idling, so a result posted to the main thread counts on this pass.
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            // Lets the backend's threads run between passes instead of spinning.
            Thread.sleep(10)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The fragment on top of the container, where drawer items and buttons put their screens. */
    fun top(): Fragment = activity.supportFragmentManager.fragments.last()

    /** The home screen's tab page of type [F], which MainFragment's pager holds as its child. */
    inline fun <reified F : Fragment> tabPage(): F = activity.mainFragment.childFragmentManager.fragments.filterIsInstance<F>().first()

    inline fun <reified F : Fragment> waitForScreen(): F {
        // Waits for the view too, since find() needs it.
        waitUntil(F::class.java.simpleName) { top() is F && top().view != null }
        return top() as F
    }

    /** Taps a drawer item by id, as the navigation view does. */
    fun drawer(id: Int) {
        // Goes through the menu's own callback, as a tap on the item would; 0 means no flags.
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        idle()
    }

    fun drawerShows(id: Int): Boolean =
        activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(id).isVisible

    fun <V : View> Fragment.find(id: Int): V = requireView().findViewById(id)

    fun Fragment.type(id: Int, text: String) = find<TextView>(id).setText(text)

    fun Fragment.tap(id: Int) {
        find<View>(id).performClick()
        idle()
    }

    /** The action of the retry snackbar a failed request shows. */
    fun retry(): View? = activity.findViewById(com.google.android.material.R.id.snackbar_action)

    /**
     * The latest toast of the whole test: an earlier one still matches until another replaces it.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** A finger's tap where [v] is, through the window, so a prompt drawn on top of it sees it first. */
    fun tapOnScreen(v: View) {
        // Window coordinates plus half the size is the view's centre.
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        val t = SystemClock.uptimeMillis()
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // Sent to the decor view rather than to v, so whatever is drawn above v gets the touch
            // first.
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, a, at[0] + v.width / 2f, at[1] + v.height / 2f, 0))
        idle()
    }

    /**
     * Taps the image picker of [form] and answers the crop request it starts, as a user would: the
     * crop activity runs, is handed a picked 800x800 picture, and its result goes back to the form.
     * Returns the request.
     */
    fun crop(form: Fragment): Intent {
        // Granted up front, so the tap goes straight to the crop request instead of asking for
        // storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        form.tap(R.id.imagePicker)
        // Pops the queued request; if the tap started nothing this is null and the next line
        // throws.
        val request = shadowOf(activity).nextStartedActivityForResult
        // Built from the form's own intent, so the crop options the form set are the ones in
        // force.
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, request.intent).setup().get()
        val picture = File(activity.cacheDir, "picked.jpg")
        // The file exists before the crop activity is told it was picked.
        picture.outputStream().use { Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val pick = shadowOf(crop).nextStartedActivityForResult
        shadowOf(crop).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // The crop activity's result is handed back under the request the form made, so the form's
        // result callback receives it.
        shadowOf(activity).receiveResult(request.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        idle()
        return request.intent
    }

    /** Taps the image picker of [form] and answers the permission request it makes: storage [granted] or not. */
    private fun pickAnswering(form: Fragment, granted: Boolean): ShadowActivity.PermissionsRequest {
        form.tap(R.id.imagePicker)
        val asked = shadowOf(activity).lastRequestedPermission
        // Granted on the application too, so a later permission check also reports it granted.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Only storage is ever marked granted; every other requested permission is denied.
        val results = asked.requestedPermissions.map { if (granted && it == Manifest.permission.WRITE_EXTERNAL_STORAGE) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        // the permission dialog's answer, as the platform hands it back to the activity
        val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results.toIntArray())
        // The key the platform uses to hand a permission answer back to the activity, which passes
        // it on to the fragment that asked.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, answer)
        idle()
        return asked
    }

    /** The user denies storage, and the form asks no more; tapped again and granted, it opens the crop activity. */
    fun denyThenGrantStorage(form: Fragment) {
        // The very same request object is still the last one, so denying made the form ask nothing
        // new.
        assertSame(pickAnswering(form, false), shadowOf(activity).lastRequestedPermission)
        pickAnswering(form, true)
        // Drains every started request; the sequence ends at the first null.
        val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }.mapNotNull { it.intent.component }
        assertEquals(listOf(CropImageActivity::class.java.name), started.map { it.className }.toList())   // the permission dialogs have none
    }

    /** The web view of each video player under [v], shown or not. */
    private fun players(v: View): List<WebViewYouTubePlayer> =
        if (v is WebViewYouTubePlayer) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { players(v.getChildAt(it)) } else listOf()

    /** What a player's page does once it has loaded: each player under [list] tells the app that it is ready. */
    fun playersReady(list: View) {
        // Does what the player page would do once loaded: tells the app the player is ready.
        players(list).forEach { YouTubePlayerBridge(it).sendReady() }
        idle()
    }

    /** What the only video player under [row] was last told to do. */
    fun cuedVideo(row: View): String? = shadowOf(players(row).single()).lastLoadedUrl

    /** A socket on [port] that takes connections and never answers: a backend that hangs. */
    fun hang(port: Int) = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port)) }

    /**
     * Stops the backend and starts the app again while [port] hangs: the tab that [open] finds shows
     * its cached [row] and no retry bar, then its retry button once the request fails. Returns the tab.
     */
    fun <T : Fragment> restartWhileTheBackendHangs(port: Int, row: String, open: () -> T): T {
        // Stopped first, so the port is free for the hanging socket.
        backend.stop()
        val hang = hang(port)
        // Launched only after the socket hangs, so the first request hangs instead of failing at
        // once.
        launch()
        val tab = open()
        waitUntil("cached list") { texts(tab.requireView()).contains(row) }
        assertFalse(tab.find<View>(R.id.retry_layout).isShown)
        // Closing the socket makes the hanging request fail, which brings up the retry bar.
        hang.close()
        waitUntil("retry") { tab.find<View>(R.id.retry_button).isShown }
        return tab
    }

    /** A field of the backend stand-in's state, which it keeps package-private, to check what it holds. */
    fun field(o: Any?, name: String): Any? = o!!.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)

    /** The backend stand-in's state (backend.Model). */
    fun model(): Any = field(field(backend, "api"), "m")!!

    /** Gives the backend's user [id] (1 the administrator, 2 and 3 farmers) the api_token [token]. */
    fun setToken(id: Int, token: String?) {
        // Users are keyed by Int id; an unknown id throws.
        val user = (field(model(), "users") as Map<*, *>)[id]!!
        user.javaClass.getDeclaredField("token").apply { isAccessible = true }.set(user, token)
    }

    /** Every text shown on the screen under [root], in order. */
    fun texts(root: View = activity.window.decorView): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            // isShown is false when the view or any ancestor is hidden, so a hidden subtree is
            // skipped whole.
            if (!v.isShown) return
            if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
            // Depth first in child order, so texts come out as they are laid out.
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }
}
