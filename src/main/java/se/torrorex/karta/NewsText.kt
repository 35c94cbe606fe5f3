package se.torrorex.karta

import android.content.Context
import android.text.Html
import android.text.Spanned
import android.text.TextUtils

/** Nyhetsloggen (assets/nyheter.txt): versionsrader följda av punkter som börjar med "- ". */
object NewsText {

    fun all(context: Context): List<String> =
        context.assets.open("nyheter.txt").bufferedReader().use { it.readLines() }.filter { it.isNotBlank() }

    /** Med [versions] blir rader utan "- " rubriker; annars är varje rad en punkt. */
    fun html(lines: List<String>, versions: Boolean, heading: String): Spanned {
        val out = StringBuilder("<h3>").append(TextUtils.htmlEncode(heading)).append("</h3>")
        for (line in lines) {
            val text = TextUtils.htmlEncode(line.trim().removePrefix("- "))
            if (versions && !line.trimStart().startsWith("- ")) out.append("<p><b>").append(text).append("</b></p>")
            else out.append("• ").append(text).append("<br>")
        }
        return Html.fromHtml(out.toString(), Html.FROM_HTML_MODE_COMPACT)
    }
}
