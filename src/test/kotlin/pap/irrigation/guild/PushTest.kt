/*
 * Checks push handling. receive() builds a RemoteMessage with the data keys type, title and body
 * and hands it to a newly set-up MyFirebaseMessagingService. notification() reads the one
 * notification that the NotificationManager shadow holds. The tests compare its channel, title and
 * text with the push, then deliver its content intent to the running activity through
 * controller.newIntent and check which ViewPager page shows. The last test checks that a new FCM
 * token is stored under "regid" and reaches the backend.
 */
package pap.irrigation.guild

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.viewpager.widget.ViewPager
import com.google.firebase.messaging.RemoteMessage
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import pap.irrigation.guild.services.MyFirebaseMessagingService

class PushTest : AppTest() {
    /**
     * Robolectric.setupService makes a new service instance on every call, so instance fields do
     * not carry from one message to the next.
     */
    private fun receive(type: String?, title: String?, body: String?) =
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(
            RemoteMessage.Builder("app@fcm").addData("type", type).addData("title", title).addData("body", body).build())

    private fun notification() =
        shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()

    @Test
    fun pushMessageShowsANotificationThatOpensItsTab() {
        launch()
        // the administrator sends the dams notification; the backend puts the push in its outbox
        val send = Request.Builder().url(backend.url() + "api/v1/send_dams_psh_notification")
            .header("Authorization", "Bearer " + backend.tokenFor("9000000001"))
            .post("{}".toRequestBody("application/json".toMediaType())).build()
        // execute() is synchronous, so by the next line the backend's outbox already holds the
        // push; close() releases the response.
        OkHttpClient().newCall(send).execute().close()
        val push = backend.outbox.pushes().last()

        receive(push.type, push.title, push.body)

        val notification = notification()
        assertEquals(activity.getString(R.string.default_notification_channel_id), notification.channelId)
        assertEquals(push.title, notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals(push.body, notification.extras.getString(NotificationCompat.EXTRA_TEXT))

        // tapping it brings the running MainActivity (singleTop) the intent: the dams tab shows
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        controller.newIntent(opened)
        idle()
        // Index 1 is the page the "dams" type selects, as StartTest also expects.
        assertEquals(1, activity.findViewById<ViewPager>(R.id.view_pager).currentItem)
    }

    @Test
    fun withTwoUnopenedMessagesTheNotificationOpensTheSecondOnesTab() {
        launch()
        receive("news", "செய்தி", "ஒன்று")
        receive("dams", "அணை", "இரண்டு")
        // With single() this shows that two messages leave one notification, carrying the second
        // message's title and tab.
        val notification = notification()
        assertEquals("அணை", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        controller.newIntent(shadowOf(notification.contentIntent).savedIntent)
        idle()
        assertEquals(1, activity.findViewById<ViewPager>(R.id.view_pager).currentItem)
    }

    @Test
    fun newPushTokenIsStoredAndSent() {
        launch(mobile = "9000000003")
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken("push-token-2")
        val prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(activity)
        assertEquals("push-token-2", prefs.getString("regid", null))
        // The preference is already set when onNewToken returns, but sending to the backend is
        // awaited because it may finish later.
        waitUntil("token sent") { backend.regidFor("9000000003") == "push-token-2" }
    }
}
