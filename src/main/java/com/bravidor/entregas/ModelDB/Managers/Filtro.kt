/*
 * Pairs a shown title with a FiltroEnum status; the empty constructor keeps Todas.
 */
package com.bravidor.entregas.ModelDB.Managers

class Filtro{
    var titulo: String = ""
    var type = FiltroEnum.Todas

    constructor(value: String, type: FiltroEnum) {
        this.titulo = value
        this.type = type
    }

    constructor()
}
