/*
 * Holds the views of one event row, looked up once at creation so that MisEventosAdapter can fill
 * them on each bind; any field is null if the inflated layout lacks that id.
 */
package com.bravidor.entregas.Fragments.Entregas.Events

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bravidor.entregas.R

class MiEventoViewHolder(view: View): RecyclerView.ViewHolder(view) {
    var myeventTitleTV: TextView? = view.findViewById<TextView>(R.id.myeventTitleTV)
    var myeventIcon: ImageView? = view.findViewById<ImageView>(R.id.myeventIcon)
    var myeventObservaTV: TextView? = view.findViewById<TextView>(R.id.myeventObservaTV)
    var myEventofechaTV: TextView? = view.findViewById<TextView>(R.id.myEventofechaTV)

}
