/*
 * Builds the browser's Compose UI from the Browser: a top row with the address field and the Menu
 * button, a thin progress bar while the current tab loads, and an area below that shows the tab's
 * WebView, or the logo while its URL is blank. Content reads browser.current once and passes that
 * tab to every part, so the field, bar, page and menu all act on the same tab. User actions go
 * back to Browser: Go passes the raw field text to go, and the menu calls newTab, eraseAll and
 * select, or goForward on the tab's WebView.
 */
package com.zallevo.codenbrowser

import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/** The browser screen: address field, Menu, progress bar and the current tab's page. */
internal class BrowserScreen(private val browser: Browser) {
    /**
     * With no current tab the field starts empty, no bar shows and the page area stays empty.
     */
    @Composable fun Content() {
        val tab = browser.current
        val bg = colorResource(R.color.app_bg)
        Column(Modifier.fillMaxSize().background(bg)) {
            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Keyed on the url, so the field follows the page and drops unsent edits.
                var text by remember(tab, tab?.url) { mutableStateOf(tab?.url ?: "") }
                // The outline shows where to type while the field is empty.
                BasicTextField(text, { text = it },
                    Modifier.weight(1f).border(1.dp, Pal.textDim, RoundedCornerShape(8.dp)).padding(10.dp), singleLine = true,
                    textStyle = TextStyle(color = Pal.textMain, fontSize = 16.sp),
                    cursorBrush = SolidColor(Pal.gold),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(onGo = { browser.go(text) }))
                // Menu gets the screen background so the dropdown matches it.
                Menu(tab, bg)
            }
            if (tab?.loading == true)
                // Progress is read as a percentage, so 40 fills 0.4 of the bar.
                LinearProgressIndicator({ tab.progress / 100f }, Modifier.fillMaxWidth().height(2.dp), color = Pal.gold)
            // weight(1f) gives this box all the height left under the row and the bar; Center only
            // matters for the logo, since the page fills the box.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // A blank URL, such as a new tab's, shows the logo instead of the WebView.
                if (tab != null && tab.url.isBlank()) Image(painterResource(R.drawable.logo), "logo")
                // A new AndroidView per tab; the WebView leaves the old holder before it joins the new one.
                else if (tab != null) key(tab.id) {
                    // A View may have only one parent, so adding it while it is still attached
                    // elsewhere would throw.
                    AndroidView({ tab.web.apply { (parent as? ViewGroup)?.removeView(this) } }, Modifier.fillMaxSize())
                }
            }
        }
    }

    /**
     * The open flag lives only in this composable; every item runs its action and then dismiss,
     * and the same dismiss closes the menu on an outside tap.
     */
    @Composable private fun Menu(tab: Tab?, bg: Color) {
        var open by remember { mutableStateOf(false) }
        val dismiss = { open = false }
        // The disabled text colour greys out Forward when it can't be used.
        val colors = MenuDefaults.itemColors(textColor = Pal.textMain, disabledTextColor = Pal.textDim)
        Box {
            TextButton({ open = true }) { Text("Menu", color = Pal.goldHi) }
            DropdownMenu(open, dismiss, containerColor = bg) {
                DropdownMenuItem({ Text("New tab") }, { browser.newTab(); dismiss() }, colors = colors)
                // Enabled only when the tab reports canForward; with no tab it is disabled.
                DropdownMenuItem({ Text("Forward") }, { tab?.web?.goForward(); dismiss() },
                    enabled = tab?.canForward == true, colors = colors)
                DropdownMenuItem({ Text("Erase all") }, { browser.eraseAll(); dismiss() }, colors = colors)
                // A plain heading, not an item, so it can't be clicked.
                Text("Tabs", Modifier.padding(12.dp, 8.dp), color = Pal.textDim, fontSize = 12.sp)
                // One row per tab in Browser order; TabMenuItem draws the row, is told by identity
                // whether it is the current tab and gets dismiss, and tapping the row selects that
                // tab.
                for (t in browser.tabs) DropdownMenuItem(
                    { TabMenuItem(t === tab, browser, t, dismiss).Content() },
                    { browser.select(t); dismiss() }, colors = colors)
            }
        }
    }
}
