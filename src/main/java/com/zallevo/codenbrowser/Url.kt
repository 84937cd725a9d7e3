package com.zallevo.codenbrowser

import android.net.Uri
import java.net.URLEncoder

/** The address bar's rules: what the user typed to a loadable URL, and a URL to its host. */
object Url {
    private val scheme = Regex("[a-zA-Z][a-zA-Z0-9+.-]*:\\S*")
    // localhost or a dotted name, then an optional port and path.
    private val bareHost = Regex("(localhost|[\\w-]+(\\.[\\w-]+)+)(:\\d+)?(/\\S*)?")

    fun from(input: String): String {
        val s = input.trim()
        return when {
            s.isEmpty() -> ""
            // Before the scheme rule, which would take "localhost:" for a scheme.
            bareHost.matches(s) -> "https://$s"
            scheme.matches(s) -> s
            else -> "https://duckduckgo.com/?q=" + URLEncoder.encode(s, "UTF-8")
        }
    }

    fun host(url: String): String = Uri.parse(url).host ?: url
}
