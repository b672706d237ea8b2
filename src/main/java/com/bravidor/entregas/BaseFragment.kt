/*
 * Gives deliveries fragments shared helpers: short messages (snackbar or alert dialog),
 * location-state checks, and local broadcast wiring for two update notifications. Each broadcast
 * receiver forwards to an overridable hook, so a subclass overrides the hook and pairs the
 * register call with the matching unregister call while it is attached to an activity.
 * notifyUpdateTareas sends the tareas broadcast that every registered fragment, including the
 * sender, receives.
 */
package com.bravidor.entregas

import android.Manifest
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.snackbar.Snackbar
import com.bravidor.entregas.Utility.Constants

open class BaseFragment : Fragment() {
    /**
     * Hooks run by the two receivers below; they do nothing unless a subclass overrides them.
     */
    open fun updateEntregasNotification() {}
    open fun updateTareasNotification() {}


    private val FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION
    private val COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_base, container, false)
    }

    /**
     * When the fragment has no view yet, or no longer has one, the message is silently dropped.
     */
    fun showSnackBarMessage(message: String) {
        val view: View? = view
        if (view != null) {
            val snackbar = Snackbar.make(
                view,
                message,
                Snackbar.LENGTH_SHORT
            )
            snackbar.show()
        }
    }

    /**
     * When the fragment is detached, registration is skipped without error, and no entregas
     * updates arrive until this is called again.
     */
    fun registerBroadcastReceiversUpdateEntregas() {
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity!!).registerReceiver(
                broadcastReceiverUpdateEntregas,
                IntentFilter(Constants.kBroadcastUpdateEntregasNotification)
            )
        }
    }

    /**
     * Unregistering needs this same instance, so reassigning the var after registering leaves the
     * earlier receiver registered.
     */
    var broadcastReceiverUpdateEntregas: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateEntregasNotification()
        }
    }

    /**
     * A no-op when detached, so registering and unregistering should happen while an activity is
     * attached.
     */
    fun unregisterBroadcastReceiversUpdateEntregas() {
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity!!)
                .unregisterReceiver(broadcastReceiverUpdateEntregas)
        }
    }

    /**
     * The single button has no listener, so pressing it only dismisses the dialog.
     */
    fun showAlertDialog(title: String) {
        //Alertdialog
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        builder.setPositiveButton("Aceptar", null)
        builder.show()
    }

    fun registerBroadcastReceiverUpdateTareas() {
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity!!).registerReceiver(
                broadcastReceiverUpdateTareas,
                IntentFilter(Constants.kBroadcastUpdateTareasNotification)
            )
        }
    }

    /**
     * The fragment must be attached, because activity!! throws otherwise; every receiver
     * registered for this action gets the broadcast.
     */
    fun notifyUpdateTareas() {
        LocalBroadcastManager.getInstance(activity!!)
            .sendBroadcast(Intent(Constants.kBroadcastUpdateTareasNotification))
    }

    var broadcastReceiverUpdateTareas: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateTareasNotification()
        }
    }

    fun unregisterBroadcastReceiversUpdateTareas() {
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity!!)
                .unregisterReceiver(broadcastReceiverUpdateTareas)
        }
    }

    /**
     * Returns true when the context is null or yields no LocationManager, so false means only that
     * a reachable manager reports the GPS provider off.
     */
    fun isGPSEnabled(context: Context?): Boolean {
        val lm = context?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        lm?.let {
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }
        return true
    }

    /**
     * Granting either coarse or fine location is enough; a null context also yields true.
     */
    fun isLocationPermissionsEnabled(context: Context?): Boolean {
        context?.let {
            return ActivityCompat.checkSelfPermission(
                it, COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(
                        it, FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
        }
        return true
    }

}
