package org.selvenia.hlider

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the settings screen under Robolectric as Android would and prints the page that its
 * WebView loaded and the name its bridge was given. Not a test: run it with the command in README.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.webView)
        println("Page: " + webView.lastLoadedUrl)
        println("Bridge: " + MainActivity.BRIDGE + " -> " + webView.getJavascriptInterface(MainActivity.BRIDGE).javaClass.name)
    }
}
