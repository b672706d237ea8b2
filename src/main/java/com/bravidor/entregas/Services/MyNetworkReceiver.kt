package com.bravidor.entregas.Services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bravidor.entregas.Database.DBManager
import com.bravidor.entregas.SyncManager.SyncManager
import com.bravidor.entregas.Utility.Constants

/**
 * On a connectivity change, starts the sync of pending data, or ends a sync flagged as running when
 * the connection is gone or nothing is pending.
 */
class MyNetworkReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context?, intent: Intent?) {
        val action = intent!!.action

        // Only connectivity changes are handled, and any other action is ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION == action) {

            if (Constants.dbManager == null) {
                // The broadcast can arrive before any screen has created the database.
                Constants.dbManager = DBManager(ctx!!)
            }

            // A null dbManager counts as no pending data.
            if (Constants.dbManager?.hasPendingData()?:false) {

                if (isConnected(ctx!!)) {
                    //Servicio disponible
                    if (!Constants.isSynchronizing) {
                        SyncManager().syncPartidas(ctx!!)
                    }
                }
                else {
                    // When connectivity is lost mid-sync, the flag is cleared and a local
                    // broadcast tells the UI to hide the sync notification.
                    if (Constants.isSynchronizing) {
                        //Detener notificación de sincronización de datos pendientes
                        Constants.isSynchronizing = false
                        val intent = Intent(Constants.kBroadcastEndSyncNotification)
                        // Data you need to pass to activity
                        intent.putExtra("message", "")
                        LocalBroadcastManager.getInstance(ctx!!).sendBroadcast(intent)
                    }
                }

            }
            else {
                // With nothing left pending, any sync still flagged as running is ended
                // the same way.
                if (Constants.isSynchronizing) {
                    //Detener notificación de sincronización de datos pendientes
                    Constants.isSynchronizing = false
                    val intent = Intent(Constants.kBroadcastEndSyncNotification)
                    // Data you need to pass to activity
                    intent.putExtra("message", "")
                    LocalBroadcastManager.getInstance(ctx!!).sendBroadcast(intent)
                }

            }
        }
    }

    /**
     * Connecting counts as connected, so a sync may start before the link is fully usable.
     */
    fun isConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
        // No active network counts as not connected.
        return activeNetwork?.isConnectedOrConnecting == true
    }
}
