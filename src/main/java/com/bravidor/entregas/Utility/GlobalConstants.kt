/*
 * Process-wide mutable state holding the client, item and document being worked on, shared by any
 * code that reads or assigns these vars.
 */
package com.bravidor.entregas.Utility

import com.bravidor.entregas.ModelDB.Items.Cliente
import com.bravidor.entregas.ModelDB.Items.Documento
import com.bravidor.entregas.ModelDB.Items.Partida

var currentEntrega: Cliente = Cliente()
var currentPartida:Partida? = Partida()
var currentDocumento:Documento? = Documento()
