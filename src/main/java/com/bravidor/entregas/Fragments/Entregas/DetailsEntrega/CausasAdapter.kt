/*
 * Shows a list of Causa items in a RecyclerView, with one row per entry of dataSource that
 * displays its descripcion. Each holder gets a click handler when it is created. The handler looks
 * up the row's current adapter position and passes that Causa to the listener set through
 * setCausasListener. The listener may be set after construction, and taps before then do nothing.
 */
package com.bravidor.entregas.Fragments.Entregas.DetailsEntrega

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bravidor.entregas.R

class CausasAdapter: RecyclerView.Adapter<CausasAdapter.CausasHolder> {

    var listener: CausasListener? = null
    var dataSource: ArrayList<Causa> = ArrayList()
    var context: Context? = null

    constructor(context: Context, dataSource: ArrayList<Causa>): super() {
        this.dataSource = dataSource
        this.context = context
    }

    fun setCausasListener(listener: CausasListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CausasAdapter.CausasHolder {
        val view = View.inflate(context, com.bravidor.entregas.R.layout.layout_causa, null)
        val holder = CausasHolder(view)
        // The handler reads adapterPosition at tap time instead of capturing position, so it
        // follows rows that move after the holder is created.
        holder.holderView?.setOnClickListener {
            listener?.causaPressed(dataSource[holder.adapterPosition])
        }
        return holder
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    override fun onBindViewHolder(holder: CausasAdapter.CausasHolder, position: Int) {
        holder.textViewCausa?.text = dataSource[position].descripcion
    }

    class CausasHolder(view: View): RecyclerView.ViewHolder(view) {
        var holderView: View? = view
        var textViewCausa: TextView? = view.findViewById<TextView>(com.bravidor.entregas.R.id.textViewCausa)
    }

    interface CausasListener {
        fun causaPressed(causa: Causa)
    }
}
