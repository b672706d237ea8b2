/*
 * Binds each Evento in the caller's list to a task row showing its type, the boss's observations,
 * a status text and a date with who assigned it. Row taps are passed to a TareasListener. The list
 * is shared by reference with the caller, who must call notify methods after changing it.
 */
package com.bravidor.entregas.Fragments.Entregas.Events

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bravidor.entregas.ModelDB.Items.Evento
import com.bravidor.entregas.R
import com.bravidor.entregas.Utility.TimeUtility

import java.util.ArrayList

class MisTareasAdapter(context: Context?, dataSource: ArrayList<Evento>): RecyclerView.Adapter<MiTareaViewHolder>(){

    var dataSource : ArrayList<Evento>
    var myContext : Context? = null
    /**
     * The caller sets this after construction; taps are ignored while it is null.
     */
    var listener : TareasListener? = null

    var myEvento : Evento? = null

    init{
        this.dataSource = dataSource
        this.myContext = context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MiTareaViewHolder {
        val view = View.inflate(this.myContext, R.layout.layout_my_tarea, null)
        val viewHolder = MiTareaViewHolder(view)
        view.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                var position= viewHolder.adapterPosition
                // This guards against -1 (an unbound holder) and against a position past the end
                // when the list shrank before the rows were rebound.
                if (position != -1 && dataSource.size > position) {
                    if (listener != null) {
                        val evento = dataSource[position]

                        listener!!.eventClicked(evento)
                    }
                }
            }
        })
        return viewHolder
    }

    override fun onBindViewHolder(holder: MiTareaViewHolder, position: Int) {
        val evento = this.dataSource[position]

        if (holder.myeventTitleTV != null) {
            holder.myeventTitleTV?.text = evento.tipo_evento
        }
        if (holder.myeventObservaTV != null) {
            holder.myeventObservaTV?.text = "Observaciones: " + evento.observa_jefe
        }

        if (holder.myEstatusTV != null) {
            holder.myEstatusTV?.text = "Estatus: " + evento.str_estatus
        }
        // Color.parseColor throws IllegalArgumentException for a string it cannot read. "#FF0000"
        // sets red, but a malformed value is swallowed, and the text keeps the color the view
        // already had.
        try {
            if (holder.myEstatusTV != null) {
                holder.myEstatusTV?.setTextColor(Color.parseColor(evento.color_estatus))
            }
        } catch (e: Exception) { }

        val timeUtility = TimeUtility()
        val fecha = timeUtility.timeString(evento.unix_time.toLong())
        if (holder.myEventofechaTV != null) {
            // The date and the assigned-by name are shown on two lines of the same TextView.
            holder.myEventofechaTV?.text = "Fecha: " + fecha + "\nAsingada por: " + evento.jefe_almacen
        }

        // Glide loads the icon only when a context and the ImageView both exist, which is what
        // makes the !! uses sound.
        if (this.myContext != null && holder.myeventIcon != null) {
            Glide.with(this.myContext!!).load(evento.icono).into(holder.myeventIcon!!)
        }
    }

    override fun getItemCount(): Int {
        return this.dataSource.size
    }

}
