/*
 * Adapts a list of Documento objects for an expandable list: each document is a group row and its
 * partidas are the child rows. Which layout and which controls are shown depends on the shared
 * currentEntrega flags. When the delivery is not accepted, the list is in warehouse mode and
 * orange checkboxes toggle checkAlmacen. When it is accepted but not delivered, the list is in
 * client mode and green checkboxes set checkCliente. When it is delivered, the rows only display
 * both states. Every state change made here sends a kUpdateDocumentosPartidasRecyclerView local
 * broadcast, while actions that need screen-level handling go to the DetailEntregaInterface
 * listener.
 */
package com.valmeren.vallendemo

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bravidor.entregas.ModelDB.Items.Documento
import com.bravidor.entregas.ModelDB.Items.Partida
import com.bravidor.entregas.R
import com.bravidor.entregas.Utility.Constants
import com.bravidor.entregas.Utility.currentEntrega

/**
 * Each getGroupView and getChildView call inflates a new view and does not reuse convertView, so
 * the click listeners always capture the documento or partida for the position being drawn.
 */
class DetailsEntregaAdapter(dataSource: ArrayList<Documento>, context: Context): BaseExpandableListAdapter() {

    /**
     * Groups and children are read from this list by position, so replacing it should be followed
     * by a data-set-changed notification so the list does not ask for old positions.
     */
    var dataSource: List<Documento> = dataSource
    var context: Context? = context

    /**
     * Stays null until setOnEntregaListener is called; every use goes through ?., so clicks that
     * only delegate to the listener do nothing before then.
     */
    private var detailListener: DetailEntregaInterface? = null

    fun setOnEntregaListener(listener: DetailEntregaInterface) {
        detailListener = listener
    }

    override fun getGroup(groupPosition: Int): Any {
        return dataSource[groupPosition]
    }

    /**
     * Chooses one of three header layouts from currentEntrega (almacen, cliente or entregado),
     * fills the document fields, and then sets the status icons from the partida check predicates
     * on Documento.
     */
    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        val documento = dataSource[groupPosition]

        var headerView: View? = null

