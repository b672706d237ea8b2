/*
 * Shows a dialog listing navigation apps when the view is clicked and passes the chosen index to
 * the activity: index 0 opens Google Maps and index 1 opens Waze.
 */
package com.bravidor.entregas.Fragments.Entregas.DetailsEntrega

import android.view.View

import com.bravidor.entregas.Utility.LogUtility

class OpenDirectionsClickListener(private val activity: DetailsEntregaActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        val directionsDialogFragment = DirectionsListDialogFragment()
        directionsDialogFragment.show(activity.supportFragmentManager, "directionsFragment")
        directionsDialogFragment.setOnDirectionsListener(object : DirectionsListDialogFragment.DirectionsListener {
            override fun onDirectionsClicked(which: Int) {
                // Any index other than 0 or 1 is ignored and leaves the dialog open. In both
                // handled cases the dialog is dismissed before the app is launched.
                when (which) {
                    0 -> {
                        LogUtility.logMessage("Google maps pressed")
                        directionsDialogFragment.dismiss()
                        activity.openGoogleMaps()
                    }
                    1 -> {
                        LogUtility.logMessage("Waze pressed")
                        directionsDialogFragment.dismiss()
                        activity.openWaze()
                    }
                }
            }
        })
    }
}
