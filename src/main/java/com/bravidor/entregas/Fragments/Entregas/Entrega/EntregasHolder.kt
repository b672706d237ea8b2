/*
 * ViewHolder that keeps its row view as customView for the adapter to fill.
 */
package com.bravidor.entregas.Fragments.Entregas.Entrega

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class EntregasHolder(view: View) : RecyclerView.ViewHolder(view) {

    var customView: View? = view

}
