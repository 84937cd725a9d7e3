/*
 * Checks each branch of Url.from and both results of Url.host, under Robolectric because host uses
 * android.net.Uri. The scheme inputs are wrapped in spaces to show trimming. localhost:8080/x
 * shows the bare-host rule winning over the scheme rule, and about:blank has no host, so it comes
 * back whole.
 */
package com.zallevo.codenbrowser

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UrlTest {
    @Test fun schemeStays() {
        for (s in listOf("https://example.org/a", "about:blank", "mailto:a@example.org")) assertEquals(s, Url.from(" $s "))
    }

    @Test fun bareHostGetsHttps() {
        assertEquals("https://example.org", Url.from("example.org"))
        assertEquals("https://localhost:8080/x", Url.from("localhost:8080/x"))
    }

    @Test fun wordsSearch() = assertEquals("https://duckduckgo.com/?q=cats+and+dogs", Url.from("cats and dogs"))

    @Test fun blankIsEmpty() = assertEquals("", Url.from("  "))

    @Test fun host() {
        assertEquals("example.org", Url.host("https://example.org/a?b"))
        assertEquals("about:blank", Url.host("about:blank"))
    }
}
