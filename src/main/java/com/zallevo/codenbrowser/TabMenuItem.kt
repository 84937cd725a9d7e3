/*
 * Draws one row of the browser menu's tab list: a dot that marks the current tab, the title with
 * the host below it, and a round close button. The constructor fixes which tab the row shows and
 * whether it is current. Content reads the tab's snapshot properties, so the row redraws when its
 * title or url changes. Closing goes through Browser, and the menu is dismissed when one empty tab
 * or none is left.
 */
package com.zallevo.codenbrowser

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One tab inside the Tabs menu section. Tap the ✕ to close it. */
internal class TabMenuItem(
    private val isCurrent: Boolean,
    private val browser: Browser,
    private val tab: Tab,
    private val onDismiss: () -> Unit,
) {
    @Composable fun Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).clip(CircleShape)
                .background(if (isCurrent) Pal.gold else Color.Transparent))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // Title fallback order: the tab's title, then the host of its url, then "New tab".
                // For example, a blank title with a non-blank url shows the host.
                Text(tab.title.ifBlank { if (tab.url.isBlank()) "New tab" else Url.host(tab.url) },
                    color = if (isCurrent) Pal.goldHi else Pal.textMain, fontSize = 15.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The host line is left out when the url is blank, because there is no host to
                // show.
                if (tab.url.isNotBlank())
                    Text(Url.host(tab.url), color = Pal.textDim, fontSize = 12.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Close the tab; dismiss the menu once only an empty tab is left.
            val close = remember(browser, tab, onDismiss) {
                {
                    browser.close(tab)
                    // This check runs after the close. A null current tab counts as blank here, so
                    // the menu is also dismissed when no tab is current.
                    if (browser.tabs.size <= 1 && browser.current?.url.isNullOrBlank()) onDismiss()
                }
            }
            // The whole 36dp circle takes the tap, not just the glyph.
            Box(Modifier.size(36.dp).clip(CircleShape).clickable(onClick = close),
                contentAlignment = Alignment.Center) {
                Text("✕", color = Pal.textDim, fontSize = 14.sp)
            }
        }
    }
}
