/*
 * Gives every screen shared helpers: snackbars and alert dialogs, picture scaling, the Unix time
 * in seconds, and LocalBroadcastManager receivers that subclasses register and unregister in
 * pairs. A static count of open screens rises in onCreate and falls in onDestroy, and together
 * with onResume and onPause it keeps Usuario.appState at "foreground", "background" or "closed".
 * Each receiver is a field of the instance, so its register and unregister calls must be made on
 * the same activity. The notification receiver adds and removes a sync bar on the content view,
 * tracked in syncView. Subclasses override updateTareasNotification to react to the broadcast that
 * notifyUpdateTareas sends.
 */
package com.bravidor.entregas

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.snackbar.Snackbar
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.Networking.NetworkManager
import com.bravidor.entregas.Utility.Constants

import java.util.Calendar

/**
 * Base for every screen: messages and alerts, the local broadcasts the app sends between its parts,
 * and Usuario.appState as the screens come and go.
 */
open class BaseActivity : AppCompatActivity() {
    /**
     * Empty hook: broadcastReceiverUpdateTareas calls it once for each
     * kBroadcastUpdateTareasNotification it receives, so a subclass overrides it to refresh what
     * it shows.
     */
    open fun updateTareasNotification() {}

    /**
     * The bar that showSyncing added, or null when none is shown; a second start broadcast sees it
     * and adds no other bar, and hideSyncing sets it back to null.
     */
    private var syncView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // openScreens lives in the companion, so it counts instances of every subclass created and
        // not yet destroyed.
        openScreens++
    }

    override fun onResume() {
        super.onResume()
        // When one screen opens over another, the old one's onPause runs before the new one's
        // onResume, so during the switch the value ends as "foreground".
        Usuario.appState = "foreground"
    }

    override fun onPause() {
        super.onPause()
        Usuario.appState = "background"
    }

    override fun onDestroy() {
        super.onDestroy()
        // registerForKillApp and registerForKillActivityReceiverNotification both register the
        // same broadcastReceiverKill, so this one call removes whichever filters it holds.
        unregisterForKillApp()
        // Pre-decrement: the last screen destroyed takes the count from 1 to 0 and marks the app
        // "closed", which Helper.isRunning reads.
        if (--openScreens == 0) Usuario.appState = "closed"
    }

    fun showSnackBarMessage(message: String) {
        // Before setContentView there may be no content view; the message is then dropped without
        // an error.
        val view: View? = findViewById(android.R.id.content)
        if (view != null) {
            Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show()
        }
    }

    fun showAlert(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        builder.setPositiveButton("Aceptar", null)
        builder.show()
    }

    fun showAlertAndFinishActivity(message: String) {
        val builder = AlertDialog.Builder(this)
        // Not cancelable, so back and outside taps do nothing; Aceptar, which finishes the screen,
        // is the only way out.
        builder.setCancelable(false)
        builder.setMessage(message)
        builder.setPositiveButton("Aceptar") { _, _ -> finish() }
        builder.show()
    }

    fun reportToAWSLog(log: String) {
        // Each call builds a new NetworkManager on this activity and passes the text to
        // updateDeviceAWS.
        NetworkManager(this).updateDeviceAWS(log)
    }

    /**
     * Scales the picture so that its longer side is at most 1024 pixels; smaller pictures stay as
     * they are. Called off the main thread.
     */
    fun resizeBitMap(bitmap: Bitmap): Bitmap? {
        val maxSide = 1024
        val longerSide = Math.max(bitmap.width, bitmap.height)
        if (longerSide <= maxSide) return bitmap
        // Example: a 4000 x 3000 picture gives scale 0.256 and becomes 1024 x 768; toInt truncates
        // any fraction.
        val scale = maxSide.toFloat() / longerSide
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
    }

    fun getUnixTime(): Int {
        // Milliseconds since the epoch divided by 1000, then narrowed to Int.
        return (Calendar.getInstance().timeInMillis / 1000).toInt()
    }

    fun stopLocationService() {
        // Stops the service that MainActivity.startLocationService starts, using the same explicit
        // intent target.
        stopService(Intent(this, MyLocationService::class.java))
    }

    /***** broadcasts *****/

    private val broadcastReceiverKill: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Any action this receiver is registered for, kill-app or kill-activity, only finishes
            // this one screen.
            finish()
        }
    }

    fun registerForKillApp() {
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiverKill, IntentFilter(Constants.kBroadcastKillApp))
    }

    fun unregisterForKillApp() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiverKill)
    }

    fun registerForKillActivityReceiverNotification() {
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiverKill, IntentFilter(Constants.kBroadcastKillActivityNotification))
    }

    private val broadcastReceiverNotification: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A when with no else branch, so any other action is ignored.
            when (intent.action) {
                Constants.kBroadcastShowAlertNotification -> {
                    val builder = AlertDialog.Builder(this@BaseActivity)
                    // Title and message come from extras keyed by the NotificationEnum values; a
                    // missing extra leaves that part empty.
                    builder.setTitle(intent.getStringExtra(NotificationEnum.Title.value))
                    builder.setMessage(intent.getStringExtra(NotificationEnum.Message.value))
                    builder.setPositiveButton("Aceptar", null)
                    builder.show()
                }
                // The start and end actions only show or hide the bar; whether a sync runs is
                // tracked elsewhere.
                Constants.kBroadcastStartSyncNotification -> showSyncing()
                Constants.kBroadcastEndSyncNotification -> hideSyncing()
            }
        }
    }

    fun registerBroadcastReceiversNotification() {
        val filter = IntentFilter(Constants.kBroadcastShowAlertNotification)
        filter.addAction(Constants.kBroadcastStartSyncNotification)
        filter.addAction(Constants.kBroadcastEndSyncNotification)
        // One receiver with a filter for three actions, so one unregister call removes all three.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiverNotification, filter)
    }

    fun unregisterBroadcastReceiversNotification() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiverNotification)
        // Without its receiver the screen would miss the end of the sync.
        hideSyncing()
    }

    /** A bar at the bottom of the screen while a sync runs. */
    private fun showSyncing() {
        // Returns early when there is no content view or a bar is already shown, so repeated start
        // broadcasts leave a single bar.
        val content = findViewById<FrameLayout>(android.R.id.content) ?: return
        if (syncView != null) return
        val bar = TextView(this)
        bar.text = "Sincronizando..."
        bar.setTextColor(Color.WHITE)
        bar.setBackgroundColor(ContextCompat.getColor(this, R.color.vallen_orange))
        bar.setPadding(32, 24, 32, 24)
        // Added last to the content FrameLayout with bottom gravity, so it draws over the bottom
        // of the layout instead of moving it.
        content.addView(bar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        syncView = bar
    }

    private fun hideSyncing() {
        (syncView?.parent as? ViewGroup)?.removeView(syncView)
        // The safe casts make this a no-op when no bar was shown, so it can be called at any time.
        syncView = null
    }

    private val broadcastReceiverUpdateTareas: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateTareasNotification()
        }
    }

    fun notifyUpdateTareas() {
        // Every screen that called registerBroadcastReceiverUpdateTareas, this one included, gets
        // the broadcast and runs its own updateTareasNotification.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(Constants.kBroadcastUpdateTareasNotification))
    }

    fun registerBroadcastReceiverUpdateTareas() {
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiverUpdateTareas, IntentFilter(Constants.kBroadcastUpdateTareasNotification))
    }

    fun unregisterBroadcastReceiversUpdateTareas() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiverUpdateTareas)
    }

    companion object {
        /**
         * Touched only from lifecycle callbacks, which run on the main thread.
         */
        private var openScreens = 0
    }
}
