/*
 * The page is built through nested receiver lambdas: write opens the page and hands a Document to
 * the body, each table call hands Messages or Calls to its rows, and every level writes straight
 * into the same Writer, so the text comes out in exactly the order the calls are made. Each piece
 * of caller text passes through escape before it is written.
 */
package fennevio.apps.undelete.util

import android.text.Html
import java.io.Writer

/** Writes exported messages or calls as an HTML page: the title, then a table per conversation, or one of calls. */
object HtmlWriter {
    /**
     * The head and heading go out before body runs and the closing tags after it, so any table the
     * body writes lands inside the page; out is neither flushed nor closed here.
     */
    fun write(out: Writer, title: String, body: Document.() -> Unit) {
        out.write("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>${escape(title)}</title></head><body>\n<h1>${escape(title)}</h1>\n")
        Document(out).body()
        out.write("</body></html>\n")
    }

    /**
     * A null becomes an empty string, so a missing caption or name writes an empty cell and never
     * the text null; markup characters become entities.
     */
    private fun escape(text: CharSequence?) = Html.escapeHtml(text ?: "")

    class Document(private val out: Writer) {
        /** A conversation: who, then its messages. */
        fun table(name: String, key: String, rows: Messages.() -> Unit) = table("$name ($key)") { Messages(out).rows() }

        // No caption is passed, so the call table has no h2 heading above it.
        fun callTable(rows: Calls.() -> Unit) = table(null) { Calls(out).rows() }

        private fun table(caption: String?, rows: () -> Unit) {
            if (caption != null) out.write("<h2>${escape(caption)}</h2>\n")
            out.write("<table>\n")
            rows()
            out.write("</table>\n")
        }
    }

    class Messages(private val out: Writer) {
        fun incoming(text: String, date: String) = row("in", text, date)

        fun outgoing(text: String, date: String) = row("out", text, date)

        /**
         * The class is in or out, so a stylesheet could tell the two sides apart; the date cell
         * comes before the text.
         */
        private fun row(side: String, text: String, date: String) =
                out.write("<tr class=\"$side\"><td>${escape(date)}</td><td>${escape(text)}</td></tr>\n")
    }

    class Calls(private val out: Writer) {
        fun incomingCall(name: String?, number: String, kind: String, date: String) = row(name, number, kind, date)

        fun outgoingCall(name: String?, number: String, kind: String, date: String) = row(name, number, kind, date)

        fun missedCall(name: String?, number: String, kind: String, date: String) = row(name, number, kind, date)

        /**
         * All three call kinds write the same row, so only the kind text tells them apart.
         */
        private fun row(name: String?, number: String, kind: String, date: String) =
                out.write("<tr><td>${escape(date)}</td><td>${escape(name ?: "")}</td><td>${escape(number)}</td><td>${escape(kind)}</td></tr>\n")
    }
}
