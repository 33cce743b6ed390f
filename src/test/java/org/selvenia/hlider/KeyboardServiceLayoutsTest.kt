/*
 * Drives KeyboardService and its view through the Keyboard helper. It checks keys that switch
 * layouts, keys that write settings, switching and hiding the input method, and the two kinds of
 * word suggestions. Settings are written through ConfStore when a Keyboard is built, and conf
 * reads them back after the keys have acted. Keys are pressed either with swipe on the five-column
 * grid of the current layout, or by calling onValueChanged and onFlagChanged directly with a key
 * value.
 */
package org.selvenia.hlider

import android.graphics.Color
import android.inputmethodservice.InputMethodService
import android.view.View.MeasureSpec
import android.view.inputmethod.ImeTracker
import app.bridge.ConfStore
import app.bridge.LayoutRegistry
import com.android.internal.infra.AndroidFuture
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations
import com.android.internal.inputmethod.InputMethodPrivilegedOperations
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KeyboardServiceLayoutsTest {
    /**
     * Reads a setting as stored, or an empty string for one never written.
     */
    private fun conf(name: String) = ConfStore.getConfValue(RuntimeEnvironment.getApplication(), name, "")

    @Test
    fun layoutKeysSwitchLayoutsAndOneCharacterReturns() {
        // The Editor setting defines layout T, so Layouts can list it after EN for the language
        // keys to step through.
        val keyboard = Keyboard("Pro" to "1", "Layouts" to "EN,T", "Editor" to "T: Test\n|t|||||\n||||||\n||||||\n")
        val service = keyboard.service
        // A tap on key 11 of the primary layout opens the symbols.
        keyboard.swipe(11)
        assertSame(LayoutRegistry.symbols, LayoutRegistry.layout)
        for ((key, layout) in listOf("<Num>" to LayoutRegistry.numeric, "<Phone>" to LayoutRegistry.phone,
                "<Alt>" to LayoutRegistry.alternate, "<Nav>" to LayoutRegistry.navigation,
                "<TouchNav>" to LayoutRegistry.layoutsPrimary["EN"], "<Conf>" to LayoutRegistry.settings, "<Exit>" to LayoutRegistry.layoutsPrimary["EN"],
                "<AccuteAcute>" to LayoutRegistry.layouts["<AccuteAcute>"])) {
            service.onValueChanged(key)
            // The key value doubles as the failure message, so a broken switch names itself.
            assertSame(key, layout, LayoutRegistry.layout)
        }
        // On the accent layout one character is typed, and the keyboard then falls back to the
        // primary layout.
        keyboard.swipe(5)
        assertEquals("\u00c1", keyboard.text())
        assertSame(LayoutRegistry.layoutsPrimary["EN"], LayoutRegistry.layout)
        // Swiping up on the same key 11 opens the function layout instead.
        keyboard.swipe(11, dy = -0.3f)
        assertSame(LayoutRegistry.func, LayoutRegistry.layout)
        // <Lang> steps through the Layouts list and wraps from T back to EN. <LangEnd> and
        // <LangStart> jump to its last and first entries.
        for ((key, name) in listOf("<LangLast>" to "EN", "<Lang>" to "T", "<Lang>" to "EN", "<LangEnd>" to "T", "<LangStart>" to "EN")) {
            service.onValueChanged(key)
            assertEquals(name, LayoutRegistry.layoutKey)
            assertSame(LayoutRegistry.layoutsPrimary[name], LayoutRegistry.layout)
        }
        // One-handed, <Num> opens handwriting and modifiers the one-hand modificators
        val oneHand = Keyboard("Pro" to "1", "Position" to "1")
        assertEquals("<Bsp>", LayoutRegistry.layoutsAlternate["EN"]!!.buttons[4].center)
        oneHand.service.onValueChanged("<Num>")
        assertSame(LayoutRegistry.handwriting, LayoutRegistry.layout)
    }

    @Test
    fun settingsKeysWriteTheirSettingAndChangeTheView() {
        val keyboard = Keyboard()
        val view = keyboard.view
        // A left swipe on key 9 opens the settings layout, where each later key writes one
        // setting: theme, sound, and letter and dictionary hiding for the current language.
        keyboard.swipe(9, dx = -0.3f)
        assertSame(LayoutRegistry.settings, LayoutRegistry.layout)
        keyboard.swipe(0, dx = -0.3f)
        keyboard.swipe(4, dx = 0.3f)
        keyboard.swipe(12)
        keyboard.swipe(2)
        assertEquals(listOf("NIGHT", "0", "EN", "EN"), listOf(conf("Theme"), conf("Sound"), conf("HideLetter"), conf("HideDict")))
        assertEquals(Color.parseColor("#333333"), view.colorBackground)
        assertEquals(listOf(0, listOf("EN"), listOf("EN")), listOf(view.sound, view.hideLetter, view.hideDict))
        // A second press of the same key clears HideLetter again, so it toggles.
        keyboard.swipe(12)
        assertEquals("", conf("HideLetter"))
        // The height before the size keys are pressed, kept to show that they change the measured
        // layout.
        val height = view.measuredHeight
        keyboard.swipe(9, dx = -0.3f)
        keyboard.swipe(5, dx = -0.3f)
        keyboard.swipe(6)
        assertEquals(listOf("2", "2", "1"), listOf(conf("Full"), conf("Split"), conf("Position")))
        assertSame(LayoutRegistry.settings, LayoutRegistry.layout)
        // Remeasuring applies the new size settings. At mdpi the 400dp width is 400 px, and once
        // split the test expects 396/7 px per key.
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        assertTrue(view.keyboardSplit)
        assertEquals(396f / 7, view.keyWidth, 0.01f)
        assertTrue(view.measuredHeight != height)
        keyboard.swipe(9, dx = 0.3f)
        keyboard.swipe(5, dx = 0.3f)
        keyboard.swipe(7)
        keyboard.service.onValueChanged("<ThemeLight>")
        assertEquals(listOf("1", "1", "0", "LIGHT"), listOf(conf("Full"), conf("Split"), conf("Position"), conf("Theme")))
        // <ThemeLight> sets the theme directly, while <Theme> toggles it.
        keyboard.service.onValueChanged("<Theme>")
        assertEquals("NIGHT", conf("Theme"))
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp-mdpi")
    fun inLandscapeTheWideSettingsAreWritten() {
        val keyboard = Keyboard()
        // In landscape the position, join and full keys write the Wide settings and leave Position
        // untouched.
        for (key in listOf("<KbdRight>", "<KbdJoin>", "<KbdFull>")) keyboard.service.onValueChanged(key)
        assertEquals(listOf("2", "1", "1", ""), listOf(conf("WidePosition"), conf("WideSplit"), conf("WideFull"), conf("Position")))
    }

    @Test
    fun kbdAndMicSwitchToTheSavedInputMethodsAndCloseHides() {
        val keyboard = Keyboard("Keyboard" to "com.other/.Ime", "Voice" to "com.voice/.Ime")
        val calls = mutableListOf<String>()
        // Records each privileged call and completes its future at once, so the service's call
        // returns with no system behind it.
        val system = object : IInputMethodPrivilegedOperations.Default() {
            override fun setInputMethod(id: String, future: AndroidFuture<*>) {
                calls += "switch $id"
                future.complete(null)
            }
            override fun hideMySoftInput(token: ImeTracker.Token?, flags: Int, reason: Int, future: AndroidFuture<*>) {
                calls += "hide"
                future.complete(null)
            }
        }
        // The service reaches the system through its private mPrivOps field, so the recorder is
        // installed there by reflection before any key is pressed.
        val field = InputMethodService::class.java.getDeclaredField("mPrivOps")
        field.isAccessible = true
        (field.get(keyboard.service) as InputMethodPrivilegedOperations).set(system)
        // Keys 11, 13 and 14 of the settings layout switch to the saved keyboard, switch to the
        // saved voice input, and hide the keyboard, in that order.
        LayoutRegistry.layout = LayoutRegistry.settings
        keyboard.swipe(11)
        keyboard.swipe(13)
        keyboard.swipe(14)
        assertEquals(listOf("switch com.other/.Ime", "switch com.voice/.Ime", "hide"), calls)
    }

    @Test
    fun candidatesFromTheDictionaryReplaceTheTypedWord() {
        val keyboard = Keyboard("Pro" to "1")
        // m: puts the text that follows it into the field.
        keyboard.service.onFlagChanged("m:ok")
        ConfStore.setConfValue(RuntimeEnvironment.getApplication(), "Dict", "EN:\nhello\nhelp\nhelm\nhero\nheat\nok\n")
        keyboard.swipe(12)
        keyboard.swipe(10)
        keyboard.swipe(2)
        keyboard.swipe(1)
        assertEquals(listOf("hello", "help", "helm", "hero", "heat"), keyboard.view.candidates)
        // An upward swipe on key 1 picks the second candidate, which replaces the typed letters
        // and is capitalised after the full stop.
        keyboard.swipe(1, dy = -0.4f)
        assertEquals("Ok. Help", keyboard.text())
        keyboard.swipe(0)
        keyboard.swipe(12)
        assertEquals("Ok. Help b.", keyboard.text())
        // With the dictionary hidden for EN, the same prefix brings no candidates.
        keyboard.service.onValueChanged("<HideDict>")
        keyboard.service.onFlagChanged("m: he")
        assertEquals(emptyList<String>(), keyboard.view.candidates)
    }

    @Test
    fun alternativesFromTheDopListsReplaceRemoveAndSet() {
        // Each Dop line pairs a word with what to do with it. Plain text is an alternative that
        // replaces the word, +teh removes that line, and brb= rewrites the line's alternative.
        val keyboard = Keyboard("Dop" to "EN:\nomw on my way\nteh +teh\nbrb brb=be right back", caps = false)
        keyboard.service.onFlagChanged("m:omw")
        assertEquals(listOf("on my way"), keyboard.view.altCandidates)
        // A downward swipe on key 10 takes the alternative on offer.
        keyboard.swipe(10, dy = 0.4f)
        assertEquals("on my way", keyboard.text())
        keyboard.service.onFlagChanged("m: teh")
        // Here the offer removes the teh entry and leaves the text as typed.
        keyboard.swipe(10, dy = 0.4f)
        keyboard.service.onFlagChanged("m: brb")
        keyboard.swipe(10, dy = 0.4f)
        // The stored list now lacks teh and holds brb with its new alternative, which the view
        // offers at once.
        assertEquals("EN:\nbrb be right back\nomw on my way", conf("Dop"))
        assertEquals(listOf("be right back"), keyboard.view.altCandidates)
        assertEquals("on my way teh brb", keyboard.text())
    }
}

