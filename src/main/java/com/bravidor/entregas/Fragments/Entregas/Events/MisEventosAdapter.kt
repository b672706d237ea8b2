/*
 * Turns each Evento in a list into a row showing its type, observations, formatted date and an
 * icon loaded with Glide. The list is the caller's own ArrayList, so the caller changes it and
 * then calls notifyDataSetChanged; getItemCount reads its size directly.
 */
package com.bravidor.entregas.Fragments.Entregas.Events

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bravidor.entregas.ModelDB.Items.Evento
import com.bravidor.entregas.R
import com.bravidor.entregas.Utility.TimeUtility

import java.util.ArrayList

class MisEventosAdapter(context: Context?, dataSource: ArrayList<Evento>): RecyclerView.Adapter<MiEventoViewHolder>(){

    var dataSource : ArrayList<Evento>
    var myContext : Context? = null
    var listener : EventLisner? = null
    var myEvento : Evento? = null

    init{
        this.dataSource = dataSource
        this.myContext = context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MiEventoViewHolder {
        // Inflating with a null parent means the parent's layout params are not applied to the
        // row's root view.
        val view = View.inflate(this.myContext, R.layout.layout_my_event_item, null)
        val viewHolder = MiEventoViewHolder(view)
        view.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // adapterPosition is -1 (NO_POSITION) when the holder is not currently bound to an
                // item.
                val position = viewHolder.adapterPosition
                if (position != -1) {
                    dataSource.size
                }
            }
        })
        return viewHolder
    }

    override fun onBindViewHolder(holder: MiEventoViewHolder, position: Int) {
        val evento = this.dataSource[position]

        if (holder.myeventTitleTV != null) {
            holder.myeventTitleTV?.text = evento.tipo_evento
        }
        if (holder.myeventObservaTV != null) {
            holder.myeventObservaTV?.text = "Observaciones: " + evento.observa
        }

        val timeUtility = TimeUtility()
        // unix_time is widened to Long before TimeUtility formats it into the date text.
        val fecha = timeUtility.timeString(evento.unix_time.toLong())
        if (holder.myEventofechaTV != null) {
            holder.myEventofechaTV?.text = "Fecha: " + fecha
        }

        // The icon is loaded only when both a context and the ImageView exist; the !! relies on
        // that check.
        if (this.myContext != null && holder.myeventIcon != null) {
            Glide.with(this.myContext!!).load(evento.icono).into(holder.myeventIcon!!)
        }
    }

    override fun getItemCount(): Int {
        return this.dataSource.size
    }

}
