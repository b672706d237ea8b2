/*
 * Callback through which the tareas list reports a tapped Evento.
 */
package com.bravidor.entregas.Fragments.Entregas.Events

import com.bravidor.entregas.ModelDB.Items.Evento

interface TareasListener {
    fun eventClicked(evento: Evento)
}
