package org.selvenia.hlider

import android.inputmethodservice.InputMethodService
import android.net.Uri
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo

import app.bridge.ConfStore
import app.bridge.KeyboardView
import app.bridge.LayoutRegistry
import app.bridge.ValueListener

/**
 * The keyboard: creates KeyboardView as its input view and acts on the values the view sends,
 * committing text to the editor, sending keys, switching layouts and changing settings. While a
 * word is typed, it gives the view its candidates from the dictionary (lex) and its alternatives
 * from the Dop word lists.
 */
class KeyboardService : InputMethodService(), ValueListener {
    lateinit var view: KeyboardView

    /** The keys that KeyboardView draws crossed without Pro; they do nothing without it. */
    private val proKeys = setOf("<Left>", "<Right>", "<Up>", "<Down>", "<PasteCopy>", "<Undo>", "<Cut>", "<Copy>",
        "<Paste>", "<SelAll>", "<Del>", "<Exit>", "<Emoji>", "<Func>", "<Nav>", "<Num>", "<Phone>", "<WordLeft>",
        "<WordRight>")

    private val metaFlags = mapOf("CTRL" to (KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON),
        "ALT" to (KeyEvent.META_ALT_ON or KeyEvent.META_ALT_LEFT_ON),
        "SHIFT" to (KeyEvent.META_SHIFT_ON or KeyEvent.META_SHIFT_LEFT_ON),
        "META" to (KeyEvent.META_META_ON or KeyEvent.META_META_LEFT_ON))

    /** The modifiers that the two-modifier touch keys of LayoutRegistry.touchCombinations hold together. */
    private val touchCombinationModifiers = mapOf("<TouchCS>" to listOf("CTRL", "SHIFT"),
        "<TouchAS>" to listOf("ALT", "SHIFT"))

    private val contextActions = mapOf("<SelAll>" to android.R.id.selectAll, "<Cut>" to android.R.id.cut,
        "<Copy>" to android.R.id.copy, "<Paste>" to android.R.id.paste)

    private val plainKeys = mapOf("<Bsp>" to KeyEvent.KEYCODE_DEL, "<Del>" to KeyEvent.KEYCODE_FORWARD_DEL,
        "<Return>" to KeyEvent.KEYCODE_ENTER, "<Tab>" to KeyEvent.KEYCODE_TAB, "<Esc>" to KeyEvent.KEYCODE_ESCAPE,
        "<Ins>" to KeyEvent.KEYCODE_INSERT)

    private val locks = setOf(KeyEvent.KEYCODE_NUM_LOCK, KeyEvent.KEYCODE_CAPS_LOCK, KeyEvent.KEYCODE_SCROLL_LOCK)

    private val lex = Uri.parse("content://org.selvenia.hlider.keyboard.conf/lex")

    /** The default layouts follow the device language. */
    override fun onCreate() {
        super.onCreate()
        LayoutRegistry.initDefaultLayouts()
    }

    override fun onCreateInputView(): View {
        view = KeyboardView(this)
        view.eventListener = this
        return view
    }

    /** Gives the view the editor's package and Enter action, and reloads the settings. */
    override fun onStartInputView(info: EditorInfo, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        afterwards {
            view.appPackage = info.packageName ?: ""
            view.enterAction = info.imeOptions and EditorInfo.IME_MASK_ACTION
            reload()
            updateShift()
        }
    }

    /** Reads the settings again; the theme colours, the language layouts and the size follow them. */
    private fun reload() {
        view.loadSettings()
        view.loadThemeColors()
        view.loadLayouts(true)
        view.requestLayout()
    }

