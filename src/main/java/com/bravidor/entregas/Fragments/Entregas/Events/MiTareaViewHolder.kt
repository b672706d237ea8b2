/*
 * Holds the views of one task row for MisTareasAdapter, looked up once when the row is created;
 * myEstatusTV is bound to the statusTV id, and a field is null if the layout lacks its id.
 */
package com.bravidor.entregas.Fragments.Entregas.Events

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bravidor.entregas.R

class MiTareaViewHolder(view: View): RecyclerView.ViewHolder(view) {
    var myeventTitleTV: TextView? = view.findViewById<TextView>(R.id.myeventTitleTV)
    var myeventIcon: ImageView? = view.findViewById<ImageView>(R.id.myeventIcon)
    var myeventObservaTV: TextView? = view.findViewById<TextView>(R.id.myeventObservaTV)
    var myEventofechaTV: TextView? = view.findViewById<TextView>(R.id.myEventofechaTV)
    var myEstatusTV: TextView? = view.findViewById<TextView>(R.id.statusTV)
}
