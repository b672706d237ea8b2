/*
 * Runs a long-lived started service that listens for connectivity changes through
 * MyNetworkReceiver. onCreate makes sure the database tables exist and, on Android O and later,
 * posts a silent foreground notification. onStartCommand registers the receiver once and asks to
 * be restarted if killed, and onDestroy unregisters it and leaves the foreground state. The
 * receiver field is the only state shared between these callbacks.
 */
package com.bravidor.entregas.Services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.IBinder

import com.bravidor.entregas.R
import com.bravidor.entregas.Utility.Constants
import com.bravidor.entregas.Utility.LogUtility

class MyNetworkService : Service() {

    private var networkReceiver: MyNetworkReceiver? = null

    override fun onCreate() {
        super.onCreate()
        //Asegurar que existan las tablas de la base de datos
        Constants.dbManager?.createTablesInDB()

        LogUtility.logMessage("MyNetworkService onCreate")

        // From Android O a service launched with startForegroundService must call startForeground
        // soon after it starts, so the channel and notification are built here in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val NOTIFICATION_CHANNEL_ID = "network_id"
            val channelName = "network"
            val chan = NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT)

            // Sound is removed at both the channel and the builder level so the ongoing
            // notification stays silent.
            chan.setSound(null, null)
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(chan)

            val notificationBuilder = Notification.Builder(this, NOTIFICATION_CHANNEL_ID).setSound(null).setVibrate(longArrayOf(0L))
                .setSmallIcon(R.drawable.icon_vallen)
            notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID)

            val notification = notificationBuilder.build()
            startForeground(1, notification)

        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LogUtility.logMessageLocation("MyNetworkService onStartCommand")

        // The receiver is registered on the first start command only, and unregistered in
        // onDestroy, so repeated starts do not add listeners for the same action.
        var filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        if (networkReceiver == null) {
            networkReceiver = MyNetworkReceiver()
            registerReceiver(networkReceiver, filter)
        }

        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtility.logMessage("MyNetworkService onDestroy")
        networkReceiver?.let { unregisterReceiver(it) }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LogUtility.logMessageLocation("MyLocationService onDestroy oreo")
            stopForeground(true)
        } else {
            stopSelf()
        }
    }
}
