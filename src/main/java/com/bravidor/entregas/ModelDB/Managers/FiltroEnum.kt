/*
 * Delivery status filters, each carrying a fixed integer code from 0 to 3.
 */
package com.bravidor.entregas.ModelDB.Managers

enum class FiltroEnum(val value: Int) {
    Todas(0), Pendientes(1), Aceptadas(2), Entregadas(3)
}
