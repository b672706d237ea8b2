/*
 * Binds a list of Cliente deliveries to entrega_layout rows and reports row taps to a
 * RecyclerAdapterListener set through setAdapterListener. The click handler is attached once per
 * holder in onCreateViewHolder. It looks the item up by the holder's position at tap time, so it
 * follows later list changes, and a stale position sends a reload broadcast instead. Binding fills
 * the texts, a status icon and the route button from the item and from Usuario.fechaEntrega.
 */
package com.bravidor.entregas.Fragments.Entregas.Entrega

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.bravidor.entregas.ModelDB.Items.Cliente
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.R
import com.bravidor.entregas.Utility.Constants
import com.bravidor.entregas.Utility.LogUtility
import kotlinx.android.synthetic.main.entrega_layout.view.*

class EntregasAdapter (context: Context, var dataSource: ArrayList<Cliente>) :
    RecyclerView.Adapter<EntregasHolder>() {

    // Nullable copy of the constructor context, used to inflate rows and, only when non-null, to
    // send the reload broadcast.
    var context: Context? = context

    // Optional; while it is null, taps on valid rows are only logged.
    var listener: RecyclerAdapterListener? = null

    fun setAdapterListener(listener: RecyclerAdapterListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder (parent: ViewGroup, viewType: Int): EntregasHolder {
        val view = View.inflate(context, R.layout.entrega_layout, null)
        val holder = EntregasHolder(view)
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val position = holder.adapterPosition
                // adapterPosition can be past the end (or -1) once the list changed after binding;
                // only an index from 0 and below the size is read, otherwise a reload broadcast is
                // sent.
                if (position != RecyclerView.NO_POSITION && dataSource.size > position) {
                    val item = dataSource.get(position)
                    LogUtility.logMessage("Cliente: " + item.cliente +  ", " + item.cliente_id)
                    listener?.let {
                        it.recyclerViewClicked(item)
                    }
                } else if (context != null) {
                    // Position no longer in the list: ask for the deliveries to be reloaded
                    val intent = Intent(Constants.kLoadEntregasFromServer)
                    LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent)
                }
            }
        })
        return holder
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    override fun onBindViewHolder (holder: EntregasHolder, position: Int) {
        // set the data in items
        val item = dataSource.get(position)
        // Writes the bound index back onto the item, so each Cliente carries the row index it was
        // last drawn at.
        item.posicion = position
        holder.customView?.customerTV?.text = item.cliente
        holder.customView?.addressTV?.text = item.direccion
        holder.customView?.documentTV?.text = item.documentos.size.toString()
        holder.customView?.partidasTV?.text = item.partidasCount.toString()

        // The row counter is one-based: position 0 shows "1" and position 4 shows "5".
        holder.customView?.counterTV?.text = (position + 1).toString()
        holder.customView?.entregaValueTV?.text = item.lugar_entrega_id.toString()
        // Three states: not accepted shows the progress icon, accepted but not delivered shows the
        // truck, and accepted and delivered shows the gray check mark.
        if (item.isAceptada) {
            if (item.isEntregada) {
                holder.customView?.estatusEntregaImageView?.setImageResource(R.drawable.icon_check_mark_gray)
            } else {
                holder.customView?.estatusEntregaImageView?.setImageResource(R.drawable.icon_truck)
            }
        } else {
            holder.customView?.estatusEntregaImageView?.setImageResource(R.drawable.icon_progress)
        }

        // Every branch sets both visibility and text, so a recycled row never keeps the previous
        // item's button. The button is visible only when fechaEntrega is empty and the item is
        // en_ruta.
        if (Usuario.fechaEntrega == "") {
            if (item.en_ruta) {
                holder.customView?.rutaButton?.visibility = View.VISIBLE
                holder.customView?.rutaButton?.text = "En ruta"
            } else {
                holder.customView?.rutaButton?.visibility = View.GONE
                holder.customView?.rutaButton?.text = "Iniciar ruta"
            }
        } else {
            holder.customView?.rutaButton?.visibility = View.GONE
            holder.customView?.rutaButton?.text = ""
        }
    }

}
