/*
 * Strips HTML markup to plain text, using compact mode on API 24 and above, then trims the result
 * and removes every newline.
 */
package es.calronor.alpha.ui.extensions

import android.os.Build
import android.text.Html

val String.htmlText: String get() {
    var text: String
    text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_COMPACT).toString()
    } else {
        Html.fromHtml(this).toString()
    }

    text = text.trim().replace("\n", "")

    return text.trim()
}
