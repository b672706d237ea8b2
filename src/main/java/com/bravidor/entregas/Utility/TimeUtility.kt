/*
 * Formats Unix seconds as day/month/year hours:minutes in the default time zone.
 */
package com.bravidor.entregas.Utility

import java.text.SimpleDateFormat
import java.util.Date

class TimeUtility {

    fun timeString(unixTime:Long):String
    {
        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm")

        // Date takes milliseconds, so 90 s becomes 90000 ms.
        val milisegundos = unixTime * 1000
        val date = Date(milisegundos)
        return sdf.format(date)
    }
}
