/*
 * Callback that receives the Evento a user tapped in EventAdapter.
 */
package com.bravidor.entregas.Fragments.Entregas.Events

import com.bravidor.entregas.ModelDB.Items.Evento

interface EventLisner {
    fun eventClicked(evento: Evento)
}