    /** With a selection the paste key offers Copy; the caps mode may change with the cursor. */
    override fun onUpdateSelection(oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int,
                                   candidatesStart: Int, candidatesEnd: Int) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        if (!::view.isInitialized) return
        afterwards {
            view.defaultKey = if (newSelStart != newSelEnd) "<Copy>" else "<PasteCopy>"
            updateShift()
        }
    }

    override fun onFlagChanged(value: String, flag: Boolean?) = afterwards {
        if (value == "<Del>" && flag == false) deleteWordBeforeCursor() else handle(value)
    }

    override fun onValueChanged(value: String, flag: Boolean?) = afterwards { handle(value) }

    /** A "+word" alternative drops the word's line from the Dop word list of the language. */
    override fun onValueRemoved(value: String) = afterwards { editDop(value, null) }

    /** Acts, then gives the view the candidates for the word now before the cursor and redraws it. */
    private fun afterwards(action: () -> Unit) {
        action()
        updateCandidates()
        view.invalidate()
    }

    /** Autoshift follows the editor's caps mode unless HideCap is set. */
    private fun updateShift() {
        val info = currentInputEditorInfo
        val caps = currentInputConnection?.getCursorCapsMode(info?.inputType ?: 0) ?: 0
        view.autoShift = !view.hideCapitalization && caps != 0
    }

    private fun handle(value: String) {
        // After a picked word, a space comes before the next word
        if (view.dictSpace) {
            view.dictSpace = false
            if (!value.startsWith("m:") && value.firstOrNull()?.isLetterOrDigit() == true) commit(" ")
        }
        val tokenStart = value.lastIndexOf('<')
        val code = codeChar(value)
        when {
            value.startsWith("m:") -> commit(value.substring(2))
            value in proKeys && !view.configPro -> return
            // A "word=text" alternative sets the word's line in the Dop word list
            value in view.altCandidates && value.contains("=") -> editDop(value.substringBefore("="), value.substringAfter("="))
            value == " " || value == "<Space>" || value == "<Sp2>" || value == "<AutoSp>" -> commit(" ")
            value == "<Nbsp>" -> commit("\u00a0")
            code != null -> commit(code)
            // Text followed by a token, such as "()<Left>" or ",<AutoSp>"
            tokenStart > 0 && value.endsWith(">") -> {
                handle(value.substring(0, tokenStart))
                handle(value.substring(tokenStart))
            }
            value.length > 2 && value.startsWith("<") && value.endsWith(">") -> key(value)
            value != "" -> text(value)
        }
    }

    /** The character of "[0x....]", "<0x....>" or "(0x....)". */
    private fun codeChar(value: String): String? {
        if (value.length < 5 || value.substring(1, 3) != "0x" || "[<(".indexOf(value[0]) != "]>)".indexOf(value.last()))
            return null
        return value.substring(3, value.length - 1).toIntOrNull(16)?.toChar()?.toString()
    }

    private fun text(value: String) {
        var text = value
        if (LayoutRegistry.layoutKey == "PW_RU") text = text.map { LayoutRegistry.mapKeyForLayout("PW_RU", it) }.joinToString("")
        if (LayoutRegistry.layoutKey == "JP_KANA" && view.kanaMode == "Katakana") {
            text = text.map { LayoutRegistry.toKatakana(it) ?: it }.joinToString("")
        }
        if (view.modifierStates.isEmpty()) {
            commit(text)
            return
        }
        for (c in text) {
            val code = if (c.isDigit() && view.keyStates[KeyEvent.KEYCODE_NUM_LOCK] == true) LayoutRegistry.numpadKeyCode(c)
                else LayoutRegistry.charKeyCode(c.lowercaseChar())
            if (code == null) commit(c.toString())
            else sendKey(code, metaState() or if (c.isUpperCase()) metaFlags["SHIFT"]!! else 0)
        }
    }

    /** Commits text, its letters in upper case while shift is on; a one-shot shift ends here. */
    private fun commit(text: String) {
        val ic = currentInputConnection ?: return
        val shifted = when {
            view.shiftLocked -> view.mapToUpperCase(text)
            (view.isLongPress || view.autoShift) && text.isNotEmpty() -> view.mapToUpperCase(text.substring(0, 1)) + text.substring(1)
            else -> text
        }
        ic.commitText(shifted, 1)
        if (text.any { it.isLetter() }) view.isLongPress = false
        updateShift()
    }

    private fun key(value: String) {
        val ic = currentInputConnection ?: return
        if (switchLayout(value) || changeSetting(value)) return
        val modifier = LayoutRegistry.modifierKeys[value] ?: LayoutRegistry.touchModifierKeys[value]
        val code = LayoutRegistry.arrowKeyCode(value) ?: LayoutRegistry.pageKeyCode(value)
            ?: LayoutRegistry.functionKeyCode(value) ?: plainKeys[value]
        when {
            modifier != null -> toggleModifiers(listOf(modifier))
            value in touchCombinationModifiers -> toggleModifiers(touchCombinationModifiers[value]!!)
            value == "<Enter>" -> if (view.enterPerformsAction()) ic.performEditorAction(view.enterAction)
                else sendKey(KeyEvent.KEYCODE_ENTER)
            value == "<Shift>" -> if (view.isLongPress || view.shiftLocked || view.autoShift) {
                view.isLongPress = false; view.shiftLocked = false; view.autoShift = false
            } else view.isLongPress = true
            value == "<Caps>" -> view.shiftLocked = !view.shiftLocked
            value == "<WordLeft>" -> sendKey(KeyEvent.KEYCODE_DPAD_LEFT, metaState() or metaFlags["CTRL"]!!)
            value == "<WordRight>" -> sendKey(KeyEvent.KEYCODE_DPAD_RIGHT, metaState() or metaFlags["CTRL"]!!)
            value == "<Undo>" -> sendKey(KeyEvent.KEYCODE_Z, metaState() or metaFlags["CTRL"]!!)
            value in contextActions -> ic.performContextMenuAction(contextActions[value]!!)
            value == "<PasteCopy>" -> key(if (view.defaultKey == "<Copy>") "<Copy>" else "<Paste>")
            value == "<CopyPaste>" -> key(if (view.defaultKey == "<Copy>") "<Paste>" else "<Copy>")
            value == "<HiraganaKatakana>" -> view.kanaMode = if (view.kanaMode == "Hiragana") "Katakana" else "Hiragana"
            value == "<KanaVoiced>" -> replaceKana(LayoutRegistry::addDakuten)
            value == "<KanaSemiVoice>" -> replaceKana(LayoutRegistry::addHandakuten)
            value == "<KanaShift>" -> replaceKana(LayoutRegistry::toSmallKana)
            value == "<Kbd>" -> if (view.confKeyboard != "") switchInputMethod(view.confKeyboard)
            value == "<Mic>" -> if (view.confVoice != "") switchInputMethod(view.confVoice)
            value == "<Close>" -> requestHideSelf(0)
            code != null -> {
                if (code in locks) view.keyStates[code] = view.keyStates[code] != true
                sendKey(code)
            }
        }
    }

    private fun replaceKana(table: (Char) -> Char?) {
        val ic = currentInputConnection ?: return
        val before = ic.getTextBeforeCursor(1, 0)
        if (before.isNullOrEmpty()) return
        val replaced = table(before[0]) ?: return
        ic.deleteSurroundingText(1, 0)
        ic.commitText(replaced.toString(), 1)
    }

    /** Deletes the word before the cursor, for a dictionary pick that replaces it and keeps its capital. */
    private fun deleteWordBeforeCursor() {
        val word = typedWord()
        if (word.firstOrNull()?.isUpperCase() == true) view.isLongPress = true
        currentInputConnection?.deleteSurroundingText(word.length, 0)
    }

    private fun typedWord() = currentInputConnection?.getTextBeforeCursor(100, 0)?.takeLastWhile { it.isLetterOrDigit() }?.toString() ?: ""

    private fun onLanguageLayout() = LayoutRegistry.isPrimaryOrAlternateLayout() || LayoutRegistry.isSecondaryLayout()

    /** The language layouts as they are shown: the alternate ones while a modifier is on. */
    private fun languageLayouts() = if (view.modifierStates.isEmpty()) LayoutRegistry.layoutsPrimary else LayoutRegistry.layoutsAlternate

    /** The two-letter code of the layout's language, as in the Dict and Dop headers. */
    private fun language() = LayoutRegistry.layoutKey.take(2).uppercase()

    /**
     * Candidates are the dictionary words that start with the typed word, from the lex rows whose
     * name is a prefix of it; the alternative is the text that the Dop list gives for it. None on
     * the layouts listed in HideDict.
     */
    private fun updateCandidates() {
        view.candidates.clear()
        view.altCandidates.clear()
        val word = typedWord().lowercase()
        if (word == "" || LayoutRegistry.layoutKey in view.hideDict) return
        contentResolver.query(lex, arrayOf("name", "value"), "lang=? AND substr(?, 1, length(name)) = name",
            arrayOf(language(), word), null)?.use {
            while (it.moveToNext()) {
                for (rest in it.getString(1).split(" ")) {
                    val candidate = it.getString(0) + rest
                    if (candidate.startsWith(word) && candidate !in view.candidates) view.candidates += candidate
                }
            }
        }
        view.localeSetsForTranslate[language()]?.get(word)?.let { view.altCandidates += it }
    }

    /** Sets the line of word in the Dop section of the language to "word text", or drops it when text is null. */
    private fun editDop(word: String, text: String?) {
        val lines = view.localeSets.split("\n").toMutableList()
        fun isHeader(line: String) = line.length > 2 && line[2] == ':'
        var header = lines.indexOfFirst { isHeader(it) && it.substring(0, 2).uppercase() == language() }
        if (header < 0) {
            lines += language() + ":"
            header = lines.size - 1
        }
        var end = header + 1
        while (end < lines.size && !isHeader(lines[end])) end++
        lines.subList(header + 1, end).removeAll { it.substringBefore(" ") == word }
        if (text != null) lines.add(header + 1, "$word $text")
        ConfStore.setConfValue(this, "Dop", lines.joinToString("\n"))
        view.loadSettings()
    }

    /**
     * Opens the layout a key names: the symbols (or, one-handed, handwriting) layout from a language
     * layout by <Num> and numeric from any other, phone, func, navigation, the alternate symbols,
     * settings, an accent layout, or the language layouts, which <Exit> and <TouchNav> return to.
     */
    private fun switchLayout(value: String): Boolean {
        val names = LayoutRegistry.layoutNames
        val key = when (value) {
            "<Lang>" -> names[(names.indexOf(LayoutRegistry.layoutKey) + 1) % names.size]
            "<LangStart>" -> names.first()
            "<LangEnd>" -> names.last()
            else -> LayoutRegistry.layoutKey
        }
        val layout = when (value) {
            "<Num>" -> if (!onLanguageLayout()) LayoutRegistry.numeric
                else if (view.isOneHanded()) LayoutRegistry.handwriting else LayoutRegistry.symbols
            "<Phone>" -> LayoutRegistry.phone
            "<Func>" -> LayoutRegistry.func
            "<Nav>" -> LayoutRegistry.navigation
            "<Alt>" -> LayoutRegistry.alternate
            "<Conf>" -> LayoutRegistry.settings
            // The navigation pad's centre, drawn as <Nav>, leaves it again
            "<Exit>", "<TouchNav>", "<LangLast>", "<Lang>", "<LangStart>", "<LangEnd>" -> languageLayouts()[key]
            else -> if (value.startsWith("<Accute")) LayoutRegistry.layouts[value] else null
        } ?: return false
        LayoutRegistry.layoutKey = key
        LayoutRegistry.displayName = key
        LayoutRegistry.layout = layout
        return true
    }

    /** The settings-layout keys write their setting, the landscape one in landscape, and the view reloads. */
    private fun changeSetting(value: String): Boolean {
        val landscape = view.viewWidth > view.heightPx
        fun wide(name: String) = if (landscape) "Wide$name" else name
        fun toggled(list: List<String>) = (if (LayoutRegistry.layoutKey in list) list - LayoutRegistry.layoutKey
            else list + LayoutRegistry.layoutKey).filter { it != "" }.joinToString(",")
        val (name, setting) = when (value) {
            "<ThemeNight>" -> "Theme" to "NIGHT"
            "<ThemeLight>" -> "Theme" to "LIGHT"
            "<Theme>" -> "Theme" to if (view.theme == "LIGHT") "NIGHT" else "LIGHT"
            "<SoundOn>" -> "Sound" to "1"
            "<SoundOff>" -> "Sound" to "0"
            "<KbdLeft>" -> wide("Position") to "1"
            "<KbdCenter>" -> wide("Position") to "0"
            "<KbdRight>" -> wide("Position") to "2"
            "<KbdSplit>" -> wide("Split") to "2"
            "<KbdJoin>" -> wide("Split") to "1"
            "<KbdSmall>" -> wide("Full") to "2"
            "<KbdFull>" -> wide("Full") to "1"
            "<HideLet>" -> "HideLetter" to toggled(view.hideLetter)
            "<HideDict>" -> "HideDict" to toggled(view.hideDict)
            else -> return false
        }
        ConfStore.setConfValue(this, name, setting)
        val layout = LayoutRegistry.layout
        val onLanguage = onLanguageLayout()
        reload()
        if (!onLanguage) LayoutRegistry.layout = layout
        return true
    }

    private fun toggleModifiers(names: List<String>) {
        for (name in names) {
            if (view.modifierStates.remove(name) == null) view.modifierStates[name] = true
        }
        if (LayoutRegistry.isPrimaryOrAlternateLayout()) {
            LayoutRegistry.layout = languageLayouts()[LayoutRegistry.layoutKey] ?: return
        }
    }

    private fun metaState() = view.modifierStates.keys.fold(0) { meta, name -> meta or (metaFlags[name] ?: 0) }

    private fun sendKey(code: Int, meta: Int = metaState()) {
        val ic = currentInputConnection ?: return
        val now = SystemClock.uptimeMillis()
        ic.sendKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, meta))
        ic.sendKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, meta))
    }
}
