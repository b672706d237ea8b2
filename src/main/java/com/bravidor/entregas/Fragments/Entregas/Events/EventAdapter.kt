/*
 * Shows a list of Evento rows, each with a title and an icon loaded by Glide. Taps go to an
 * EventLisner, and myEvento keeps the last Evento tapped. When a row is bound, it shows a check if
 * its tipo_evento_id equals the one in myEvento.
 */
package com.bravidor.entregas.Fragments.Entregas.Events

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bravidor.entregas.ModelDB.Items.Evento
import com.bravidor.entregas.R

class EventAdapter (context: Context?, dataSource: ArrayList<Evento>): RecyclerView.Adapter<EventViewHolder>() {

    var myContext: Context? = null
    var dataSource: ArrayList<Evento>
    var listener: EventLisner? = null

    /**
     * The selection is matched by tipo_evento_id, so every row sharing that id is checked. The
     * click handler does not rebind rows, so callers must refresh the list to move the check.
     */
    var myEvento: Evento? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventViewHolder {
        val view = View.inflate(myContext, R.layout.layout_event_item,null)
        val vh = EventViewHolder(view)

        val onClickListener = View.OnClickListener {
            val itemPosition = vh.adapterPosition
            // adapterPosition is NO_POSITION while an item is being removed or waits for layout,
            // and the size check keeps the index in range.
            if (itemPosition != RecyclerView.NO_POSITION && dataSource.size > itemPosition) {
                // The listener runs before myEvento is updated, so it still sees the previous
                // selection.
                listener?.eventClicked(dataSource[itemPosition])
                myEvento = dataSource[itemPosition]
            }
        }
        view.setOnClickListener(onClickListener)

        return vh
    }

    init {
        myContext = context
        this.dataSource = dataSource
    }

    override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
        val evento = dataSource[position]
        holder.eventTitleTV?.text = evento.tipo_evento

        if (myContext != null) {
            Glide.with(myContext!!)
                .load(evento.icono)
                .into(holder.eventIcon!!)
        }

        if (myEvento != null && evento.tipo_evento_id == myEvento!!.tipo_evento_id) {
            holder.eventCheck?.visibility = View.VISIBLE
        } else {
            holder.eventCheck?.visibility = View.INVISIBLE
        }
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }
}
