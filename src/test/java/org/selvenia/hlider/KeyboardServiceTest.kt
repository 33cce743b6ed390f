/*
 * Provides the Keyboard helper, which wires KeyboardService, its input view and an EditText in a
 * Robolectric activity the way Android would, and then tests typing through it. Each Keyboard
 * writes its settings, creates the input view, measures it, and starts input over an
 * InputConnection that logs key-down events and editor actions into sent. Tests press keys by grid
 * index with swipe, then read back the EditText text, the sent log and the view's state.
 */
package org.selvenia.hlider

import android.app.Activity
import android.os.Looper
import android.text.InputType
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View.MeasureSpec
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnectionWrapper
import android.widget.EditText
import app.bridge.ConfStore
import app.bridge.KeyboardView
import app.bridge.LayoutRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The service with its input view over an EditText, as Android joins them. */
class Keyboard(vararg settings: Pair<String, String>, caps: Boolean = true, multiLine: Boolean = false, imeOptions: Int = 0) {
    /**
     * Property initialisers and init run in declaration order, so the service is created before
     * the settings are written. The settings are still in place before the input view is built.
     */
    val service: KeyboardService = Robolectric.buildService(KeyboardService::class.java).create().get()
    val view: KeyboardView
    val editText: EditText
    /** Key events as "code:meta" and editor actions as "action:n" */
    val sent = mutableListOf<String>()
    /**
     * Event time for touches, raised by one per event so that each event comes strictly after the
     * last.
     */
    private var time = 0L

    init {
        // Settings go in before the input view is created and before input starts.
        for ((name, value) in settings) ConfStore.setConfValue(RuntimeEnvironment.getApplication(), name, value)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        editText = EditText(activity)
        // caps adds sentence capitalisation, which the tests see as a capital at a sentence start.
        // multiLine lets Enter insert a newline instead of running an editor action.
        editText.inputType = InputType.TYPE_CLASS_TEXT or (if (caps) InputType.TYPE_TEXT_FLAG_CAP_SENTENCES else 0) or
            if (multiLine) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0
        editText.imeOptions = imeOptions
        activity.setContentView(editText)
        editText.requestFocus()
        // Runs posted work so that focus settles before input starts.
        shadowOf(Looper.getMainLooper()).idle()
        view = service.onCreateInputView() as KeyboardView
        // UNSPECIFIED specs let the view choose its own size, which sets the keyWidth and
        // keyHeight that touch relies on.
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        val info = EditorInfo()
        info.packageName = "com.example.notes"
        // Android routes an input method's key events to the focused view
        val connection = object : InputConnectionWrapper(editText.onCreateInputConnection(info), true) {
            override fun sendKeyEvent(event: KeyEvent): Boolean {
                if (event.action == KeyEvent.ACTION_DOWN) sent += "${event.keyCode}:${event.metaState}"
                return editText.dispatchKeyEvent(event)
            }
            override fun performEditorAction(editorAction: Int): Boolean {
                sent += "action:$editorAction"
                return super.performEditorAction(editorAction)
            }
        }
        // startInput hands the connection to the service, and onStartInputView then runs as it
        // would when the keyboard is shown for this editor.
        service.onCreateInputMethodInterface().startInput(connection, info)
        service.onStartInputView(info, false)
    }

    private fun touch(action: Int, key: Int, dx: Float, dy: Float) {
        // Key n sits in column n % 5 and row n / 5, one key height below the top of the view, and
        // the 0.5 aims at its centre. For example, key 7 with dx 0.3 lands padding + 2.8 keyWidth
        // across and keyHeight + padding + 1.5 keyHeight down.
        val x = view.padding + (key % 5 + 0.5f + dx) * view.keyWidth
        val y = view.keyHeight + view.padding + (key / 5 + 0.5f + dy) * view.keyHeight
        val event = MotionEvent.obtain(0, time++, action, x, y, 0)
        view.onTouchEvent(event)
        event.recycle()
    }

