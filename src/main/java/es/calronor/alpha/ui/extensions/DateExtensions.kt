package es.calronor.alpha.ui.extensions

import java.text.SimpleDateFormat
import java.util.Date

fun Date.toISOString(): String {
    val formatter: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss")
    return formatter.format(this) + "Z"
}

fun ISOStringToDate(string: String): Date {
    val formatter: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss")
    // Throws ParseException on mismatch; trailing text, such as the appended Z, is ignored.
    return formatter.parse(string)
}
