/*
 * Shows a bottom sheet with two fixed navigation choices, Google Maps at row 0 and Waze at row 1.
 * Tapping a row passes its adapter position to the listener given through setOnDirectionsListener.
 * The listener must be set before any tap counts, and onDetach clears it, so it has to be set
 * again after the fragment is attached again.
 */
package com.bravidor.entregas.Fragments.Entregas.DetailsEntrega

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.bravidor.entregas.R

class DirectionsListDialogFragment : BottomSheetDialogFragment() {
    /**
     * This is set only by setOnDirectionsListener and cleared in onDetach; while it is null, row
     * taps do nothing.
     */
    private var mListener: DirectionsListener? = null
    private var adapter: DirectionsAdapter? = null

    interface DirectionsListener {
        fun onDirectionsClicked(position: Int)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_directions_list_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.adapter = DirectionsAdapter()
        // The layout manager takes its context from the parent fragment rather than from this
        // fragment.
        requireView().findViewById<RecyclerView>(R.id.directionsRecycler).layoutManager = LinearLayoutManager(parentFragment?.context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.directionsRecycler).adapter = adapter
    }

    fun setOnDirectionsListener(listener: DirectionsListener) {
        mListener = listener
    }

    override fun onDetach() {
        mListener = null
        super.onDetach()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var mView: View? = view
        var textView: TextView? = null
        var imageView: ImageView? = null

        init {
            // Both views are looked up inside the row layout that onCreateViewHolder inflates.
            textView = view?.findViewById(R.id.textView)
            imageView = mView?.findViewById(R.id.imageView)
        }
    }

    inner class DirectionsAdapter: RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View = View.inflate(parent.context, R.layout.layout_direction, null)
            val viewHolder: ViewHolder = ViewHolder(view)
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The position is read when the tap happens, not when the holder is created,
                    // so a recycled holder reports the row it currently shows: 0 for Google Maps,
                    // 1 for Waze.
                    mListener?.onDirectionsClicked(viewHolder.adapterPosition)
                }
            })
            return viewHolder
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Each position maps to one fixed entry; a position without a case would leave the
            // holder as it was.
            when(position) {
                0 -> {
                    holder.textView?.text = "Google Maps"
                    holder.imageView?.setImageResource(R.drawable.icon_google_maps)
                }
                1 -> {
                    holder.textView?.text = "Waze"
                    holder.imageView?.setImageResource(R.drawable.icon_waze)
                }
            }
        }

        override fun getItemCount(): Int {
            // This fixed count has to match the cases handled in onBindViewHolder.
            return 2
        }
    }
}