    /** A tap on key, or a swipe within it by the given fractions of a key */
    fun swipe(key: Int, dx: Float = 0f, dy: Float = 0f) {
        // Down at the key's centre, then move and up at the offset point; a zero offset makes a
        // tap. Idling the looper runs anything the view posted for the key.
        touch(MotionEvent.ACTION_DOWN, key, 0f, 0f)
        touch(MotionEvent.ACTION_MOVE, key, dx, dy)
        touch(MotionEvent.ACTION_UP, key, dx, dy)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun text() = editText.text.toString()
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KeyboardServiceTest {
    @Test
    fun lettersByTapAndSwipeInUpperCaseAfterShiftAndAtASentenceStart() {
        // Eight presses give seven characters, because one of them is shift, which capitalises
        // only the next letter. Auto-shift capitalises the first letter and the one after the full
        // stop.
        val keyboard = Keyboard()
        keyboard.swipe(6)
        keyboard.swipe(6, dx = -0.3f)
        keyboard.swipe(10, dy = -0.3f)
        keyboard.swipe(7)
        keyboard.swipe(7, dx = 0.3f)
        keyboard.swipe(12)
        keyboard.swipe(10)
        keyboard.swipe(0, dx = -0.3f)
        assertEquals("QpTu. A", keyboard.text())
        // Caps lock keeps shift on; HideCap turns autoshift off
        keyboard.view.shiftLocked = true
        keyboard.swipe(1)
        keyboard.swipe(2)
        assertEquals("QpTu. AEH", keyboard.text())
        assertFalse(Keyboard("HideCap" to "1").view.autoShift)
    }

    @Test
    fun backspaceDeleteAndEnter() {
        val keyboard = Keyboard("Pro" to "1", caps = false, multiLine = true)
        // Key 4 backspaces one letter, then Left and Del remove the letter after the cursor.
        keyboard.service.onFlagChanged("m:say hello")
        keyboard.swipe(4)
        keyboard.service.onValueChanged("<Left>")
        keyboard.service.onValueChanged("<Del>")
        assertEquals("say hel", keyboard.text())
        // A dictionary pick's delete takes the word before the cursor
        keyboard.service.onFlagChanged("<Del>", false)
        assertEquals("say ", keyboard.text())
        // A right swipe on key 9 is Enter, which gives a newline in a multi-line field.
        keyboard.swipe(9, dx = 0.3f)
        assertEquals("say \n", keyboard.text())
        // Each key above reached the field as one key-down event.
        assertEquals(listOf("67:0", "21:0", "112:0", "66:0"), keyboard.sent)
        val send = Keyboard(imeOptions = EditorInfo.IME_ACTION_SEND)
        // With a Send action the same Enter runs the editor action and leaves the text empty.
        send.swipe(9, dx = 0.3f)
        assertEquals(listOf("action:4"), send.sent)
        assertEquals("", send.text())
    }

    @Test
    fun arrowsPagesFunctionKeysAndLocksAreKeyEvents() {
        val keyboard = Keyboard("Pro" to "1")
        // Each value goes out as one key event with no meta state.
        for (value in listOf("<Up>", "<TouchRight>", "<TouchPageDown>", "<TouchHome>", "<Tab>", "<Esc>", "<Ins>", "<Return>"))
            keyboard.service.onValueChanged(value)
        // Swipes on the function layout send function and lock keys. The view tracks whether each
        // lock is on in keyStates, by key code.
        LayoutRegistry.layout = LayoutRegistry.func
        keyboard.swipe(6, dy = -0.3f)
        keyboard.swipe(0, dx = 0.3f)
        keyboard.swipe(5, dx = 0.3f)
        assertEquals(listOf("19:0", "22:0", "93:0", "122:0", "61:0", "111:0", "124:0", "66:0", "137:0", "143:0", "115:0"),
            keyboard.sent)
        assertEquals(false, keyboard.view.keyStates[KeyEvent.KEYCODE_NUM_LOCK])
        assertEquals(true, keyboard.view.keyStates[KeyEvent.KEYCODE_CAPS_LOCK])
    }

    @Test
    fun modifiersToggleAndTurnTextIntoKeyEvents() {
        val keyboard = Keyboard("Pro" to "1")
        // The meta state the test expects on every key sent while Ctrl is on.
        val ctrl = KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON
        keyboard.service.onValueChanged("<ModCtrl>")
        // A modifier switches to the alternate layout and stays on across keys until it is pressed
        // again.
        assertEquals(mapOf("CTRL" to true), keyboard.view.modifierStates)
        assertEquals(LayoutRegistry.layoutsAlternate["EN"], LayoutRegistry.layout)
        keyboard.swipe(0)
        // With a modifier on, typed text also turns into key events; the digit goes out as the
        // numpad code that numpadKeyCode gives for it.
        keyboard.service.onFlagChanged("5")
        keyboard.service.onValueChanged("<Left>")
        assertEquals(listOf("30:$ctrl", "149:$ctrl", "21:$ctrl"), keyboard.sent)
        assertEquals(LayoutRegistry.layoutsAlternate["EN"], LayoutRegistry.layout)
        keyboard.service.onValueChanged("<ModCtrl>")
        // A touch combination sets both of its modifiers at once. A second press clears them and
        // returns to the primary layout.
        keyboard.service.onValueChanged("<TouchAS>")
        assertEquals(mapOf("ALT" to true, "SHIFT" to true), keyboard.view.modifierStates)
        keyboard.service.onValueChanged("<TouchAS>")
        assertTrue(keyboard.view.modifierStates.isEmpty())
        assertEquals(LayoutRegistry.layoutsPrimary["EN"], LayoutRegistry.layout)
    }

    @Test
    fun proKeysDoNothingWithoutPro() {
        // Without Pro, the editing keys and key 11 neither send events nor change the text, while
        // plain backspace still deletes.
        val keyboard = Keyboard(caps = false)
        keyboard.service.onFlagChanged("m:ab")
        for (value in listOf("<Left>", "<Del>", "<Undo>", "<SelAll>", "<Paste>", "<WordLeft>")) keyboard.service.onValueChanged(value)
        keyboard.swipe(11)
        assertEquals(emptyList<String>(), keyboard.sent)
        assertEquals("ab", keyboard.text())
        keyboard.service.onValueChanged("<Bsp>")
        assertEquals("a", keyboard.text())
    }

    @Test
    fun codeFormsAutoSpaceAndTextBeforeAKey() {
        val keyboard = Keyboard("Pro" to "1", caps = false)
        // Sets the layout directly, so that one character can be typed from it.
        LayoutRegistry.layout = LayoutRegistry.layouts["<AccuteYt>"]
        keyboard.swipe(1, dy = 0.3f)
        // [0x...] and <0x..> each insert that code point, and text before <AutoSp> is followed by
        // a space. Text before <Left> leaves the cursor inside it, so the no-break space from
        // <Nbsp> lands between the brackets.
        for (value in listOf("[0x0301]", "<0x41>", ",<AutoSp>", "()<Left>", "<Nbsp>")) keyboard.service.onFlagChanged(value)
        assertEquals("\u0483\u0301A, (\u00a0)", keyboard.text())
    }

    @Test
    fun pwRuTypesTheLatinKeys() {
        // The Editor layout puts three Cyrillic letters on keys 0 to 2. PW_RU types the Latin keys
        // they map to, with the first in capitals at the start.
        val keyboard = Keyboard("Layouts" to "PW_RU", "Editor" to "PW_RU: pw\n|\u0439|\u0446|\u044f|||\n||||||\n||||||\n")
        keyboard.swipe(0)
        keyboard.swipe(1)
        keyboard.swipe(2)
        assertEquals("Qwz", keyboard.text())
    }

    @Test
    fun kanaKeysWorkThroughTheKanaTables() {
        // Keys 0 to 2 hold kana, and keys 3 to 6 change them: the voiced and semi-voiced marks,
        // the small form, and the switch to katakana.
        val keyboard = Keyboard("Layouts" to "JP_KANA", "Editor" to
            "JP_KANA: kana\n|\u304b|\u3064|\u306f|<KanaVoiced>|<KanaSemiVoice>|\n|<KanaShift>|<HiraganaKatakana>||||\n||||||\n")
        // Each changing key acts on the kana just typed. Keys 0 then 3 give the voiced form, 1
        // then 5 the small one, and 2 then 4 the semi-voiced one. After key 6 the mode reads
        // Katakana, and key 0 types the katakana form.
        keyboard.swipe(0)
        keyboard.swipe(3)
        keyboard.swipe(1)
        keyboard.swipe(5)
        keyboard.swipe(2)
        keyboard.swipe(4)
        keyboard.swipe(6)
        assertEquals("Katakana", keyboard.view.kanaMode)
        keyboard.swipe(0)
        assertEquals("\u304c\u3063\u3071\u30ab", keyboard.text())
    }
}
