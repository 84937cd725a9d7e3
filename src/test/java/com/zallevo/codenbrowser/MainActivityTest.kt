/*
 * Robolectric tests that drive MainActivity through its Compose UI and through the clients and
 * listeners of the shadow WebView. The compose rule starts one activity per test. browser, tab and
 * web are getters, so each read sees the tab that is current after menu actions change it. Some
 * tests build their own activities to choose the launch intent or run the lifecycle to its end. A
 * shadow replaces FileChooserParams.parseResult in the file chooser test only.
 */
package com.zallevo.codenbrowser

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Getters rather than stored values, so a tab switch or erase is seen on the next read.
     */
    private val browser get() = rule.activity.browser
    private val tab get() = browser.current!!
    private val web get() = shadowOf(tab.web)

    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    private fun urls(b: Browser) = b.tabs.map { it.url }
    /**
     * Opens the menu and clicks the first match, because the same text can appear more than once.
     */
    private fun menu(item: String) {
        rule.onNodeWithText("Menu").performClick()
        rule.onAllNodesWithText(item)[0].performClick()
    }

    /**
     * A launch without a link gives one blank tab. A link sent to that blank activity still leaves
     * one tab, holding the link. A launch with a link loads it, and a second link adds a second
     * tab.
     */
    @Test fun linksFromOutside() {
        assertEquals(listOf(""), urls(browser))
        val blank = Robolectric.buildActivity(MainActivity::class.java).setup()
        blank.newIntent(view("https://a.org/"))
        assertEquals(listOf("https://a.org/"), urls(blank.get().browser))
        val linked = Robolectric.buildActivity(MainActivity::class.java, view("https://b.org/")).setup()
        assertEquals("https://b.org/", shadowOf(linked.get().browser.current!!.web).lastLoadedUrl)
        linked.newIntent(view("https://c.org/"))
        assertEquals(listOf("https://b.org/", "https://c.org/"), urls(linked.get().browser))
    }

    /**
     * Spaces alone become "" and load nothing; words become a search URL.
     */
    @Test fun addressField() {
        val field = rule.onNode(hasSetTextAction())
        field.performTextReplacement("  ")
        field.performImeAction()
        assertNull(web.lastLoadedUrl)
        field.performTextReplacement("cats and dogs")
        field.performImeAction()
        assertEquals("https://duckduckgo.com/?q=cats+and+dogs", web.lastLoadedUrl)
    }

    /**
     * checkActivities(true) makes startActivity throw when no app resolves the intent, so tel:123
     * takes the toast path.
     */
    @Test fun externalLinks() {
        browser.go("mailto:a@example.org")
        val sent = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("mailto:a@example.org", sent.dataString)
        shadowOf(rule.activity.application).checkActivities(true)
        browser.go("tel:123")
        assertEquals("No app can open tel:123", ShadowToast.getTextOfLatestToast())
    }

    /**
     * The received title names the first tab "Alpha" in the menu, which lets the test pick it
     * after two more tabs are made.
     */
    @Test fun menuTabs() {
        val first = tab
        web.webChromeClient.onReceivedTitle(first.web, "Alpha")
        menu("New tab")
        menu("New tab")
        assertEquals(3, browser.tabs.size)
        menu("Alpha")
        assertSame(first, tab)
        // Closing the current first tab moves to the next one; the menu stays while two are left.
        rule.onNodeWithText("Menu").performClick()
        rule.onAllNodesWithText("✕")[0].performClick()
        assertSame(browser.tabs[0], tab)
        rule.onNodeWithText("Erase all").assertExists()
        rule.onAllNodesWithText("✕")[0].performClick()
        // With one tab left the menu is no longer shown.
        assertEquals(1, browser.tabs.size)
        rule.onNodeWithText("Erase all").assertDoesNotExist()
    }

    /**
     * After Erase all there is one blank tab and the cookie set for a.org is gone.
     */
    @Test fun eraseAll() {
        CookieManager.getInstance().setCookie("https://a.org/", "k=v")
        browser.go("a.org")
        menu("New tab")
        menu("Erase all")
        assertEquals(listOf(""), urls(browser))
        assertNull(CookieManager.getInstance().getCookie("https://a.org/"))
    }

    @Test fun pageEventsBackAndForward() {
        // Set before the loads: the shadow then runs the page callbacks of each. It keeps history only by hand.
        web.performSuccessfulPageLoadClientCallbacks()
        browser.go("https://a.org/")
        web.pushEntryToHistory("https://a.org/")
        web.pushEntryToHistory("https://b.org/")
        tab.web.loadUrl("https://b.org/")
        rule.waitForIdle()
        assertEquals("https://b.org/", tab.url)
        assertTrue(tab.canBack)
        // With history, Back calls goBack once and the activity keeps running.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(rule.activity.isFinishing)
        // Reporting the history change refreshes the tab's state so that Forward is enabled; a
        // disabled item would leave goForwardInvocations at 0.
        web.webViewClient.doUpdateVisitedHistory(tab.web, "https://a.org/", false)
        menu("Forward")
        assertEquals(1, web.goForwardInvocations)
    }

    /**
     * A true return means the crash was handled. The crashed tab leaves the list and the screen is
     * still shown.
     */
    @Test fun crashedRendererClosesTab() {
        menu("New tab")
        val crashed = tab
        assertTrue(web.webViewClient.onRenderProcessGone(crashed.web, null))
        assertFalse(crashed in browser.tabs)
        rule.onNodeWithText("Menu").assertExists()
    }

    /**
     * The custom view is added to the content frame and removed again on hide.
     */
    @Test fun fullscreen() {
        val video = View(rule.activity)
        web.webChromeClient.onShowCustomView(video) {}
        assertSame(rule.activity.findViewById(android.R.id.content), video.parent)
        web.webChromeClient.onHideCustomView()
        assertNull(video.parent)
    }

    /** Stands in for the web engine's FileChooserParams.parseResult, which Robolectric's WebView lacks. */
    @Implements(WebChromeClient.FileChooserParams::class)
    class EngineFileChooser {
        companion object {
            /**
             * Gives a one-element array only for RESULT_OK with a data URI; a cancel or an empty
             * result gives null.
             */
            @JvmStatic @Implementation fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
                data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
    }

    /**
     * Applies the shadow only to this test.
     */
    @Config(shadows = [EngineFileChooser::class])
    @Test fun fileChooser() {
        var picked: Array<Uri>? = null
        // Only createIntent is used by chooseFile; the other members just satisfy the abstract
        // class.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf<String>()
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
        }
        assertTrue(web.webChromeClient.onShowFileChooser(tab.web, { picked = it }, params))
        val file = Uri.parse("content://files/1")
        val asked = shadowOf(rule.activity).nextStartedActivityForResult
        // The OK result with the file URI goes through parseResult to the page's callback.
        shadowOf(rule.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), picked)
    }

    /**
     * Host.download takes no length, so the final 9 is dropped; the file name comes from the
     * Content-Disposition header.
     */
    @Test fun download() {
        web.downloadListener.onDownloadStart("https://a.org/get", "UA", "attachment; filename=\"r.pdf\"", "application/pdf", 9)
        val dm = shadowOf(rule.activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(dm.getRequest(0))
        assertEquals("application/pdf", request.mimeType)
        assertEquals("r.pdf", request.destination.lastPathSegment)
    }

    /**
     * A fresh activity has no history, so Back finishes it; destroying it while it is finishing
     * empties the tabs. The WebView is captured first because the list is empty afterwards.
     */
    @Test fun backThenFinishDestroysTabs() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val web = app.get().browser.current!!.web
        app.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(app.get().isFinishing)
        app.pause().stop().destroy()
        assertTrue(app.get().browser.tabs.isEmpty())
        assertTrue(shadowOf(web).wasDestroyCalled())
    }
}
