/*
 * Removes all cookies and flushes the change, then deletes web storage, saved form data and saved
 * HTTP auth logins. These stores are process-wide, so one call covers every tab.
 */
package com.zallevo.codenbrowser

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebViewDatabase

/** Wipes the web stores that every tab shares. */
object Privacy {
    fun clearRuntime(ctx: Context) {
        CookieManager.getInstance().apply { removeAllCookies(null); flush() }
        WebStorage.getInstance().deleteAllData()
        WebViewDatabase.getInstance(ctx).apply { clearFormData(); clearHttpAuthUsernamePassword() }
    }
}
