/*
 * Models a delivery document holding a list of Partida lines and tracks two check flags per line,
 * read through each line's checkAlmacen and checkCliente. A Documento is built empty, from the
 * current row of a database Cursor, or from a JSONObject whose "partidas" array becomes Partida
 * objects. check_almacen and check_cliente push a flag down to every line, and the query methods
 * and computed properties read the lines back to report whether all, none, some or how many are
 * checked. The document-level flags hold no state of their own, so each read walks partidas again.
 */
package com.bravidor.entregas.ModelDB.Items

import android.database.Cursor
import com.bravidor.entregas.Database.DocumentosEnum
import com.bravidor.entregas.Utility.LogUtility
import kotlin.properties.Delegates
import org.json.JSONArray
import org.json.JSONObject

class Documento {
    var id: Long = 0

    /**
     * The observable delegate logs only when the whole list is reassigned; add calls, such as
     * those in the JSON constructor, change the list in place and log nothing.
     */
    var partidas: ArrayList<Partida> by Delegates.observable(arrayListOf<Partida>(), {
        property, oldValue, newValue ->
        LogUtility.logMessage("$property has changed from $oldValue to $newValue")
    })
    var folio: String = ""
    var almacen_id: String = ""
    var referencia_id : String = ""
    var documento: String = ""
    var tipo_documento: String = ""
    var tipo: String = ""
    var fecha_asignacion: String = ""
    var fecha: String = ""
    var cliente_id: String = ""
    var lugar_entrega_id: String = ""
    var id_chofer: Int = 0

    /**
     * Derived on every read, so it is true for a document with no partidas.
     */
    val checkAlmacen : Boolean
        get() = partidasAlmacenAreChecked()

    val checkCliente : Boolean
        get() = partidasClienteAreChecked()

    constructor() {
    }

    /**
     * Reads the row the cursor currently points at, so the caller must have moved it onto a row
     * first. Partidas are not loaded here and stay empty.
     */
    constructor(cursor: Cursor) {
        val columns = cursor.columnNames.asIterable()

        // Each field is read only if its column is in the result set, so a query selecting fewer
        // columns leaves the rest as empty strings instead of failing on a missing index.
        folio = if (columns.contains(DocumentosEnum.folio.value))
            cursor.getString(cursor.getColumnIndex(DocumentosEnum.folio.value))!! else ""

        almacen_id = if (columns.contains(DocumentosEnum.almacen_id.value))
            cursor.getString(cursor.getColumnIndex(DocumentosEnum.almacen_id.value))!! else ""

        referencia_id = if (columns.contains(DocumentosEnum.referencia_id.value))
            cursor.getString(cursor.getColumnIndex(DocumentosEnum.referencia_id.value))!! else ""

        documento = if (columns.contains(DocumentosEnum.documento.value))
            cursor.getString(cursor.getColumnIndex(DocumentosEnum.documento.value))!! else ""

        tipo_documento = if (columns.contains(DocumentosEnum.tipo_documento.value))
            cursor.getString(cursor.getColumnIndex(DocumentosEnum.tipo_documento.value))!! else ""

        // Unlike the fields above, tipo and the two dates are read without the non-null assertion.
        tipo = if (columns.contains(DocumentosEnum.tipo.value))
            cursor.getString(cursor.getColumnIndex(DocumentosEnum.tipo.value)) else ""

        fecha_asignacion = if (columns.contains(DocumentosEnum.fecha_asignacion.value))
            cursor.getString(cursor.getColumnIndex(DocumentosEnum.fecha_asignacion.value)) else ""

        fecha = if (columns.contains(DocumentosEnum.fecha.value))
            cursor.getString(cursor.getColumnIndex(DocumentosEnum.fecha.value)) else ""

        cliente_id = if (columns.contains(DocumentosEnum.cliente_id.value))
            cursor.getString(cursor.getColumnIndex(DocumentosEnum.cliente_id.value))!! else ""

        lugar_entrega_id = if (columns.contains(DocumentosEnum.lugar_entrega_id.value))
            cursor.getString(cursor.getColumnIndex(DocumentosEnum.lugar_entrega_id.value))!! else ""

    }

