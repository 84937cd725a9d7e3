package com.zallevo.codenbrowser

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * The engine: owns every tab and applies the engine-level rules.
 * Web schemes load in-engine, and everything else goes to the host as an
 * external request. It also handles every tab's WebView hardening, the tab
 * lifecycle, and full tab teardown on erase.
 */
class Browser(private val ctx: Context, private val host: Host) {

    /** Mutable snapshot-state list of tabs so Compose reacts to add/remove. */
    val tabs: SnapshotStateList<Tab> = mutableStateListOf()
    private val currentState = mutableStateOf<Tab?>(null)
    val current: Tab? get() = currentState.value
    private fun setCurrent(t: Tab?) { currentState.value = t }
    private var nextId = 1L

    /** Open a fresh tab and optionally load [url]. */
    fun newTab(url: String? = null): Tab {
        val tab = Tab(nextId++, makeWebView())
        wire(tab)
        tabs.add(tab)
        setCurrent(tab)
        // A null or blank url leaves the tab blank, so openFromOutside can reuse it.
        if (!url.isNullOrBlank()) load(tab, url)
        return tab
    }

    /** Open an external link in a fresh tab, or in the current tab when the
     *  current one is a never-used blank one. */
    fun openFromOutside(url: String) {
        val c = current
        // A blank url means nothing has loaded in this tab yet, so it is reused.
        if (c != null && c.url.isBlank()) load(c, url) else newTab(url)
    }

    fun select(tab: Tab) { setCurrent(tab) }

    /** Close + destroy one tab.  Always keeps at least one tab alive
     *  (otherwise the UI would be empty). */
    fun close(tab: Tab) {
        val i = tabs.indexOf(tab)
        if (i < 0) return
        tabs.removeAt(i); destroy(tab)
        // Removing shifted later tabs down, so index i now holds the next tab, or the previous one
        // when the last was closed. With [A,B,C], closing C selects B and closing B selects C. An
        // empty list gives null, and the line below then opens a fresh tab.
        if (current === tab) setCurrent(tabs.getOrNull(i.coerceAtMost(tabs.lastIndex)))
        if (tabs.isEmpty()) newTab()
    }

    /** Address-bar / omnibox navigation on the current tab.  Resolves the
     *  input via [Url.from] and loads it unless the result is blank. */
    fun go(input: String) {
        // A tab is created even when the input resolves to blank below.
        val tab = current ?: newTab()
        val url = Url.from(input).takeIf { it.isNotBlank() } ?: return
        load(tab, url)
    }

    /** Engine-level transport rule.  Allowed in-tab schemes: http(s),
     *  about (about:blank…) and data:.  Anything else (file:, mailto:, tel:,
     *  intent:, custom schemes, etc.) is handed to the host as an external
     *  request. */
    fun load(tab: Tab, url: String) {
        val uri = Uri.parse(url)
        // Input without a scheme has a null scheme and falls to the external branch.
        when (uri.scheme?.lowercase()) {
            "http", "https", "about", "data" -> {
                tab.url = url; tab.web.loadUrl(url)
            }
            else -> host.openExternal(uri, tab)
        }
    }

    /** Erase every tab, clear every WebView, wipe shared stores, then open a fresh tab. */
    fun eraseAll() {
        destroyAll()
        newTab()
    }

    /** Destroy every tab without opening a fresh one. */
    fun destroyAll() {
        // Copy, clear and unset current first, so the list never holds a destroyed tab and the
        // loop does not walk a list that changes under it.
        val old = tabs.toList(); tabs.clear(); setCurrent(null)
        old.forEach { destroy(it) }
        // Shared stores are wiped only after every WebView is destroyed.
        Privacy.clearRuntime(ctx)
    }

    /** Real WebView teardown, not merely "stop loading".  Each of
     *  these wipes a different residual surface:
     *  - stopLoading kills an in-flight document.
     *  - clearHistory drops the per-tab back-forward stack.
     *  - clearCache(true) kills the HTTP cache (incl. disk cache if any).
     *  - clearFormData kills saved form-field suggestions.
     *  - destroy() releases the underlying native WebView.
     *  The view is detached from the hierarchy and blanked before destroy(). */
    private fun destroy(tab: Tab) {
        val w = tab.web
        try {
            w.stopLoading()
            w.clearHistory()
            w.clearCache(true)
            w.clearFormData()
            (w.parent as? ViewGroup)?.removeView(w)
            // Runs after the view is detached and before the native view is released.
            w.loadUrl("about:blank")
            w.destroy()
        } catch (_: Exception) { /* view already torn down */ }
    }

    /* ---------- WebView construction & wiring ---------- */

    @SuppressLint("SetJavaScriptEnabled")
    private fun makeWebView(): WebView {
        val v = WebView(ctx)
        v.settings.apply {
            javaScriptEnabled = true        // open-web browsing needs it.
            domStorageEnabled = true       // localStorage/sessionStorage
            // Zoom.
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            // Layout / viewport.
            loadWithOverviewMode = true
            useWideViewPort      = true
            // Playback / windows.
            mediaPlaybackRequiresUserGesture = true
            setSupportMultipleWindows(false)
            setJavaScriptCanOpenWindowsAutomatically(false)
            // Disk-resident content/asset access forbidden — file/content
            // URIs are blocked at engine level too; this is a belt+suspenders.
            allowFileAccess = false
            allowContentAccess = false
            // Geolocation off.
            setGeolocationEnabled(false)
        }
        // CookieManager is process-wide, so this applies to every tab. The third-party setting is
        // per WebView.
        CookieManager.getInstance().setAcceptCookie(true)           // Browse needs cookies.
        CookieManager.getInstance().setAcceptThirdPartyCookies(v, false) // Third-party off by default.
        v.isFocusable = true
        v.isFocusableInTouchMode = true
        return v
    }

    private fun wire(tab: Tab) {
        val w = tab.web

        w.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // With no request, the WebView handles the navigation itself.
                val uri = request?.url ?: return false
                when (uri.scheme?.lowercase()) {
                    "http", "https", "about", "data", "blob", "javascript" -> return false // engine's.
                    "file", "content" -> return true // Belt+suspenders.
                    else -> { host.openExternal(uri, tab); return true }
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // about:blank is skipped so tab.url keeps the last real address. This also covers
                // the blank load during teardown.
                if (url != null && url != "about:blank") tab.url = url
                tab.loading = true; tab.refreshNav()
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                if (url != null && url != "about:blank") tab.url = url
                tab.loading = false; tab.refreshNav()
            }
            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                if (url != null && url != "about:blank") tab.url = url
                tab.refreshNav()
            }

            override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                // Returning true tells the platform the app handled the lost renderer, so the
                // process survives. The dead WebView cannot be reused, so the tab is closed and
                // destroyed.
                close(tab); return true // Crashed tab is closed; engine stays up.
            }
        }

        w.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) { tab.progress = newProgress }
            override fun onReceivedTitle(view: WebView?, title: String?) { tab.title = title ?: "" }

            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                if (view != null && callback != null) host.showFullscreen(view, callback)
            }
            override fun onHideCustomView() { host.hideFullscreen() }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?,
            ): Boolean {
                // Returning false tells the WebView no chooser was shown.
                if (filePathCallback == null || fileChooserParams == null) return false
                return host.chooseFile(filePathCallback, fileChooserParams)
            }
        }

        w.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            host.download(url, userAgent, contentDisposition, mimeType)
        }
    }
}
