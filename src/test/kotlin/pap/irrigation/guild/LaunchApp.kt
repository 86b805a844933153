package pap.irrigation.guild

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.FirebaseApp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start of the app, run only by name: Robolectric launches MainActivity against the
 * backend that -Dbackend.url names (the running stand-in) and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun show() {
        val app = RuntimeEnvironment.getApplication()
        // initializeApp throws when the default app already exists, so it runs only once per
        // process.
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // This gives about three seconds of draining the main looper with real sleeps, so answers
        // from the backend, made off the main thread, can post back and render.
        repeat(300) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        print(activity.window.decorView, "")
    }

    private fun print(view: View, indent: String) {
        // A hidden view and its whole subtree are left out.
        if (!view.isShown) return
        // A view id with no resource entry name prints without a name instead of failing the dump.
        val id = if (view.id > 0) runCatching { " #" + view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        val text = if (view is TextView && view.text.isNotEmpty()) " \"${view.text}\"" else ""
        println("$indent${view.javaClass.simpleName}$id$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}
