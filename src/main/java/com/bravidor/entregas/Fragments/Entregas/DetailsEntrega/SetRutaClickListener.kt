/*
 * Toggles whether the current entrega is en route when the route button is clicked. An entrega
 * that is not yet aceptada only gets an informational dialog. One that is already en route can be
 * cancelled through a confirmation dialog. Otherwise the route starts at once, or after
 * confirmation if the database reports other routes in process, in which case every cliente's
 * route flag is cleared first. Each change saves en_ruta through guardar_enruta, updates the
 * header button text, notifies the activity and broadcasts kLoadRecyclerView so the list reloads.
 */
package com.bravidor.entregas.Fragments.Entregas.DetailsEntrega

import android.content.Intent
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.R
import com.bravidor.entregas.Utility.Constants
import com.bravidor.entregas.Utility.currentEntrega

class SetRutaClickListener(private val activity: DetailsEntregaActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        // The click is reported before any check, so refused attempts are logged too.
        activity.reportToAWSLog("EN RUTA CLICKED - " + currentEntrega.lugar_entrega_id)
        if (currentEntrega.isAceptada) {
            if (currentEntrega.en_ruta) {
                val builder = AlertDialog.Builder(activity)
                builder.setTitle("Estas en ruta")
                builder.setMessage("Deseas cancelarla")
                // The positive button only closes the dialog and keeps the route active.
                builder.setPositiveButton("Continuar en ruta") { _, _ -> }
                builder.setNegativeButton("Cancelar ruta") { _, _ ->
                    currentEntrega.en_ruta = false
                    currentEntrega.guardar_enruta(activity)
                    activity.headerView?.findViewById<Button>(R.id.rutaButton)?.text = "Iniciar ruta"
                    activity.showSnackBarMessage("Ruta cancelada")
                    activity.cancel_ruta()
                    val result = Intent(Constants.kLoadRecyclerView)
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(result)
                }
                builder.show()
            } else {
                var show = false
                // A null dbManager makes this comparison false, so the route starts without
                // asking.
                if (Constants.dbManager?.areRutasInProcess(currentEntrega.lugar_entrega_id) == true)
                    show = true
                if (show) {
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle("Tienes otra ruta en proceso")
                    builder.setMessage("Deseas cancelarla para iniciar la ruta con este cliente")
                    builder.setPositiveButton("Aceptar") { _, _ ->
                        for (cliente in Usuario.clientes) {
                            cliente.en_ruta = false
                            cliente.guardar_enruta(activity)
                        }
                        currentEntrega.en_ruta = true
                        currentEntrega.guardar_enruta(activity)
                        activity.headerView?.findViewById<Button>(R.id.rutaButton)?.text = "En ruta"
                        activity.showSnackBarMessage("Iniciando ruta")
                        activity.set_ruta()
                        val result = Intent(Constants.kLoadRecyclerView)
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(result)
                    }
                    builder.setNegativeButton("Cancelar") { _, _ -> }
                    builder.show()
                } else {
                    currentEntrega.en_ruta = true
                    currentEntrega.guardar_enruta(activity)
                    activity.headerView?.findViewById<Button>(R.id.rutaButton)?.text = "En ruta"
                    activity.set_ruta()
                    activity.showSnackBarMessage("Iniciando ruta")
                    val result = Intent(Constants.kLoadRecyclerView)
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(result)
                }
            }
        } else {
            // Nothing changes here, because the route can only start after the partidas are
            // accepted.
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("Necesitas aceptar las partidas")
            builder.setMessage("Es necesario aceptar las partidas en almacen para iniciar ruta")
            builder.setPositiveButton("Aceptar") { _, _ -> }
            builder.show()
        }
    }
}
