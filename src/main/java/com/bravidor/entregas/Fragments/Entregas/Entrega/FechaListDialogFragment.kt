/*
 * Bottom sheet that lists the titles in CatalogsManager.fechas_entrega_array and passes the tapped
 * FechaEntrega to a FechaListener. The adapter keeps no copy of the array: its count, binding and
 * clicks all read the shared array directly, so the list shows whatever the array holds when it
 * binds. The host sets the listener through setOnFechaListener, and onDetach clears it, so taps
 * after that do nothing.
 */
package com.bravidor.entregas.Fragments.Entregas.Entrega

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.bravidor.entregas.ModelDB.Managers.CatalogsManager
import com.bravidor.entregas.ModelDB.Managers.FechaEntrega
import com.bravidor.entregas.R
import kotlinx.android.synthetic.main.fragment_fecha_list_dialog.*

class FechaListDialogFragment : BottomSheetDialogFragment() {

    // Created in onViewCreated; because it is lateinit, reading it before then throws.
    private lateinit var adapter : FechaAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_fecha_list_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = FechaAdapter()
        fechasRecyclerView.layoutManager = LinearLayoutManager(parentFragment?.context, LinearLayoutManager.VERTICAL, false)
        fechasRecyclerView.adapter = adapter
    }

    interface FechaListener {
        fun onFechaClicked(fechaEntrega: FechaEntrega)
    }

    private var mListener: FechaListener? = null

    fun setOnFechaListener(listener: FechaListener) {
        mListener = listener
    }

    override fun onDetach() {
        mListener = null
        super.onDetach()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var mView: View? = view
        var textViewCausa: TextView? = null

        /**
         * The text view is looked up once per holder here, so binding only has to set the text.
         */
        init {
            textViewCausa = view.findViewById(R.id.textViewCausa)
        }
    }

    inner class FechaAdapter : RecyclerView.Adapter<ViewHolder>() {

        override fun onCreateViewHolder (parent: ViewGroup, viewType: Int): ViewHolder {
            val view = View.inflate(parent.context, R.layout.layout_causa, null)
            val holder = ViewHolder(view)
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The position is read at tap time and used only when it is below the array's
                    // current size, so a tap on a row whose index has fallen off a shrunk array is
                    // ignored.
                    if (CatalogsManager.fechas_entrega_array.size > holder.adapterPosition) {
                        mListener?.onFechaClicked(CatalogsManager.fechas_entrega_array.get(holder.adapterPosition))
                    }
                }
            })
            return holder
        }

        override fun onBindViewHolder (holder: ViewHolder, position: Int) {
            holder.textViewCausa?.text = CatalogsManager.fechas_entrega_array.get(position).titulo
        }

        override fun getItemCount(): Int {
            return CatalogsManager.fechas_entrega_array.size
        }

    }

}
