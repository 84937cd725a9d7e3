package com.zallevo.codenbrowser

import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A browser tab: one WebView plus its state. The properties are snapshot state, so
 *  Compose readers recompose when they change. */
class Tab(val id: Long, val web: WebView) {
    var url by mutableStateOf("")
    var title by mutableStateOf("")
    /**
     * Starts at 100 with loading false, so a fresh tab shows no progress.
     */
    var progress by mutableIntStateOf(100)
    var loading by mutableStateOf(false)
    var canBack by mutableStateOf(false)
    var canForward by mutableStateOf(false)
    /**
     * WebView history is not snapshot state, so this copies it in; the flags go stale unless
     * called after navigation.
     */
    fun refreshNav() { canBack = web.canGoBack(); canForward = web.canGoForward() }
}
