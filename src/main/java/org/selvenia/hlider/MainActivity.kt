package org.selvenia.hlider

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView

import app.bridge.ConfStore
import app.bridge.LayoutRegistry
import app.bridge.SettingsBridge

/**
 * The settings screen: a WebView showing the settings page from assets, with SettingsBridge as
 * its JavaScript interface.
 */
class MainActivity : Activity() {
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The device language gives the default layouts, which the page shows while none are saved
        LayoutRegistry.initDefaultLayouts()
        LayoutRegistry.locale = LayoutRegistry.defaultLayouts
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(SettingsBridge(this), BRIDGE)
        webView.loadUrl("file:///android_asset/settings.html")
        setContentView(webView)
    }

    /** Stores the account chosen in the chooser that SettingsBridge.selectAccount starts, for activateAccount. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val account = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        if (resultCode == RESULT_OK && account != null) ConfStore.setConfValue(this, "Account", account)
    }

    companion object {
        /** The name under which the page reaches SettingsBridge. */
        const val BRIDGE = "bridge"
    }
}
