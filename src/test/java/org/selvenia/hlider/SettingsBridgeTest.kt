/*
 * Drives the settings bridge that MainActivity's WebView exposes to its page, under Robolectric,
 * through its load and save calls and the actions that open other screens. Values go into
 * ConfStore, which the tests also write directly to set up Pro, Account, PackageKey and Editor
 * state, and read back to check what was stored. Actions are checked through the shadows of the
 * activity, the input method manager and the vibrator. One platform service is swapped by
 * reflection and put back afterwards.
 */
package org.selvenia.hlider

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import app.bridge.ConfStore
import app.bridge.SettingsBridge
import app.bridge.lastVibrationAmplitude
import com.android.internal.inputmethod.IInputMethodClient
import com.android.internal.view.IInputMethodManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsBridgeTest {
    private val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * This is the object registered on the WebView under MainActivity.BRIDGE, which is the same
     * instance the page's script calls.
     */
    private val bridge = shadowOf(activity.webView).getJavascriptInterface(MainActivity.BRIDGE) as SettingsBridge

    @Test
    fun theActivityShowsTheSettingsPageWithTheBridge() {
        assertEquals("file:///android_asset/settings.html", shadowOf(activity.webView).lastLoadedUrl)
        // Without JavaScript the page could not reach the bridge at all.
        assertTrue(activity.webView.settings.javaScriptEnabled)
    }

    @Test
    fun eachLoadGivesItsDefaultAndEachSaveRoundTrips() {
        val defaults = listOf(bridge.loadArrows(), bridge.loadBold(), bridge.loadCapitalization(), bridge.loadCellMax(),
            bridge.loadColors(), bridge.loadCorrect(), bridge.loadDict(), bridge.loadDop(), bridge.loadDouble(),
            bridge.loadEditor(), bridge.loadHint(), bridge.loadLongTap(), bridge.loadOffset(), bridge.loadPath(),
            bridge.loadPro(), bridge.loadRowMax(), bridge.loadSlide(), bridge.loadStream(), bridge.loadTheme(),
            bridge.loadVibrate())
        // The list compares with equals, so the types count as well as the values. loadLongTap and
        // loadVibrate must give Long (700L, 0L), because an Int 700 would not equal the expected
        // Long 700.
        assertEquals(listOf("", false, false, 80, "", true, "", "", false, "", false, 700L, 6, false, false, 65, 3,
            "NOTIFICATION", "LIGHT", 0L), defaults)
        // Pro is set first because saveDict and saveEditor are dropped without it, as the next
        // test shows. Without this line their loads would stay "".
        ConfStore.setConfValue(activity, "Pro", "1")
        bridge.saveArrows("<Left>"); bridge.saveBold(true); bridge.saveCapitalization(true); bridge.saveCellMax(90)
        bridge.saveColors("bg: #112233"); bridge.saveCorrect(false); bridge.saveDict("EN:\nhello\n"); bridge.saveDop("EN:\nbrb be right back")
        bridge.saveDouble(true); bridge.saveEditor("T: t\n|a||||"); bridge.saveHint(true); bridge.saveLongTap(500)
        bridge.saveOffset(3); bridge.savePath(true); bridge.saveRowMax(70); bridge.saveSlide(4); bridge.saveStream("MUSIC")
        bridge.saveTheme("NIGHT"); bridge.saveVibrate(20)
        val saved = listOf(bridge.loadArrows(), bridge.loadBold(), bridge.loadCapitalization(), bridge.loadCellMax(),
            bridge.loadColors(), bridge.loadCorrect(), bridge.loadDict(), bridge.loadDop(), bridge.loadDouble(),
            bridge.loadEditor(), bridge.loadHint(), bridge.loadLongTap(), bridge.loadOffset(), bridge.loadPath(),
            bridge.loadPro(), bridge.loadRowMax(), bridge.loadSlide(), bridge.loadStream(), bridge.loadTheme(),
            bridge.loadVibrate())
        assertEquals(listOf("<Left>", true, true, 90, "bg: #112233", false, "EN:\nhello\n", "EN:\nbrb be right back", true,
            "T: t\n|a||||", true, 500L, 3, true, true, 70, 4, "MUSIC", "NIGHT", 20L), saved)
        // With no enabled input methods listed, each load gives back only the stored choice, with
        // no newline after it.
        bridge.saveKeyboard("a/.A")
        bridge.saveVoice("v/.V")
        assertEquals(listOf("a/.A", "v/.V"), listOf(bridge.loadKeyboards(), bridge.loadVoices()))
    }

    @Test
    fun dictAndEditorAreDroppedWithoutPro() {
        // Pro keeps its default of false here, so both saves are dropped and both loads still give
        // "".
        bridge.saveDict("EN:\nhello\n")
        bridge.saveEditor("T: t\n|a||||")
        assertEquals(listOf("", ""), listOf(bridge.loadDict(), bridge.loadEditor()))
    }

    @Test
    fun activateAccountRefusesWrongAndMalformedKeys() {
        ConfStore.setConfValue(activity, "Account", "someone@example.com")
        ConfStore.setConfValue(activity, "PackageKey", "k3yOfTen00@")
        // The candidates are the account name, the stored key itself, text that is not base64, an
        // empty string and a long run of one base64 letter. Each must give "" and leave Pro off.
        for (key in listOf("someone@example.com", "k3yOfTen00@", "not base64 !", "", "A".repeat(88)))
            assertEquals("", bridge.activateAccount(key))
        assertFalse(bridge.loadPro())
    }

    @Test
    fun layoutsFormatRules() {
        assertEquals("EN\nFR:azerty", run {
            // The Editor text holds blocks separated by blank lines. "FR : azerty" becomes
            // FR:azerty, with spaces around the name and value trimmed and the block's later line
            // "rest" ignored. "#DE" is skipped, "IT:" has no value and "none" has no colon, so
            // none of the three is listed. The device language, EN, comes first.
            ConfStore.setConfValue(activity, "Editor", "FR : azerty\nrest\n\n#DE: x\n\nIT:\n\nnone\n\nES:  latin ")
            bridge.loadLayouts().substringBefore("\nES")
        })
        assertEquals("EN\nFR:azerty\nES:latin", bridge.loadLayouts())
        // Runs of blank lines are collapsed to one blank line before storing, so four newlines
        // become two.
        bridge.saveLayouts("EN,RU\n\n\n\nFR")
        assertEquals("EN,RU\n\nFR", ConfStore.getConfValue(activity, "Layouts", ""))
    }

    @Test
    fun theDefaultLayoutsFollowTheDeviceLanguage() {
        val saved = Locale.getDefault()
        try {
            // The locale must change before the activity is built so that its bridge sees Russian.
            // The finally block restores it so later tests keep the old locale.
            Locale.setDefault(Locale("ru"))
            val russian = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val ruBridge = shadowOf(russian.webView).getJavascriptInterface(MainActivity.BRIDGE) as SettingsBridge
            // The device language comes first, followed by EN.
            assertEquals("RU,EN", ruBridge.loadLayouts())
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun keyboardsAndVoicesListOtherEnabledInputMethodsUnderTheStoredChoice() {
        val imm = activity.getSystemService(InputMethodManager::class.java)
        shadowOf(imm).setEnabledInputMethodInfoList(listOf(
            InputMethodInfo("org.selvenia.hlider.keyboard", "org.selvenia.hlider.KeyboardService", "Hlider", null),
            InputMethodInfo("com.other", "com.other.Ime", "Other Keyboard", null),
            InputMethodInfo("com.voice", "com.voice.Ime", "Voice", null)))
        bridge.saveKeyboard("com.other/.Ime")
        // The first line is the stored choice. The app's own keyboard is left out, and each other
        // input method appears as its short component name followed by its label.
        assertEquals("com.other/.Ime\ncom.other/.Ime Other Keyboard\ncom.voice/.Ime Voice", bridge.loadKeyboards())
        // Nothing was saved as the voice choice, so the first line is empty while the list is the
        // same.
        assertEquals("\ncom.other/.Ime Other Keyboard\ncom.voice/.Ime Voice", bridge.loadVoices())
    }

    @Test
    fun selectAccountStartsTheChooserAndTheResultIsStored() {
        bridge.selectAccount(7)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(7, started.requestCode)
        // The chooser started by selectAccount is limited to these two account types.
        assertEquals(listOf("com.google", "com.google.android.legacyimap"),
            started.intent.getStringArrayExtra("allowableAccountTypes")!!.toList())
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "someone@example.com"))
        // The account name from an OK result is what lands under "Account".
        assertEquals("someone@example.com", ConfStore.getConfValue(activity, "Account", ""))
    }

    @Test
    fun installDictVibrateSettingsPickerAndExit() {
        bridge.installDict("en")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The language code given to installDict ends up at the end of the download address, so
        // "en" gives download_en.
        assertEquals(Uri.parse("https://dictionaries.example/download_en"), view.data)
        bridge.checkVibrate(40)
        val vibrator = shadowOf(activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        assertTrue(vibrator.isVibrating)
        assertEquals(40L, vibrator.milliseconds)
        // The bridge vibrates for the given milliseconds at the platform's default amplitude,
        // which lastVibrationAmplitude reports.
        assertEquals(VibrationEffect.DEFAULT_AMPLITUDE.toFloat(), lastVibrationAmplitude())
        bridge.settingsIME()
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        val picker = mutableListOf<Int>()
        // settingsKBD reaches the system through the service cached in this static field.
        // Replacing it lets the fake record the picker request, and the finally block puts the
        // real one back for later tests.
        val invoker = Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker").getDeclaredField("sServiceCache")
        invoker.isAccessible = true
        val system = invoker.get(null)
        invoker.set(null, object : IInputMethodManager.Default() {
            override fun showInputMethodPickerFromClient(client: IInputMethodClient?, mode: Int) { picker += mode }
        })
        try {
            bridge.settingsKBD()
        } finally {
            invoker.set(null, system)
        }
        // settingsKBD must ask for the picker exactly once.
        assertEquals(1, picker.size)
        bridge.exit()
        assertTrue(activity.isFinishing)
    }
}
