package com.zallevo.codenbrowser

import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

/** Host callbacks the Browser needs that depend on the Activity/runtime. */
interface Host {
    /** A tab asked to open a scheme the engine does not load itself.  The
     *  Browser passes the parsed [Uri] and the tab it came from. */
    fun openExternal(uri: Uri, from: Tab)

    /** The page wants to fill a `<input type=file>` chooser.  Return true if the
     *  host launched the picker. */
    fun chooseFile(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams): Boolean

    /** Page entered full-screen video.  The host shows [view] above the WebView. */
    fun showFullscreen(view: View, callback: WebChromeClient.CustomViewCallback)
    /** Page left full-screen — host removes the view. */
    fun hideFullscreen()

    /** A download was offered. */
    fun download(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?)
}