    /**
     * cliente_id and lugar_entrega_id are not read from the JSON and keep their empty defaults.
     */
    constructor(dictionary: JSONObject) {
        // A key that is present but not a string yields an empty string, so "folio": 123 gives "".
        folio = if(dictionary.has("folio")) { dictionary.get("folio") as? String ?: "" } else ""
        almacen_id = if(dictionary.has("almacen_id")){dictionary.get("almacen_id") as? String ?: ""} else ""
        referencia_id = if(dictionary.has("referencia_id")){ dictionary.get("referencia_id") as? String ?: ""} else ""
        documento = if(dictionary.has("documento")){ dictionary.get("documento") as? String ?: "" } else ""
        tipo_documento = if(dictionary.has("tipo_documento")) { dictionary.get("tipo_documento") as? String ?: "" } else ""
        tipo = if(dictionary.has("tipo")) { dictionary.get("tipo") as? String ?: "" } else ""
        fecha_asignacion = if(dictionary.has("fecha_asignacion")){ dictionary.get("fecha_asignacion") as? String ?: "" } else ""
        fecha = if(dictionary.has("fecha")) {dictionary.get("fecha") as? String ?: ""} else ""

        // A missing or non-array "partidas" value gives an empty array, which leaves the loop
        // below with nothing to add.
        val arrayPartidas:JSONArray = if(dictionary.has("partidas")){
            dictionary.get("partidas") as? JSONArray ?: JSONArray()
        } else{ JSONArray() }

        for (i in 0..arrayPartidas.length()-1) {
            // An element that is not an object is replaced by an empty JSONObject, so every array
            // slot still produces one Partida.
            val partidaDictionary = arrayPartidas.get(i) as? JSONObject ?: JSONObject()
            val partida = Partida(partidaDictionary)
            partidas.add(partida)
        }
    }

    fun check_almacen(value: Boolean) {
        // The log shows the previous document state, because checkAlmacen is read before any line
        // changes.
        LogUtility.logMessage("Change documento in almacen from ${this.checkAlmacen} to $value")
        for (partida in partidas) {
            partida.check_almacen(value)
        }
    }

    /**
     * Checking for the client marks only lines already checked in the warehouse and forces the
     * others to false. With lines A (almacen true) and B (almacen false), check_cliente(true)
     * leaves A true and B false. Unchecking clears every line.
     */
    fun check_cliente(value: Boolean) {
        LogUtility.logMessage("Change documento in cliente from ${this.checkCliente} to $value")
        for (partida in partidas) {
            if (value) {
                if (partida.checkAlmacen) {
                    partida.check_cliente(value)
                }
                else {
                    partida.check_cliente(false)
                }
            }
            else {
                partida.check_cliente(value)
            }
        }
    }

    /**
     * Returns false at the first unchecked line; with no partidas it returns true, as
     * partidasAlmacenAreUnChecked also does.
     */
    fun partidasAlmacenAreChecked() : Boolean {
        for (partida in partidas) {
            if (!partida.checkAlmacen) {
                return false
            }
        }
        return true
    }

    fun partidasClienteAreChecked() : Boolean {
        for (partida in partidas) {
            if (!partida.checkCliente) {
                return false
            }
        }
        return true
    }

    /**
     * True only when no line is checked, so it and partidasAlmacenAreChecked are both true only
     * for an empty list.
     */
    fun partidasAlmacenAreUnChecked() : Boolean {
        for (partida in partidas) {
            if (partida.checkAlmacen) {
                return false
            }
        }
        return true
    }

    fun partidasClienteAreUnChecked() : Boolean {
        for (partida in partidas) {
            if (partida.checkCliente) {
                return false
            }
        }
        return true
    }

    /**
     * Counts lines whose warehouse flag is set; a document with no partidas gives 0.
     */
    val partidasSeleccionadasEnAlmacen: Int get() {
        var partidasSelected = 0
        for (partida in partidas) {
            if (partida.checkAlmacen) {
                partidasSelected = partidasSelected + 1
            }
        }
        return partidasSelected
    }

    val partidasSeleccionadasEnCliente: Int get() {
        var partidasSelected = 0
        for (partida in partidas) {
            if (partida.checkCliente) {
                partidasSelected = partidasSelected + 1
            }
        }
        return partidasSelected
    }

    /**
     * True only when at least one line, but not all, is checked. With 3 lines, 2 checked gives
     * true, while 0 or 3 checked give false, as does an empty list.
     */
    fun partidasAlmacenArePartiallyChecked() : Boolean {
        var partialCheck = false
        val partidasCount = partidas.size
        val partidasSelected = ArrayList<Boolean>()
        for (partida in partidas) {
            if (partida.checkAlmacen) {
                partidasSelected.add(true)
            }
        }
        if (partidasSelected.size == 0) {
            partialCheck = false
        }
        else {
            if (partidasCount != partidasSelected.size) {
                partialCheck = true
            }
        }
        return partialCheck
    }

    /**
     * Same rule as partidasAlmacenArePartiallyChecked, applied to the client flag.
     */
    fun partidasClienteArePartiallyChecked() : Boolean {
        var partialCheck = false
        val partidasCount = partidas.size
        val partidasSelected = ArrayList<Boolean>()
        for (partida in partidas) {
            if (partida.checkCliente) {
                partidasSelected.add(true)
            }
        }
        if (partidasSelected.size == 0) {
            partialCheck = false
        }
        else {
            if (partidasCount != partidasSelected.size) {
                partialCheck = true
            }
        }
        return partialCheck
    }
}
