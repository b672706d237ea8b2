/*
 * Runs a started service that, when created, posts a silent foreground notification on Android O
 * and later and then starts MyNetworkService. It keeps no state, and onStartCommand does nothing
 * beyond asking to be recreated if killed. Because startService is called from onCreate,
 * MyNetworkService is started again only when this service is created anew.
 */
package com.bravidor.entregas.Services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import com.bravidor.entregas.R
import com.bravidor.entregas.Utility.LogUtility

class MyRebootService : Service() {

    override fun onCreate() {
        super.onCreate()
        LogUtility.logMessage("MyRebootService onCreate")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val NOTIFICATION_CHANNEL_ID = "reboot_id"
            val channelName = "reboot"
            val chan = NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT)

            chan.setSound(null, null)
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(chan)

            val notificationBuilder = Notification.Builder(this, NOTIFICATION_CHANNEL_ID).setSound(null).setVibrate(longArrayOf(0L))
                .setSmallIcon(R.drawable.icon_vallen)
            notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID)

            val notification = notificationBuilder.build()
            // Id 1 matches the id MyNetworkService uses for its own foreground notification.
            startForeground(1, notification)

        }

        // Start the network service
        startService(Intent(this,MyNetworkService::class.java))

    }

    override fun onDestroy() {
        super.onDestroy()

        LogUtility.logMessage("MyRebootService onDestroy")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true)
        } else {
            stopSelf()
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Returning START_STICKY without handling the intent means a restart recreates the
        // service, which reruns onCreate and starts MyNetworkService again.
        return START_STICKY
    }
}
