package pap.irrigation.guild.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import pap.irrigation.guild.MainActivity
import pap.irrigation.guild.R
import pap.irrigation.guild.pojo.NotificationMessage
import pap.irrigation.guild.tools.MySharedPreferences
import pap.irrigation.guild.tools.Utility

class MyFirebaseMessagingService : FirebaseMessagingService() {

    private var mySharedPreferences: MySharedPreferences? = null

    companion object {

        private const val TAG = "MyFirebaseMsgService"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.from)

        Log.d(TAG, "Message data payload: " + remoteMessage.data)

        // Only the data payload is read, so every field may be null when the sender omits that
        // key.
        val data = remoteMessage.data
        val notificationMessage = NotificationMessage()
        notificationMessage.type = data["type"]
        notificationMessage.title = data["title"]
        notificationMessage.body = data["body"]
        notificationMessage.image = data["image"]

        // Also if you intend on generating your own notifications as a result of a received FCM
        // message, here is where that should be initiated. See sendNotification method below.
        sendNotification(notificationMessage)


    }

    override fun onNewToken(token: String) {
        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // FCM registration token to your app server.
        sendRegistrationToServer(token)
    }


    /**
     * Saves the token in the preferences and passes it on through Utility.updateRegid.
     *
     * @param token The new token.
     */
    private fun sendRegistrationToServer(token: String?) {
        if (token != null) {
            // The token is stored before Utility.updateRegid runs, so that call can read the new
            // "regid" value from preferences.
            mySharedPreferences = MySharedPreferences.getInstance(applicationContext)
            mySharedPreferences?.run { add("regid", token, "string") }
            Utility.updateRegid(applicationContext)
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param notificationMessage FCM message body received.
     */
    private fun sendNotification(notificationMessage: NotificationMessage) {

        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("type", notificationMessage.type)
        intent.putExtra("title", notificationMessage.title)
        // Only type, title and body are passed to MainActivity; the image URL is used only for the
        // notification's big picture.
        intent.putExtra("body", notificationMessage.body)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 means each new message reuses the same request slot: FLAG_UPDATE_CURRENT
        // puts the new message's extras in it, and FLAG_ONE_SHOT lets the intent fire only once.
        val pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)

        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.notification_logo_icon)
                .setContentTitle(notificationMessage.title)
                .setContentText(notificationMessage.body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
        // The image is downloaded synchronously here, so the notification is not posted until the
        // fetch finishes or fails; a failed fetch passes a null bitmap.
        if (notificationMessage.image != null) {
            notificationBuilder.setStyle(NotificationCompat.BigPictureStyle()
                    .bigPicture(getBitmapFromURL(notificationMessage.image!!))
                    .bigLargeIcon(null))
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with this ID does not recreate it, so calling
            // this on every message is harmless.
            val channel = NotificationChannel(channelId,
                    "PAP Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        // The fixed ID 0 means each new message replaces the notification already shown rather
        // than stacking a second one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }
    /**
     * Returns null on any IOException, including a malformed URL; the stream is closed and the
     * connection released once the picture is read.
     */
    fun getBitmapFromURL(src: String): Bitmap? {
        try {
            val url = URL(src)
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val input = connection.inputStream
            return input.use { BitmapFactory.decodeStream(it) }.also { connection.disconnect() }
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }
}
