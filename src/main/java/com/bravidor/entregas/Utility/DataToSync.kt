package com.bravidor.entregas.Utility

/**
 * Kinds of data to synchronize
 */
enum class DataToSync {
    Partidas_No_Aceptadas,
    Partidas_Aceptadas,
    Partidas_No_Entregadas,
    Documentos_Entregados,
    Ruta_ID,
    Eventos
}
