/*
 * Callback through which a list reports the Cliente whose row was tapped.
 */
package com.bravidor.entregas.Fragments.Entregas.Entrega

import com.bravidor.entregas.ModelDB.Items.Cliente

interface RecyclerAdapterListener {
    fun recyclerViewClicked(entrega: Cliente)
}
