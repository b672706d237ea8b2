/*
 * Starts MyNetworkService after the device finishes booting, but only when a stored user token is
 * non-empty. On Android O and later it uses startForegroundService, which obliges the service to
 * call startForeground, as MyNetworkService does in onCreate.
 */
package com.bravidor.entregas.Services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.Utility.LogUtility
import com.bravidor.entregas.Utility.PrefsEnum

class MyRebootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        LogUtility.logMessage("MyRebootReceiver onReceive")

        if (intent == null || context == null) {
            return
        }

        if (Intent.ACTION_BOOT_COMPLETED == intent.action) {
            LogUtility.logMessage("Start network service")

            val token = Usuario.getValue(context, PrefsEnum.token)
            // An empty stored token ends the handling here, so no service is started after boot.
            if (token.length != 0) {
                // Start the network service
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(Intent(context, MyNetworkService::class.java))
                } else {
                    context.startService(Intent(context, MyNetworkService::class.java))
                }

            }

        }
    }
}
