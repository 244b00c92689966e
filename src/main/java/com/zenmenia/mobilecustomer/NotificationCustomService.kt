/*
 * Shows each incoming Firebase Cloud Messaging message as a local notification. onMessageReceived
 * takes the title and body from the message's notification part, either of which may be null, and
 * passes them to showNotification. showNotification builds a notification that opens MainActivity
 * when tapped and posts it on the channel MainActivity creates. If the notification permission is
 * not granted, nothing is posted.
 */
package com.zenmenia.mobilecustomer

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.zenmenia.mobilesale.R

class NotificationCustomService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
//      This method will be called when a message is received.
//      Let's see what to do here :
//      ·        We will build up a notification to display
//      ·        Show the notification on the phone
//      ·        This is done in the showNotification() method

        super.onMessageReceived(message)
        val messageTitle = message.notification?.title
        val messageBody = message.notification?.body
        showNotification(messageTitle, messageBody)
    }

    private fun showNotification(title: String?, message: String?) {
        // Takes the last four digits of the current time in milliseconds; for example,
        // 1700000012345 gives "2345" and then 2345. Ids therefore range from 0 to 9999, and two
        // messages exactly a multiple of 10 seconds apart share an id, so the later one replaces
        // the earlier.
        val notificationId = System.currentTimeMillis().toString().takeLast(4).toInt()
        val intent = Intent(this, MainActivity::class.java)
        val flag = when {
            // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
            // there. FLAG_UPDATE_CURRENT makes every notification reuse the single PendingIntent
            // with request code 0.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            else -> PendingIntent.FLAG_UPDATE_CURRENT
        }
        val resultPendingIntent = PendingIntent.getActivity(this, 0, intent, flag)

        val NOTIFICATION_CHANNEL_ID = "SHB_Finance_Sale_NormalNotification"
        val mBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_stat_onesignal_default)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
        val notificationManagerCompat = NotificationManagerCompat.from(this)
        val checkSelfPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)

        if(checkSelfPermission != PackageManager.PERMISSION_GRANTED){
            return
        }
        notificationManagerCompat.notify(notificationId, mBuilder.build())
    }
}
