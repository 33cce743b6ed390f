package app.bridge

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo

class KeyboardView(context: Context) : View(context) {
    var position = 0

    var alignLandscape = 0

    var isLongPress = false

    var autoShift = false

    var shiftLocked = false

    var textColor = 0

    var keyWidth = 0f

    var keyHeight = 0f

    var dragging = false

    var configPro = false

    var enterAction = 0

    var doubleTap = false

    var touchActive = false

    val twoDp = 2 * density

    var packageKey = ""

    var modifierStates = mutableMapOf<String, Boolean>()

    lateinit var keyStates: Map<Int, Boolean>

    var theme: String? = null

    var sound = 0

    var split = 0

    var joinModeLandscape = 0

    var full = 0

    var fullModeLandscape = 0

    var viewWidth = 0
    var heightPx = 0
    lateinit var kanaMode: String

    val textPaint = TextPaint()

    var defaultKey = ""

    lateinit var iconPaths: Map<String, Array<String>>

    fun drawKey(canvas: Canvas, keyLabel: String, cx: Float, cy: Float) {
        val origSize = textPaint.textSize
        val origColor = textPaint.color
        val origAlign = textPaint.textAlign

        // Half of (ascent + descent) for the paint's current size; subtracting it centres text vertically.
        fun textOffset() = (textPaint.descent() + textPaint.ascent()) / 2
        val origOffset = textOffset()

        fun drawDefaultLabel(text: String, y: Float = cy - origOffset) {
            canvas.drawText(text, cx, y, textPaint)
        }

        // Drop the auto-space marker; "<Space>" inside a longer label becomes a blank.
        val keyName = keyLabel.replace("<AutoSp>", "")
        // A bare "<Space>" is kept whole so it reaches the label lookup below; inside a longer
        // label it becomes a blank, so "a<Space>" turns into the two-character "a " case.
        val key = if (keyName != "<Space>") {
            keyName.replace("<Space>", " ")
        } else keyName

        if (key.length == 1 && key != " ") {
            var char = key[0]
            if (LayoutRegistry.layoutKey == "JP_KANA" && kanaMode == "Katakana") {
                char = LayoutRegistry.toKatakana(char) ?: char
            }
            // Modifier state wins over auto case only off the function layout. With any modifier
            // recorded but SHIFT not on, the character is drawn as given, ignoring autoShift and
            // shiftLocked.
            if (modifierStates.isNotEmpty() && (LayoutRegistry.getLayout() != LayoutRegistry.getFunc())) {
                if (modifierStates["SHIFT"] == true) {
                    val shiftMap = mapOf(
                        '`' to '~', '\\' to '|', '[' to '{', ']' to '}',
                        '-' to '_', '=' to '+', '\'' to '"', '/' to '?',
                        ';' to ':', ',' to '<', '.' to '>', '1' to '!',
                        '2' to '@', '3' to '#', '4' to '$', '5' to '%',
                        '6' to '^', '7' to '&', '8' to '*', '9' to '(', '0' to ')'
                    )
                    // Shifted punctuation follows the US layout pairs; anything else falls back to
                    // its uppercase form, so digits and symbols outside the map stay unchanged.
                    char = shiftMap[char] ?: char.uppercaseChar()
                }
            } else if (char.isLetter()) {
                val letter = char.toString()
                char = if (isLongPress || shiftLocked || autoShift) {
                    mapToUpperCase(letter)
                } else {
                    applyCaseLower(letter)
                }[0]
            }
            drawDefaultLabel(char.toString())
        } else if ((key.length == 2) && (key.takeLast(1)[0] == ' ')) {
            var char = if (isLongPress || shiftLocked || autoShift) {
                mapToUpperCase(key)
            } else {
                applyCaseLower(key)
            }[0]
            drawDefaultLabel(char.toString())
        } else if (key.length == 2) {
            val keyResult = if (isLongPress || shiftLocked || autoShift) {
                mapToUpperCase(key)
            } else {
                applyCaseLower(key)
            }
            // Two characters are drawn spaced apart, e.g. "ab" becomes "a b".
            drawDefaultLabel(keyResult[0].toString() + " " + keyResult[1])
        } else if (key == "<LangLast>") {
            // Needs a display name of at least two characters, or slice throws.
            val s = LayoutRegistry.displayName.slice(0..1).lowercase()
            drawDefaultLabel(s)
        } else if (key == "<NumLock>") {
            // Small labels are one 5.5th of key height, e.g. 110 px gives 20 px text. The y offset
            // is recomputed after the size change because origOffset was measured at the old size.
            textPaint.textSize = keyHeight / 5.5f
            if (keyStates[KeyEvent.KEYCODE_NUM_LOCK] == true) {
                textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            drawDefaultLabel("NL", cy - textOffset())
            if (keyStates[KeyEvent.KEYCODE_NUM_LOCK] == true) {
                textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            }
        } else if (LayoutRegistry.modifierNames.containsKey(key)) {
            // modifier key: left-aligned label with its on/off marker
            textPaint.textSize = keyHeight / 5.5f
            textPaint.textAlign = Paint.Align.LEFT
            // The name starts left of centre by keyWidth / 4.5, e.g. 20 px on a 90 px key, leaving
            // room for the marker further left.
            canvas.drawText(LayoutRegistry.keyLabel(key), cx - keyWidth / 4.5f, cy - textOffset(), textPaint)
            textPaint.textAlign = origAlign
            val offset = textOffset()
            // The state lookup uses the raw keyLabel, so keyLabel itself must be a key of
            // modifierNames or the !! throws.
            drawLabel(
                canvas,
                if (modifierStates[LayoutRegistry.modifierNames[keyLabel]!!] == true) "<ModOn>" else "<ModOff>",
                cx - keyWidth / 3f,
                cy - offset - keyHeight / 16f
            )
        } else if ((key == "<TouchCtrl>") || (key == "<TouchAlt>")) {
            textPaint.textSize = keyHeight / 5.5f
            textPaint.color = textColor
            val y = cy - textOffset()
            drawDefaultLabel(LayoutRegistry.keyLabel(key), y)
            drawLabel(
                canvas,
                if (modifierStates[LayoutRegistry.touchModifierAliases[key]!!] == true) "<ModOn>" else "<ModOff>",
                cx + keyWidth / 3f,
                y - keyHeight / 16f - keyHeight / 3f
            )
        } else if (key in LayoutRegistry.touchModifierKeys) {
            textPaint.textSize = keyHeight / 5.5f
            textPaint.color = textColor
            drawDefaultLabel(LayoutRegistry.keyLabel(key), cy - textOffset())
        } else if (LayoutRegistry.keyLabel(key) != "") {
            textPaint.textSize = keyHeight / 5.5f
            drawDefaultLabel(LayoutRegistry.keyLabel(key), cy - textOffset())
        } else if (key == "<End>") {
            drawLabel(canvas, "<LetterBlank>", cx, cy)
        } else if (key == "<HanyuPinyin>") {
            drawLabel(canvas, "<LetterBlank>", cx, cy)
            textPaint.color = textColor
            drawDefaultLabel("拼音")
        } else if (key == "<HiraganaKatakana>") {
            textPaint.color = textColor
            drawDefaultLabel(if (kanaMode == "Hiragana") "カ" else "ひ")
        } else if (key == "<KanaShift>") {
            textPaint.color = textColor
            drawDefaultLabel("小")
        } else if (key == "<KanaVoiced>") {
            drawLabel(canvas, "<LetterBlank>", cx, cy)
            textPaint.textSize = keyHeight / 2.5f
            drawDefaultLabel("\u3099", cy - textOffset())
        } else if (key == "<KanaSemiVoice>") {
            drawLabel(canvas, "<LetterBlank>", cx, cy)
            textPaint.textSize = keyHeight / 2.5f
            drawDefaultLabel("\u309a", cy - textOffset())
        } else if (key.startsWith("[0x", false)
            && key.endsWith("]", false)
        ) {
            drawLabel(canvas, "<LetterBlank>", cx, cy)
            textPaint.textSize = keyHeight / 2.5f
            val y = cy - textOffset()
            // "[0xHHHH]" is read as hex and drawn large over a blank key, e.g. "[0x41]" gives "A".
            // Non-hex digits throw NumberFormatException, and toChar keeps only the low 16 bits.
            drawDefaultLabel(key.substring(3, key.length - 1).toInt(16).toChar()
                .toString(), y)
        } else if (key.startsWith("<0x", false)
            && key.endsWith(">", false)
        ) {
            drawDefaultLabel(key.substring(3, key.length - 1).toInt(16).toChar().toString())
        } else if (key.startsWith("<", false)
            && key.endsWith(">", false)
            && key.length == 3
        ) {
            // Reached only when keyLabel has no text for this key; draws the single middle
            // character of "<x>".
            drawDefaultLabel(key.substring(1, 2))
        } else if (key.startsWith("(0x", false)
            && key.endsWith(")", false)
        ) {
            val decimal = key.substring(3, key.length - 1).toInt(16)
            textPaint.textSize = keyHeight / 3f
            // A combining mark is drawn after a dotted circle so it has a visible base.
            drawDefaultLabel("◌" + decimal.toChar(), cy - textOffset())
        } else if (key.startsWith("(", false)
            && key.endsWith(")", false)
            && key.length == 3
        ) {
            drawDefaultLabel("◌" + key.substring(1, 2))
        } else if (LayoutRegistry.accentNames.containsKey(key)) {
            // The branch tests key but reads by keyLabel; the stored value must have a
            // three-character prefix and a one-character suffix around the hex digits.
            val accent = LayoutRegistry.accentNames[keyLabel]!!
            val decimal = accent.substring(3, accent.length - 1).toInt(16)
            // combining diacritical marks are drawn after a figure space over a blank key
            if (decimal in 0x0300..0x036F) {
                drawLabel(canvas, "<LetterBlank>", cx, cy)
                textPaint.textSize = keyHeight / 3f
                drawDefaultLabel("\u2007" + decimal.toChar(), cy - textOffset())
            } else {
                textPaint.textSize = keyHeight / 5f
                textPaint.color = textColor
                drawDefaultLabel(decimal.toChar().toString())
            }
        } else if (iconPaths.containsKey(key)) {
            var retModName = key
            var cross = false

            // cross draws the icon struck through to show the option is not the current one.
            when (key) {

                "<Theme>" -> {
                    retModName = if (theme == "LIGHT") "<ThemeNight>" else "<ThemeLight>"
                }

                "<ThemeNight>", "<ThemeLight>" -> {
                    // Each theme icon is crossed unless it names the current theme, so a null
                    // theme crosses both.
                    cross = key == "<ThemeLight>" && theme != "LIGHT"
                    if (key == "<ThemeNight>" && theme != "NIGHT") {
                        cross = true
                    }
                }

                "<SoundOn>", "<SoundOff>" -> {
                    // sound 1 means on and 0 means off; any other value crosses both icons.
                    if ((key == "<SoundOn>") && (sound != 1)) {
                        cross = true
                        retModName = key
                    } else {
                        cross = key == "<SoundOff>" && sound != 0
                    }
                }

                "<Left>",
                "<Right>",
                "<Up>",
                "<Down>",
                "<PasteCopy>",
                "<Undo>",
                "<Cut>",
                "<Copy>",
                "<Paste>",
                "<SelAll>",
                "<Del>",
                "<Exit>",
                "<Emoji>",
                "<Func>",
                "<Nav>",
                "<Num>",
                "<Phone>",
                "<WordLeft>",
                "<WordRight>" -> {
                    // Without configPro these keys are always shown crossed.
                    if (!configPro) {
                        retModName = key
                        cross = true
                    }
                }

                "<Touch>" -> {
                    drawLabel(
                        canvas,
                        if (modifierStates[LayoutRegistry.touchModifierAliases[keyLabel]!!] == true) "<ModOn>" else "<ModOff>",
                        cx + keyWidth / 3f,
                        cy - keyHeight / 3f
                    )
                }

                "<KbdLeft>", "<KbdCenter>", "<KbdRight>" -> {
                    // Width equal to height counts as portrait.
                    val isLand = viewWidth > heightPx

                    // While dragging, these keys draw nothing.
                    if (dragging) return

                    // Alignment 1 is left, 2 right and 0 centre; only the matching icon stays
                    // uncrossed.
                    val align = if (isLand) alignLandscape else position
                    if (
                        (key == "<KbdLeft>" && align != 1)
                        || (key == "<KbdRight>" && align != 2)
                        || (key == "<KbdCenter>" && align != 0)
                    ) {
                        cross = true
                        retModName = key
                    }
                }

                "<KbdJoin>", "<KbdSplit>" -> {
                    val isLand = viewWidth > heightPx
                    val mode = if (isLand) joinModeLandscape else split
                    if ((key == "<KbdJoin>" && mode != 1) || (key == "<KbdSplit>" && mode != 2)) {
                        cross = true
                        retModName = key
                    }
                }

                "<KbdFull>", "<KbdSmall>" -> {
                    val isLand = viewWidth > heightPx
                    val current = if (isLand) fullModeLandscape else full
                    if ((key == "<KbdFull>" && current != 1) || (key == "<KbdSmall>" && current != 2)) {
                        cross = true
                        retModName = key
                    }
                }
            }

            // рисуем обновленный ключ
            when (retModName) {
                "<PasteCopy>" ->
                    retModName = defaultKey

                "<CopyPaste>" -> {
                    retModName = if (defaultKey == "<PasteCopy>") "<Copy>" else "<PasteCopy>"
                }

                "<Shift>" -> {
                    // autoShift alone keeps the plain Shift icon; the ModOn marker appears only
                    // when locked.
                    retModName = if (shiftLocked || isLongPress) "<ShiftOn>" else retModName
                    if (shiftLocked) {
                        textPaint.textAlign = origAlign
                        val y = cy - textOffset() - keyHeight / 16
                        drawLabel(canvas, "<ModOn>", cx - (keyWidth / 3), y)
                    }
                }

                "<Enter>" -> retModName = when (enterAction) {
                    EditorInfo.IME_ACTION_GO -> "<Goo>"
                    EditorInfo.IME_ACTION_SEARCH -> "<Search>"
                    EditorInfo.IME_ACTION_SEND -> "<Send>"
                    else -> "<Enter>"
                }
            }

            drawSymbolPath(canvas, retModName, cx, cy, cross)
        }

        // возвращаем исходные параметры paint
        textPaint.textSize = origSize
        textPaint.color = origColor
        textPaint.textAlign = origAlign
    }
}