        //Modo ALMACEN o CLIENTE
        if(currentEntrega.isAceptada) {

            //Si fue aceptada, esta entregada
            if (currentEntrega.isEntregada) {
                // Delivered mode is read-only: it shows the warehouse result and the client result
                // side by side, and no click listeners are attached.
                headerView = View.inflate(context, R.layout.layout_documento_header_entregado, null)

                //almacen labels
                val checkAlmacenValueTextView = headerView?.findViewById<TextView>(R.id.checkAlmacenTV)
                val checkAlmacenImageView = headerView?.findViewById<ImageView>(R.id.checkAlmacen)
                val fechaValueTextView = headerView?.findViewById<TextView>(R.id.fechaValueTV)
                val folioValueTextView = headerView?.findViewById<TextView>(R.id.folioValueTV)
                val documentoValueTextView = headerView.findViewById<TextView>(R.id.documentoValueTV)
                val tipoValueTextView = headerView?.findViewById<TextView>(R.id.tipoValueTV)
                val partidasValueTextView = headerView?.findViewById<TextView>(R.id.partidasValueTV)
                val selectedValueTextView = headerView?.findViewById<TextView>(R.id.seleccionadasValueTV)

                //SEt Text
                fechaValueTextView?.text = documento.fecha_asignacion.toString()
                folioValueTextView?.text = documento.folio.toString()
                documentoValueTextView?.text = documento.documento.toString()
                tipoValueTextView?.text = documento.tipo.toString()
                partidasValueTextView?.text = documento.partidas.size.toString()
                selectedValueTextView?.text = documento.partidasSeleccionadasEnCliente.toString()

                //Cliente label
                val checkClienteValueTextView = headerView?.findViewById<TextView>(R.id.checkClienteTV)
                val checkClienteImageView = headerView?.findViewById<ImageView>(R.id.checkCliente)

                //almacen
                if (documento.partidasAlmacenArePartiallyChecked()) {
                    checkAlmacenImageView?.setImageResource(R.drawable.icon_partial)
                    checkAlmacenValueTextView?.text = "Aceptada"
                }
                if (documento.partidasAlmacenAreChecked()) {
                    checkAlmacenImageView?.setImageResource(R.drawable.icon_check_white)
                    checkAlmacenValueTextView?.text = "Aceptada"
                }
                if (documento.partidasAlmacenAreUnChecked()) {
                    checkAlmacenImageView?.setImageResource(R.drawable.icon_close_white)
                    checkAlmacenValueTextView?.text = "Rechazado"
                }

                //Cliente
                if (documento.partidasClienteArePartiallyChecked()) {
                    checkClienteValueTextView?.text = "Entregado"
                    checkClienteImageView?.setImageResource(R.drawable.icon_partial)
                }
                if (documento.partidasClienteAreChecked()) {
                    // A document whose partidas are all client-checked is still shown as rejected
                    // when none of its partidas passed the warehouse check.
                    if (documento.partidasAlmacenAreUnChecked()) {
                        checkClienteImageView?.setImageResource(R.drawable.icon_close_white)
                        checkClienteValueTextView?.text = "Rechazado"
                    }
                    else {
                        checkClienteValueTextView?.text = "Entregado"
                        checkClienteImageView?.setImageResource(R.drawable.icon_check_white)
                    }
                }
                if (documento.partidasClienteAreUnChecked()) {
                    checkClienteImageView?.setImageResource(R.drawable.icon_close_white)
                    checkClienteValueTextView?.text = "Rechazado"
                }
            }
            else {
                // A document that the warehouse rejected entirely gets the read-only entregado
                // header even in client mode, so it offers no client checkbox.
                if (documento.partidasAlmacenAreUnChecked()) {
                    headerView = View.inflate(context, R.layout.layout_documento_header_entregado, null)
                }
                else {
                    headerView = View.inflate(context, R.layout.layout_documento_header_cliente, null)
                }

                //almacen label
                val checkAlmacenValueTextView = headerView?.findViewById<TextView>(R.id.checkAlmacenTV)
                val checkAlmacenImageView = headerView?.findViewById<ImageView>(R.id.checkAlmacen)

                val checkClienteImageView = headerView?.findViewById<ImageView>(R.id.checkCliente)
                val checkBoxCliente = headerView?.findViewById<ImageView>(R.id.checkBoxDocumentoCliente)

                val fechaValueTextView = headerView?.findViewById<TextView>(R.id.fechaValueTV)
                val folioValueTextView = headerView?.findViewById<TextView>(R.id.folioValueTV)
                val documentoValueTextView = headerView.findViewById<TextView>(R.id.documentoValueTV)
                val tipoValueTextView = headerView?.findViewById<TextView>(R.id.tipoValueTV)
                val partidasValueTextView = headerView?.findViewById<TextView>(R.id.partidasValueTV)
                val selectedValueTextView = headerView?.findViewById<TextView>(R.id.seleccionadasValueTV)

                //SEt Text
                fechaValueTextView?.text = documento.fecha_asignacion.toString()
                folioValueTextView?.text = documento.folio.toString()
                documentoValueTextView?.text = documento.documento.toString()
                tipoValueTextView?.text = documento.tipo.toString()
                partidasValueTextView?.text = documento.partidas.size.toString()
                selectedValueTextView?.text = documento.partidasSeleccionadasEnCliente.toString()

                // The green checkbox shows partial, full or no client selection, based on the same
                // Documento predicates.
                if(documento.partidasClienteArePartiallyChecked())
                    checkBoxCliente?.setImageResource(R.drawable.icon_partialcheck_green)

                if (documento.partidasClienteAreChecked())
                    checkBoxCliente?.setImageResource(R.drawable.icon_check_green)

                if (documento.partidasClienteAreUnChecked()) {
                    checkBoxCliente?.setImageResource(R.drawable.icon_uncheck_green)
                    checkClienteImageView?.setImageResource(R.drawable.icon_close_white)
                }

                //Almacen check icon

                if (documento.partidasAlmacenArePartiallyChecked()) {
                    checkAlmacenImageView?.setImageResource(R.drawable.icon_partial)
                    checkAlmacenValueTextView?.text = "Aceptado"
                }

                if (documento.partidasAlmacenAreChecked()) {
                    checkAlmacenImageView?.setImageResource(R.drawable.icon_check_white)
                    checkAlmacenValueTextView?.text = "Aceptado"
                }

                if (documento.partidasAlmacenAreUnChecked()) {
                    checkAlmacenImageView?.setImageResource(R.drawable.icon_close_white)
                    checkAlmacenValueTextView?.text = "Rechazado"

                }

                //Document check
                checkBoxCliente?.setOnClickListener( object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // A partly or fully client-checked document is passed to the listener
                        // rather than changed here, and only a fully unchecked document is checked
                        // directly through check_cliente(true).
                        if (documento.partidasClienteArePartiallyChecked()) {
                            detailListener?.documentoChecked(documento)
                        } else if (documento.checkCliente) {
                            detailListener?.documentoChecked(documento)
                        } else {
                            documento.check_cliente(true)
                        }

                        // The broadcast is sent after every tap, including the cases handed to the
                        // listener, so the receiver refreshes the partida rows and counters.
                        context?.let {
                            val intent = Intent(Constants.kUpdateDocumentosPartidasRecyclerView)
                            LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
                        }
                    }
                })
            }
        }
        else {
            //Reference
            headerView = View.inflate(context, R.layout.layout_documento_header_almacen, null)

            //Inside the Header are this vars
            val checkBoxAlmacen = headerView.findViewById<ImageView>(R.id.checkBoxDocumentoAlmacen)
            // In warehouse mode the selected counter shows partidasSeleccionadasEnAlmacen, while
            // the client-mode headers show partidasSeleccionadasEnCliente.
            val fechaValueTextView = headerView?.findViewById<TextView>(R.id.fechaValueTV)
            val folioValueTextView = headerView.findViewById<TextView>(R.id.folioValueTV)
            val documentoValueTextView = headerView.findViewById<TextView>(R.id.documentoValueTV)
            val tipoValueTextView = headerView.findViewById<TextView>(R.id.tipoValueTV)
            val partidasValueTextView = headerView.findViewById<TextView>(R.id.partidasValueTV)
            val selectedValueTextView = headerView.findViewById<TextView>(R.id.seleccionadasValueTV)

            //SEt Text
            fechaValueTextView?.text = documento.fecha_asignacion.toString()
            folioValueTextView?.text = documento.folio.toString()
            documentoValueTextView?.text = documento.documento.toString()
            tipoValueTextView?.text = documento.tipo.toString()
            partidasValueTextView?.text = documento.partidas.size.toString()
            selectedValueTextView?.text = documento.partidasSeleccionadasEnAlmacen.toString()

            // The orange document checkbox reflects the warehouse check state of all its partidas:
            // partial, all checked or none checked.
            if (documento.partidasAlmacenArePartiallyChecked())
                checkBoxAlmacen?.setImageResource(R.drawable.icon_partialcheck_orange)

            if (documento.partidasAlmacenAreChecked())
                checkBoxAlmacen?.setImageResource(R.drawable.icon_check_orange)

            if (documento.partidasAlmacenAreUnChecked())
                checkBoxAlmacen?.setImageResource(R.drawable.icon_uncheck_orange)


            //Document check
            checkBoxAlmacen?.setOnClickListener( object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // A tap clears the warehouse check for the whole document when any partida is
                    // checked, and sets it for all of them only when none are; for example, with 2
                    // of 5 checked, one tap clears all 5 and a second tap checks all 5.
                    if (documento.partidasAlmacenArePartiallyChecked()) {
                        documento.check_almacen(false)
                    } else if (documento.checkAlmacen) {
                        documento.check_almacen(false)
                    } else {
                        documento.check_almacen(true)
                    }

                    context?.let {
                        val intent = Intent(Constants.kUpdateDocumentosPartidasRecyclerView)
                        LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
                    }

                }
            })
        }


        // headerView is assigned on every branch above, so a header view is always returned.
        return headerView
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // The number of child rows equals the number of partidas in that document, so an empty
        // partidas list gives a group with no children.
        return dataSource[groupPosition].partidas.size
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return dataSource[groupPosition].partidas[childPosition]
    }

    override fun getGroupId(groupPosition: Int): Long {
        // The group ID comes from the document's own id, but hasStableIds returns false, so the
        // list does not rely on these IDs staying the same across data changes.
        return dataSource[groupPosition].id.toLong()
    }

    /**
     * Builds a partida row whose layout depends on the same currentEntrega modes as the header.
     * All branches then share the common clave, quantity, description and color fields, which are
     * set at the end.
     */
    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val partida = dataSource[groupPosition].partidas[childPosition]

        var childView: View? = null
        if(currentEntrega.isAceptada) {
            if (currentEntrega.isEntregada) {

                // In delivered mode, a partida the warehouse rejected shows a cross in both
                // columns whatever its client flag is; otherwise the client column shows a check
                // or a cross.
                childView = View.inflate(context, R.layout.layout_partida_row_entregado, null)

                val checkAlmacenImageView = childView.findViewById<ImageView>(R.id.checkAlmacen)
                val checkClienteImageView = childView.findViewById<ImageView>(R.id.checkCliente)

                if(partida.checkAlmacen) {
                    checkAlmacenImageView.setImageResource(R.drawable.icon_check_arrow)
                    if(partida.checkCliente) {
                        checkClienteImageView.setImageResource(R.drawable.icon_check_arrow)
                    }
                    else {
                        checkClienteImageView.setImageResource(R.drawable.icon_close)
                    }
                }
                else {
                    checkAlmacenImageView.setImageResource(R.drawable.icon_close)
                    checkClienteImageView.setImageResource(R.drawable.icon_close)
                }
                //entregado
            }
            else {
                //cliente
                var imageView: ImageView? = null
                // The client-mode layout is chosen per partida: a client-checked partida uses the
                // cliente row, one accepted by the warehouse but not by the client uses the
                // rechazada row, and one rejected by the warehouse uses the entregado row.
                if(partida.checkCliente) {
                    childView = View.inflate(context, R.layout.layout_partida_row_cliente, null)
                }
                else if (partida.checkAlmacen) {
                    childView = View.inflate(context, R.layout.layout_partida_row_cliente_rechazada, null)
                }
                else {
                    childView = View.inflate(context, R.layout.layout_partida_row_entregado, null)
                    // Only the entregado-row case keeps this reference, so that the client column
                    // can show a cross further down.
                    imageView = childView.findViewById<ImageView>(R.id.checkCliente)
                }

                //ui
                val checkBoxAlmacen = childView.findViewById<ImageView>(R.id.checkAlmacen)

                val checkBoxClienteImageView = childView.findViewById<ImageView>(R.id.checkBoxPartidaCliente)
                val cameraImageView = childView?.findViewById<ImageView>(R.id.cameraImageView)
                val partidaPhotoImageView = childView?.findViewById<ImageView>(R.id.partidaPhotoImageView)
                val causaNoEntregaTextView = childView?.findViewById<TextView>(R.id.causaNoEntregaTextView)

                //Camera
                cameraImageView?.let { element ->
                    element?.let {
                        // The camera button does nothing here besides handing the partida to the
                        // listener.
                        it.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                detailListener?.cameraPressed(partida)
                            }
                        })
                    }
                }

                // Rejected row: show the photo and the reason it wasn't delivered
                if (!partida.checkCliente) {
                    // If no photo has been taken, the photo view keeps the image defined in its
                    // layout, while the reason text is still set.
                    if (partida.bitmap != null) {
                        partidaPhotoImageView?.setImageBitmap(partida.bitmap)
                    }
                    causaNoEntregaTextView?.text = partida.causa_noentrega
                }

                if (partidaPhotoImageView != null) {
                    // Tapping the photo reaches the listener only when a bitmap exists, so an
                    // empty photo slot ignores taps.
                    partidaPhotoImageView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            if (partida.bitmap != null) {
                                detailListener?.photoRechazadaPressed(partida)
                            }
                        }
                    })
                }

                // Only partidas that the warehouse accepted get a clickable client checkbox; a
                // partida the warehouse rejected cannot be marked as delivered.
                if (partida.checkAlmacen) {
                    checkBoxAlmacen?.setImageResource(R.drawable.icon_check_arrow)
                    if (partida.checkCliente)
                        checkBoxClienteImageView?.setImageResource(R.drawable.icon_check_green)
                    else
                        checkBoxClienteImageView?.setImageResource(R.drawable.icon_uncheck_green)

                    checkBoxClienteImageView?.setOnClickListener( object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            // An already-delivered partida is passed to the listener to decide on.
                            // An unchecked one is checked here, and only that branch sends the
                            // refresh broadcast, unlike the document checkbox, which always sends
                            // it.
                            if (partida.checkCliente) {
                                detailListener?.partidaChecked(partida)
                            } else {
                                partida.check_cliente(true)
                                context?.let {
                                    val intent = Intent(Constants.kUpdateDocumentosPartidasRecyclerView)
                                    LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
                                }
                            }
                        }
                    })
                }
                else {
                    // Warehouse-rejected partidas show crosses. imageView is non-null only when
                    // the entregado row was inflated, so the ?.let skips the other layouts.
                    checkBoxAlmacen?.setImageResource(R.drawable.icon_close)
                    checkBoxClienteImageView?.setImageResource(R.drawable.icon_close)
                    imageView?.let {
                        it.setImageResource(R.drawable.icon_close)
                    }
                }
            }
        }
        else {
            //almacen
            childView = View.inflate(context, R.layout.layout_partida_row_almacen, null)

            //inside the child
            val checkBoxAlmacen = childView.findViewById<ImageView>(R.id.checkBoxPartidaAlmacen)

            // Warehouse mode needs only the orange toggle. Each tap flips checkAlmacen on this one
            // partida and then broadcasts, so the header counters and the document checkbox are
            // redrawn.
            if (partida.checkAlmacen) {
                checkBoxAlmacen.setImageResource(R.drawable.icon_check_orange)
            } else {
                checkBoxAlmacen.setImageResource(R.drawable.icon_uncheck_orange)
            }

            checkBoxAlmacen.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (partida.checkAlmacen) {
                        partida.check_almacen(false)
                    } else {
                        partida.check_almacen(true)
                    }

                    context?.let {
                        val intent = Intent(Constants.kUpdateDocumentosPartidasRecyclerView)
                        LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
                    }
                }
            })
        }

        // These lookups do not use ?., so every row layout inflated above must contain all five
        // IDs, or the calls below fail.
        val detailArrowView = childView.findViewById<View>(R.id.detailArrowView)
        val claveTextView = childView.findViewById<TextView>(R.id.claveTV)
        val quantityTextView = childView.findViewById<TextView>(R.id.quantityTV)
        val descriptionTextView = childView.findViewById<TextView>(R.id.descriptionTV)
        val colorTextView = childView.findViewById<TextView>(R.id.colorTV)

        detailArrowView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                detailListener?.partidaPressed(partida)
            }
        })

        claveTextView.text = partida.clave
        // Quantity is shown with a fixed label, for example a cantidad of 3 is shown as "Cantidad:
        // 3".
        quantityTextView.text = "Cantidad: ${partida.cantidad}"
        descriptionTextView.text = partida.descripcion
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
        // color_codigo must be a color string it accepts, such as "#FF0000".
        colorTextView.setBackgroundColor(Color.parseColor(partida.color_codigo))

        return childView
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // The child ID is the partida's own id converted to Long, taken from the same position
        // lookup as getChild.
        return dataSource[groupPosition].partidas[childPosition].id.toLong()
    }

    override fun getGroupCount(): Int {
        return dataSource.size
    }

    /**
     * Because this returns false, the list does not treat group and child IDs as stable across
     * data changes.
     */
    override fun hasStableIds(): Boolean {
        return false
    }

    /**
     * Every child row reports itself as selectable, while the individual controls inside the row
     * handle their own clicks.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

}
