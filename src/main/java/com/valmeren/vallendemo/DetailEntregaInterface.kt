/*
 * Callbacks from the rows of a delivery's detail list: item taps, item and document checks, camera
 * taps and rejection-photo taps.
 */
package com.valmeren.vallendemo

import com.bravidor.entregas.ModelDB.Items.Documento
import com.bravidor.entregas.ModelDB.Items.Partida

interface DetailEntregaInterface {
    fun partidaPressed(partida: Partida)
    fun partidaChecked(partida: Partida)
    fun documentoChecked(documento: Documento)
    fun cameraPressed(partida: Partida)
    fun photoRechazadaPressed(partida: Partida)
}
