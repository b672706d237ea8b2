/*
 * Looks up the title, icon and check views of one event row once, so EventAdapter can reuse them
 * on every bind. Each view is null if the layout lacks its id.
 */
package com.bravidor.entregas.Fragments.Entregas.Events

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravidor.entregas.R

class EventViewHolder (view: View): RecyclerView.ViewHolder(view) {

    var eventTitleTV:   TextView?  = view.findViewById(R.id.eventTitleTV)
    var eventIcon:      ImageView? = view.findViewById(R.id.eventIcon)
    var eventCheck:     ImageView? = view.findViewById(R.id.eventCheck)
}
