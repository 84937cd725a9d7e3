/*
 * Creates the Browser with itself as both context and Host, opens the first tab from the launch
 * intent's VIEW link, and sends later VIEW links to openFromOutside. Back steps through the
 * current tab's history and then falls back to the default behaviour. As Host it opens outside
 * links, runs the file picker, lays fullscreen views over the content frame and queues downloads.
 * The picker callback is held from chooseFile until the result arrives, and tabs are destroyed
 * only when the activity is finishing.
 */
package com.zallevo.codenbrowser

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts

/** The app's one activity: owns the Browser, shows its screen and does the Host's part. */
class MainActivity : ComponentActivity(), Host {
    /**
     * Set in onCreate before anything uses it; tests and Launch read it from outside.
     */
    lateinit var browser: Browser
    /**
     * Kept so hideFullscreen can take the same view off the screen.
     */
    private var fullscreen: View? = null
    /**
     * Answered once and then cleared, so a later result can't reach an old page.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Registered while the activity is being constructed, because registration has to happen
     * before the activity starts.
     */
    private val picker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // A cancelled pick gives null, which tells the page no file was chosen.
        fileCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(it.resultCode, it.data))
        fileCallback = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        browser = Browser(this, this)
        // With no link this gives one tab with a blank URL.
        browser.newTab(link(intent))
        onBackPressedDispatcher.addCallback(this) {
            // With history, Back steps the page back. Otherwise this callback is briefly disabled,
            // because dispatching while it is enabled would reach it again, and then it is enabled
            // again for later presses.
            val tab = browser.current
            if (tab?.canBack == true) tab.web.goBack()
            // Stepped aside for one press, so the default Back runs.
            else { isEnabled = false; onBackPressedDispatcher.onBackPressed(); isEnabled = true }
        }
        setContent { BrowserScreen(browser).Content() }
    }

    /**
     * Runs when the activity is already open; intents that are not VIEW, or that carry no data,
     * are ignored.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        link(intent)?.let { browser.openFromOutside(it) }
    }

    override fun onDestroy() {
        // Only leaving the app wipes the tabs and shared stores.
        if (isFinishing) browser.destroyAll()
        super.onDestroy()
    }

    /**
     * Only ACTION_VIEW intents count, and a missing data URI gives null.
     */
    private fun link(i: Intent?): String? = i?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    /**
     * When no app handles the scheme (for example tel:), startActivity throws and the user sees a
     * toast instead.
     */
    override fun openExternal(uri: Uri, from: Tab) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "No app can open $uri", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returning true tells the WebView that the chooser is handled and the callback will be
     * called.
     */
    override fun chooseFile(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams): Boolean {
        fileCallback = callback
        picker.launch(params.createIntent())
        return true
    }

    /**
     * The view is laid over the Compose content inside the content frame, filling it.
     */
    override fun showFullscreen(view: View, callback: WebChromeClient.CustomViewCallback) {
        fullscreen = view
        findViewById<FrameLayout>(android.R.id.content)!!.addView(view,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * Does nothing when no fullscreen view is shown.
     */
    override fun hideFullscreen() {
        fullscreen?.let { (it.parent as? ViewGroup)?.removeView(it) }
        fullscreen = null
    }

    /**
     * The file name comes from URLUtil.guessFileName, so a Content-Disposition of attachment;
     * filename="r.pdf" saves r.pdf in the public Downloads folder. The notification stays after
     * the download finishes.
     */
    override fun download(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?) {
        val request = DownloadManager.Request(Uri.parse(url))
            .setMimeType(mimeType)
            .addRequestHeader("User-Agent", userAgent)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(url, contentDisposition, mimeType))
        (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    }
}
