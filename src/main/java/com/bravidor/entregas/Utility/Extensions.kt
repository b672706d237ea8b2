/*
 * Extension helpers that read the current clock as whole Unix seconds or as a day/month/year
 * string, and read JSON values so that a missing or JSON-null key or index yields a default
 * instead of throwing.
 */
package com.bravidor.entregas.Utility

import android.os.Build
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the device clock and ignores the receiver Date; integer division drops milliseconds, so
 * 1999 ms gives 1 s.
 */
fun Date.currentSeconds(): Long {
    val myCal = Calendar.getInstance()
    return myCal.timeInMillis / 1000
}

/**
 * Same value as currentSeconds: whole seconds, with milliseconds cut off by the integer division.
 */
fun Date.getTimeStamp(): Long {
    val calendar = Calendar.getInstance()
    return calendar.timeInMillis / 1000
}

fun Date.getCurrentDay(): String {

    val dateString: String
    // java.time exists only from API 26, so older devices fall back to SimpleDateFormat with the
    // default locale.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        dateString = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyy"))
    } else {
        val date = Date()
        val dateFormat = SimpleDateFormat("dd/MM/yyyy")
        dateString = dateFormat.format(date)
    }

    return dateString
}


//region JSONObject extensions
fun JSONObject.get_String(key: String, defValue: String): String {
    var result: String = defValue
    // has() is also true for a JSON null, so isNull() is checked too; otherwise optString would
    // return the text "null".
    if (has(key) && !isNull(key)) {
        result = optString(key)
    }
    return result
}

fun JSONObject.get_Int(key: String, defValue: Int): Int {
    var result: Int = defValue
    if (has(key) && !isNull(key)) {
        // A present but non-numeric value is not defaulted: optInt then returns 0, not defValue.
        result = optInt(key)
    }
    return result
}

fun JSONObject.get_Double(key: String, defValue: Double): Double {
    var result: Double = defValue
    if (has(key) && !isNull(key)) {
        // Likewise, a non-numeric value gives NaN rather than defValue.
        result = optDouble(key)
    }
    return result
}

fun JSONObject.get_JSONArray(key: String): JSONArray {
    var result: JSONArray = JSONArray()
    if (has(key) && !isNull(key)) {
        result = optJSONArray(key)
    }
    return result
}

fun JSONObject.get_JSONObject(key: String): JSONObject {
    var result: JSONObject = JSONObject()
    if (has(key) && !isNull(key)) {
        result = optJSONObject(key)
    }
    return result
}
//endregion

//region JSONArray extensions
fun JSONArray.get_JSONObject(position: Int): JSONObject {
    var result: JSONObject = JSONObject()
    // isNull is true for an out-of-range index, so such a position returns a new empty object.
    if (!isNull(position)) {
        result = optJSONObject(position)
    }
    return result
}
//endregion
