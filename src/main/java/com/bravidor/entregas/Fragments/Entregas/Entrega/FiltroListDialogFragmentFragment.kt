/*
 * Bottom sheet that lists the titles in CatalogsManager.entregas_filter_array and hands the tapped
 * Filtro to a FiltroListener. Like the date list, it reuses the layout_causa row. Its adapter
 * reads the shared array directly for count, binding and clicks instead of keeping a copy.
 * setOnFiltroListener installs the listener, and onDetach drops it, so taps after detaching go
 * nowhere.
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
import com.bravidor.entregas.ModelDB.Managers.Filtro
import com.bravidor.entregas.R
import kotlinx.android.synthetic.main.fragment_filtrolistdialogfragment.*

class FiltroListDialogFragmentFragment : BottomSheetDialogFragment() {

    // Assigned in onViewCreated; because it is lateinit, reading it earlier throws.
    private lateinit var adapter : FiltroAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_filtrolistdialogfragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = FiltroAdapter()
        filtroRecyclerView.layoutManager = LinearLayoutManager(parentFragment?.context, LinearLayoutManager.VERTICAL, false)
        filtroRecyclerView.adapter = adapter
    }

    interface FiltroListener {
        fun onFiltroClicked(filtro: Filtro)
    }

    private var mListener: FiltroListener? = null

    fun setOnFiltroListener(listener: FiltroListener) {
        mListener = listener
    }

    override fun onDetach() {
        mListener = null
        super.onDetach()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var mView: View? = view
        var textView: TextView? = null

        init {
            // The row layout is layout_causa, so the title view keeps that layout's textViewCausa
            // id.
            textView = view.findViewById(R.id.textViewCausa)
        }
    }

    inner class FiltroAdapter : RecyclerView.Adapter<ViewHolder>() {

        override fun onCreateViewHolder (parent: ViewGroup, viewType: Int): ViewHolder {
            val view = View.inflate(parent.context, R.layout.layout_causa, null)
            val holder = ViewHolder(view)
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The index comes from the holder at tap time, and only values below the
                    // current array size reach the listener, so taps on rows past a shortened
                    // array are dropped.
                    if (CatalogsManager.entregas_filter_array.size > holder.adapterPosition) {
                        mListener?.onFiltroClicked(CatalogsManager.entregas_filter_array.get(holder.adapterPosition))
                    }
                }
            })
            return holder
        }

        override fun onBindViewHolder (holder: ViewHolder, position: Int) {
            holder.textView?.text = CatalogsManager.entregas_filter_array.get(position).titulo
        }

        override fun getItemCount(): Int {
            return CatalogsManager.entregas_filter_array.size
        }

    }
}
