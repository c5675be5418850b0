/*
 * Converts between Date and second-precision UTC timestamps with a literal T and a trailing Z.
 */
package es.calronor.alpha.ui.extensions

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

fun Date.toISOString(): String {
    val formatter: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss")
    formatter.timeZone = TimeZone.getTimeZone("UTC")
    return formatter.format(this) + "Z"
}

fun ISOStringToDate(string: String): Date {
    val formatter: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss")
    formatter.timeZone = TimeZone.getTimeZone("UTC")
    // Parsing stops after the seconds, so any trailing Z or fraction is ignored, and input that
    // cannot be parsed throws ParseException.
    return formatter.parse(string)
}
