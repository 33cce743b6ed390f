/*
 * Draws and drives a swipe keyboard of fifteen keys in a five-column, three-row grid below a
 * one-key-high band, with candidate words along the top edge of the first row and the bottom edge
 * of the last. Construction reads stored settings, derives the theme colours, parses the fixed and
 * language layouts into LayoutRegistry and prepares a click sound; onMeasure then sizes the keys
 * and decides whether the grid is split into two blocks. Each pointer gets a FingerPosition in
 * pointers on touch-down; onPointerMoved grows its list of visited key indexes and emits
 * navigation, corner and loop gestures as they form, and onPointerUp decodes what remains into
 * labels sent to eventListener. offsetX and gapRight are computed in onDraw and read back by keyAt
 * and the touch code, so touches map onto the keys as last drawn.
 */
package app.bridge

import android.content.Context
import android.content.res.Resources
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.TextPaint
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.random.Random
import org.selvenia.hlider.keyboard.R

/**
 * Keyboard view that keeps display, sound and layout settings. Its init parses the built-in
 * settings, numeric, phone, function, navigation, symbol and accent layouts into LayoutRegistry
 * and creates the key-click sound pool.
 */
class KeyboardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Receives every emitted key, label and dictionary action. It is lateinit, so it must be
     * assigned before releaseTouch runs, the first gesture ends or a dictionary entry is chosen,
     * or the access throws.
     */
    lateinit var eventListener: ValueListener
    /**
     * Swipe threshold in twelfths of a key: a move counts once it exceeds keyWidth / 12 × slide
     * horizontally or keyHeight / 12 × slide vertically. Example: keyWidth 120 and slide 3 give 30
     * px. onDraw keeps it in 1..6.
     */
    var slide = 3
    /**
     * Delay in milliseconds before the long-press callback runs. 0 disables it at touch-down, and
     * onDraw clamps it to 0..1200. After the finger leaves its first key, a pending callback is
     * reposted at twice this delay.
     */
    var longTap = 700L
    /**
     * When set, drawLabel, drawInnerText and the Shift icon show letters in upper case, as for a
     * held shift.
     */
    var isLongPress = false
    /**
     * Portrait size mode: 1 draws the full keyboard and 2 the small one. Mode 2 adds extraHeight
     * in onMeasure and, when split, shifts the blocks by half a key in onDraw. fullModeLandscape
     * plays the same role in landscape.
     */
    var full = 1
    /**
     * Portrait split mode: 1 joined, 2 split, and any other value lets onMeasure decide from the
     * key width. joinModeLandscape plays the same role in landscape.
     */
    var split = 1
    
    /**
     * Theme colours, all overwritten by loadThemeColors. accentColor fills pressed keys and hint
     * gradients. accentTextColor draws letters in the top and bottom slots and the side labels
     * beside a regular center. textColor draws the main labels and icons.
     */
    var accentColor = 0
    var accentTextColor = 0
    var textColor = 0
    var hintColor = 0
    var pathColor = 0
    /**
     * Fill of keys at rest; it is also the tint of the launcher icon drawn between the split
     * blocks.
     */
    var btnColor = 0
    
    /**
     * Cell size in pixels, set in onMeasure from the display size and the cellMax and
     * densityRowMax caps. Every drawing and hit-test position is a multiple of these.
     */
    var keyWidth = 0f
    var keyHeight = 0f
    /**
     * Left origin of the right block when split. onDraw computes it, and keyAt, onTouchEvent and
     * onPointerMoved read it for touches right of viewWidth / 2.
     */
    var gapRight = 0f
    /**
     * Left origin of the grid, or of the left block when split. It is recomputed on each onDraw
     * from the alignment and split mode, and keyAt and the touch handlers reuse the last drawn
     * value.
     */
    var offsetX = 0f
    var bold = false
    
    /**
     * Up to five alternative words, shown along the bottom edge of keys 10..14. A swipe down from
     * one of those keys picks the entry under it through handleDictEntry.
     */
    val altCandidates = ArrayList<String>()
    var appPackage = ""
    /**
     * Whether the grid is drawn as a left block (columns 0..2) and a right block (columns 2..4).
     * Set in onMeasure; read by drawing and hit-testing.
     */
    var keyboardSplit = false
    /**
     * Display size from onMeasure; viewWidth shrinks to the granted width. Every method detects
     * landscape as viewWidth > heightPx, so at construction, with both at 500, the portrait
     * settings apply.
     */
    var viewWidth = 500
    var heightPx = 500
    /**
     * Portrait alignment: 0 centre, 1 left, 2 right. onDraw centres for 0, right-aligns for 2 and
     * otherwise leaves the grid at the left. Any non-zero value makes isOneHanded true.
     */
    var position = 0
    var alignLandscape = 0
    var joinModeLandscape = 2
    var fullModeLandscape = 1
    var configPro = false
    /**
     * Caps in density-independent pixels: onMeasure limits keyWidth to cellMax dp and keyHeight to
     * densityRowMax dp. Example: at density 2.75, 80 dp is 220 px.
     */
    var cellMax = 80
    var densityRowMax = 65
    var colorShadow = 0
    var colorHint = 0
    var colorPath = 0
    var doubleTap = false
    /**
     * Audio stream name from the settings. MUSIC and ALARM choose those streams for the click
     * sound and anything else the notification stream; MUSIC also plays at full volume in
     * playFeedback. The stream is read only while the sound pool is built.
     */
    var stream = "NOTIFICATION"
    var clickSound: SoundPool
    /**
     * 1 enables the click. It also decides which of the <SoundOn> and <SoundOff> icons is drawn
     * faded.
     */
    var sound = 1
    val density = Resources.getSystem().displayMetrics.density
    /**
     * Two density-independent pixels: the gap between keys and the distance a pressed key shifts.
     */
    val padding = 2 * density
    /**
     * handleDictEntry clears this and then sets it after sending a dictionary word, unless the
     * entry ended with '.'.
     */
    var dictSpace = false
    var kanaMode = "Hiragana"
    var arrows = ""
    var arrowsOn = false
    var theme = "LIGHT"
    var autoShift = true
    /**
     * Vibration length in milliseconds, 0 for none; onDraw clamps it to 0..60.
     */
    var vibrate = 0L
    /**
     * A non-zero value draws the candidate text in accentTextColor.
     */
    var autoRepeatCount = 0
    var hideHint = false
    /**
     * Layout names, as split from the HideDict setting. On these layouts the <HideDict> marker is
     * drawn, and a swipe up from the top row first sends <HideDict>.
     */
    var hideDict = mutableListOf<String>()
    var hideCorrect = false
    var hidePath = false
    /**
     * Layout names on which single-letter labels are hidden while that layout is the current one.
     */
    var hideLetter = mutableListOf<String>()
    /**
     * Editor action code. It picks the Enter icon and decides whether a vertical double Enter is
     * sent once or twice.
     */
    var enterAction = 0
    var pinned = false
    /**
     * Up to five words along the top edge of keys 0..4, each picked by a swipe up from the key
     * under it.
     */
    val candidates = ArrayList<String>()

    /**
     * Read by the touch code. It lets <Touch> on touch-down, and a <Nav> corner gesture, switch a
     * finger into touch mode.
     */
    var isFullWidth = false

    val bounds = RectF()
    var backgrounds = arrayOf(Color.parseColor("#FFCCCCCC"), Color.parseColor("#FF222222"))
    var packageKey = ""
    var lettersDict = ""
    var confKeyboard = ""
    var confVoice = ""
    var confOffset = 6

    val paint = Paint()
    val gradientPaint = Paint().apply { isAntiAlias = true }
    val fillPaint = Paint().apply { isAntiAlias = true }
    val textPaint = TextPaint().apply {
        isAntiAlias = true; color = Color.BLACK; textAlign = Paint.Align.CENTER; isSubpixelText = true
    }

    /**
     * One FingerPosition per active pointer id. It is created on touch-down on a key and removed
     * on release, on a long press or by some completed gestures. Drawing reads it to show pressed
     * keys, hints and trails.
     */
    var pointers = mutableMapOf<Int, FingerPosition>()
    /**
     * Main-thread handler that runs the delayed long-press callbacks.
     */
    private val handler = Handler(context.mainLooper)
    /**
     * Active modifiers by name, such as SHIFT, CTRL and ALT. Any entry changes how single
     * characters are drawn, and a non-empty map makes onPointerUp return to the alternate layout
     * rather than the primary one.
     */
    var modifierStates = mutableMapOf<String, Boolean>()
    var hideCapitalization = false
    /**
     * Lock states by key code. Num lock starts on, which draws the NL label in bold.
     */
    var keyStates = mutableMapOf(KeyEvent.KEYCODE_NUM_LOCK to true)
    var allCaps = false
    /**
     * Caps lock: upper-cases whole candidate words and labels, and draws the Shift icon filled
     * with an on marker.
     */
    var shiftLocked = false
    var touchActive = false
    val twoDp = 2 * density
    var colorBackground  : Int = 0
    var colorText = 0
    @JvmField
    var backgroundColor  = 0
    val backgroundPaint = Paint()
    var caps = false
    var shift = false
    val myDict = arrayListOf<String>()
    val outDict = arrayListOf<String>()
    var inputType = 0
    var fieldType = 0
    var kana: String = ""
    var locks = mapOf<Int, Boolean>()
    var double = false
    var isPro = false
    var colorButton = 0
    var colorPressed = 0
    var colorSymbol = 0
    var colorLetter = 0
    var isArrows = false
    var packageName = ""
    var mods = mutableMapOf<String, Boolean>()
    var positionWide = 0
    var pasteIcon = ""
    var keyFlags: MutableMap<String, Boolean> = LinkedHashMap()
    var indexFlags: MutableMap<Int, Boolean> = LinkedHashMap()
    var toggled = false
    /** Conf "Colors": per-package colour overrides, read by loadThemeColors. */
    var themeColors = ""
    /** Conf "Dop": the word lists that loadSettings parses into localeSetsForTranslate. */
    var localeSets = ""
    /** Conf "Layouts": the comma list of the language layouts. */
    var layoutsStr = LayoutRegistry.defaultLayouts
    /** Conf "Editor": the user's layout texts, in blocks that start with a "NAME: title" line. */
    var layoutsWrite = ""
    /**
     * Word lists keyed by two-letter code, stored in LayoutRegistry so other code reads the same
     * maps. loadSettings replaces the whole map before parsing.
     */
    var localeSetsForTranslate: MutableMap<String, MutableMap<String, String>>
        get() = LayoutRegistry.translations
        set(value) { LayoutRegistry.translations = value }
    /** The built-in language layouts, in the text form of the fixed layouts below. */
    val builtInLayouts = mapOf(
        "EN" to "EN: English\n|a b c|d e f|g h i|j k l| <Bsp> |\n||||||\n|||| <Lang>  |\n|m n o|p q r|s t u|v w x|<Conf> <Enter> |\n||||||\n| <Shift> | <Func> ||||\n|y <Space> z|<Num>|.|,|<Close>|\n"
    )

    /**
     * Order matters here. loadSettings fills the fields the later steps read: theme and package
     * for the colours, layout names and texts, position and stream. The fixed layouts are parsed
     * before loadLayouts because it merges modificators into each language layout.
     */
    init {
        loadSettings()
        loadThemeColors()
        // Each layout text has seven '|'-delimited rows of five cells. false is passed to
        // parseLayout here as in the primary parse in loadLayouts, which uses true for the
        // secondary parse.
        LayoutRegistry.settings = LayoutRegistry.parseLayout("\n|<ThemeNight> <ThemeLight>||<HideDict>||<SoundOn> <SoundOff>|\n||||||\n||||||\n|<KbdSplit> <KbdJoin>|<KbdLeft>|<KbdCenter>|<KbdRight>|<KbdSmall> <KbdFull>|\n||||||\n||||||\n||<Kbd>|<HideLet>|<Mic>|<Close>|\n",
            false)
        
        LayoutRegistry.numeric = LayoutRegistry.parseLayout("\n| *  tb:<ThemeNight>|7|8|9| -  tb:<SoundOff>|\n| <PasteCopy> <Nav> b2:<Cut> bt:<CopyPaste>|[]   b2:[] b2r:[] b2l:[]<Left>|()   b2:() b2r:() b2l:()<Left>|{}   b2:{} b2r:{} b2l:{}<Left>|<Del> <Bsp> |\n| <SelAll> <Up>||  %|=  |<Lang>  |\n| /  bt:<ModMeta> tb:<Ins>|4|5|6|<Sp2> +  tb:<Return>|\n| <Exit> <Down>| ||<  >|<Conf> <Enter> |\n| <Shift> <Undo>| ,  t2:,<AutoSp>|:  |<Left> . <Right> t2:.<AutoSp> t2l:<WordLeft> t2r:<WordRight>|<Phone>  |\n| 0  t2:<ModAlt>| 1  lp:<Kbd> bt:<Kbd>| 2 | 3  lp:<Mic> bt:<Mic>| <Close>  t2:<ModCtrl> tb:<Esc>|\n",
            false)
        LayoutRegistry.phone = LayoutRegistry.parseLayout("\n| *  tb:<ThemeNight>|1|2|3| -  tb:<SoundOff>|\n| <PasteCopy> <Nav> b2:<Cut> bt:<CopyPaste>||()   b2:() b2r:() b2l:()<Left>||<Del> <Bsp> |\n| <SelAll> <Up>|||=+ |<Lang>  |\n| 0  bt:<ModMeta> tb:<Ins>|4|5|6| <Space>  tb:<Return>|\n| <Exit> <Down>|/ |||<Conf> <Enter> |\n| <Shift> <Undo>| , |:  |<Left> . <Right> t2l:<WordLeft> t2r:<WordRight>|<Num>  |\n| #  t2:<ModAlt>| 7  lp:<Kbd> bt:<Kbd>| 8 | 9  lp:<Mic> bt:<Mic>| <Close>  t2:<ModCtrl> tb:<Esc>|\n",
            false)
        LayoutRegistry.func = LayoutRegistry.parseLayout("\n| * <NumLock> tb:<ThemeNight>|7|8|9|<PrintScreen> -  tb:<SoundOff>|\n| <ModAlt> <Nav>| <F10> | <F11> |<Ins> <F12> |<Del> <Bsp> |\n| <ModCtrl> <Up>| <F07> | <F08> | <F09> |<Lang>  |\n| / <CapsLock> bt:<ModMeta> tb:<Ins>|4|5|6|<ScrollLock> +  tb:<Return>|\n| <ModMeta> <Down>| <F04> | <F05> | <F06> |<Conf> <Enter> |\n| <ModShift> <Undo>| <F01> | <F02> <Tab>|<Left> <F03> <Right>|<Num> <Esc> |\n| 0 . t2:<ModAlt>| 1  lp:<Kbd> bt:<Kbd>|2| 3  lp:<Mic> bt:<Mic>|<PauseBreak> <Close>  t2:<ModCtrl> tb:<Esc>|\n",
            false)
        LayoutRegistry.navigation = LayoutRegistry.parseLayout("\n| <TouchCS>  tb:<ThemeNight>|<TouchCtrl>|<TouchPage>|<TouchUp>|<Ins> <Del>  tb:<SoundOff>|\n| <PasteCopy>  b2:<Cut> bt:<CopyPaste>||||<Bsp>|\n| <SelAll> |||||\n| <TouchShift>  bt:<ModMeta> tb:<Ins>|<Touch>|<TouchLeft>|<TouchNav>| <TouchRight>  tb:<Return>|\n|<ModMeta>||||<Enter>|\n| <Undo>||||<Esc>|\n| <TouchAS>  t2:<ModAlt>| <TouchAlt>  lp:<Kbd> bt:<Kbd>|<TouchHomeEnd>| <TouchDown>  lp:<Mic> bt:<Mic>|<Tab> <Close>  t2:<ModCtrl> tb:<Esc>|\n",
            false)
        LayoutRegistry.alternate = LayoutRegistry.parseLayout("\n|   tb:<ThemeNight>||||   tb:<SoundOff>|\n|  \u00a1|\u2122 \u00b9 \u2030 b2l:\u2018\u2019<Left> b2r:\u2018\u2019 b2:\u2018\u2019|\u00a9 \u00b2 \u00a7 b2l:\u201c\u201d<Left> b2r:\u201c\u201d b2:\u201c\u201d|\u00ae \u00b3 \u2116 b2l:\u00ab\u00bb<Left> b2r:\u00ab\u00bb b2:\u00ab\u00bb|\u00a6 <Bsp> |\n| \u20ac \u00a2|\u201a\u2018 \u2074 \u2019|\u201e\u201c \u00bd \u201d|\u00ab \u2153 \u00bb| <Nbsp> |\n|   bt:<ModMeta> tb:<Ins>||||   tb:<Return>|\n| \u00a3 \u00a5|\u2039\u203a \u2227 \u00f7|\u00d7 \u00ac \u2013|\u00b1 \u2713 \u221e|\u00b5 \u00b6 |\n| <Shift> \u00bf|\u27e8\u27e9 \u2228 \u2248|\u2260 \u2022 \u2014|\u00b0 \u2219 \u2026|\u03c0  |\n|   t2:<ModAlt>|   lp:<Kbd> bt:<Kbd>| <Space> |   lp:<Mic> bt:<Mic>| <Close>  t2:<ModCtrl> tb:<Esc>|\n",
            false)
        LayoutRegistry.symbols = LayoutRegistry.parseLayout("\n|   tb:<ThemeNight>||   tb:<HideDict>||   tb:<SoundOff>|\n| <PasteCopy> <Nav> b2:<Cut> bt:<CopyPaste>|[] 1 ! b2:[] b2r:[] b2l:[]<Left>|() 2 @ b2:() b2r:() b2l:()<Left>|{} 3 # b2:{} b2r:{} b2l:{}<Left>|<Del> <Bsp> |\n| <SelAll> <Up>|~` 4 $|'\" 5 %|=+ 6 ^|<Lang> <LangLast> |\n|   bt:<ModMeta> tb:<Ins>||||   tb:<Return>|\n| <Exit> <Down>|/? 7 &|-_ 8 *|< 9 >|<Conf> <Enter> |\n| <Shift> <Undo>|\\<Vert> , ; t2:,<AutoSp>|: 0 <Tab>|<Left> . <Right> t2:.<AutoSp> t2l:<WordLeft> t2r:<WordRight>|<Num> <Alt> |\n|   t2:<ModAlt> tb:<Caps>|   lp:<Kbd> bt:<Kbd>| <Space>  lp:<HideLet> bt:<HideLet>|   lp:<Mic> bt:<Mic>|   t2:<ModCtrl> tb:<Esc>|\n",
            false)
        LayoutRegistry.handwriting = LayoutRegistry.parseLayout("\n|<None> <None> <Theme> tb:<ThemeNight>||   tb:<HideDict>|| <Bsp>  tb:<SoundOff>|\n| <PasteCopy> <Nav> b2:<Cut> bt:<CopyPaste>|[]  1! b2:[] b2r:[] b2l:[]<Left>|()  2@ b2:() b2r:() b2l:()<Left>|{}  3# b2:{} b2r:{} b2l:{}<Left>|<Del> <BspBlank> |\n| <SelAll> <Up>|~`  4$|'\"  5%|=+  6^|<Lang> <LangLast> |\n| <None>  bt:<ModMeta> tb:<Ins>|||| <Enter>  tb:<Return>|\n| <Exit> <Down>|/?  7&|-_  8*|<  9>|<Conf> <EnterBlank> |\n| <ShiftBlank> <Undo>|\\<Vert> , ; t2:,<AutoSp>|: 0 <Tab>|<Left> . <Right> t2:.<AutoSp> t2l:<WordLeft> t2r:<WordRight>|<Num> <Alt> |\n| <Shift>  t2:<ModAlt> tb:<Caps>|   lp:<Kbd> bt:<Kbd>| <Space>  lp:<HideLet> bt:<HideLet>|   lp:<Mic> bt:<Mic>| <Phone>  t2:<ModCtrl> tb:<Esc>|\n",
            false)
        LayoutRegistry.modificators = LayoutRegistry.parseLayout("\n|   tb:<ThemeNight>||||   tb:<SoundOff>|\n| <ModAlt> <Nav>|[ 1 <Blank>|] 2 <Blank>|<Ins> 3 <Blank>|<Del> <Bsp> |\n| <ModCtrl> <Up>|` 4 |' 5 <Blank>|= 6 <Blank>|<Lang> <LangLast> |\n|   bt:<ModMeta> tb:<Ins>||||   tb:<Return>|\n| <ModMeta> <Down>|/ 7 <Blank>|- 8 <Blank>|<Blank> 9 <Blank>|<Conf> <Enter> |\n| <ModShift> <Undo>|\\ , ;|<Blank> 0 <Tab>|<Left> . <Right>|<Num> <Esc> |\n|   t2:<ModAlt>|   lp:<Kbd> bt:<Kbd>| <Space> |   lp:<Mic> bt:<Mic>|   t2:<ModCtrl> tb:<Esc>|\n",
            false)
        LayoutRegistry.modificatorsOnehand = LayoutRegistry.parseLayout("\n|   tb:<ThemeNight>|||| <Bsp>  tb:<SoundOff>|\n| <ModAlt> <Nav>|[  1|]  2|<Ins>  3|<Del>  |\n| <ModCtrl> <Up>|`  4|'  5|=  6|<Lang> <LangLast> |\n|   bt:<ModMeta> tb:<Ins>|||| <Enter>  tb:<Return>|\n| <ModMeta> <Down>|/  7|-  8|<Blank>  9|<Conf> <EnterBlank> |\n| <ModShift> |\\ , ;| 0 <Tab>|<Left> . <Right>|<Num> <Esc> |\n|   t2:<ModAlt>|   lp:<Kbd> bt:<Kbd>| <Space> |   lp:<Mic> bt:<Mic>| <Close>  t2:<ModCtrl> tb:<Esc>|\n",
            false)

        val layoutAccute = "\n|\u0451|\u04f1|\u04f3|\u04ed|\u04df|\n||||||\n||||||\n|\u04db|\u04d3|\u04eb|\u04e7|\u04dd|\n||||||\n| <Shift> |||||\n|\u04f5|\u04f9|\u0457|\u04e5|<Close>|\n"
        val layoutAccuteYI = "\n|\u04e3 \u045d|\u04ef \u045e|\u04d7 \u0450|\u0453 \u0491|\u04e1 \u04ff|\n||||||\n||||||\n|\u04d1 \u04bd|\u04b1 \u0458|\u045a \u04a5|\u04bb \u045b|\u0452 \u04c2|\n||||||\n| <Shift> |||||\n|\u045c \u049f|\u04a1 \u049d|\u0459 \u048f|\u04e9 \u048d|<Close>|\n"
        val layoutAccuteYU = "\n|\u048b \u049b|\u04c4 \u04bf|\u04fb \u0495|\u04f7 \u0499|\u04fd \u04b3|\n||||||\n||||||\n|\u04c8 \u04ca|\u04a3 \u04a7|\u0525 \u052f|\u0513 \u04c6|\u045f \u0497|\n||||||\n| <Shift> |||||\n|\u04cc \u04b7|\u04ab \u04ce||\u04b5 \u04ad|<Close>|\n"
        val layoutAccuteYT = "\n|\u0479|\u046f|\u0463|\u0465|\u047d|\n|| (0x0483) | (0x0484) | (0x0485) ||\n|| (0x0486) | (0x0487) | (0x0488) ||\n| \u0473 \u047b|\u0461 \u047f|\u0471|\u0481|\u0477 \u0475 |\n|| (0x0489) ||||\n| <Shift> || \u0482 |||\n|\u046b|\u046d|\u0469|\u0467| <Close> |\n"
        val layoutAccuteBreve = "\n||\u0115|\u016d|\u012d|\u014f|\n||||||\n||||||\n|\u0103||\u011f|||\n||||||\n| <Shift> |||||\n|||||<Close>|\n"
        val layoutAccuteCedilla = "\n||\u0157|\u0163|||\n||||||\n||||||\n|\u015f||\u0123|\u0137|\u013c|\n||||||\n| <Shift> |||||\n||\u00e7|\u014b|\u0146|<Close>|\n"
        val layoutAccuteUmlaut = "\n||\u00eb|\u00fc|\u00ef|\u00f6|\n||||||\n||||||\n|\u00e4|\u00ff|\u0171||\u0151|\n||||||\n| <Shift> |||||\n|||||<Close>|\n"
        val layoutAccuteAcute = "\n|\u00e9|\u0155|\u00fd|\u00ed|\u00f3|\n||||||\n||||||\n|\u00e1|\u015b|\u00fa||\u013a|\n||||||\n| <Shift> |||||\n|\u017a|\u0107|\u01d8|\u0144|<Close>|\n"
        val layoutAccuteGrave = "\n||\u00e8|\u00f9|\u00ec|\u00f2|\n||||||\n||||||\n|\u00e0||\u01dc|||\n||||||\n| <Shift> |||||\n|||||<Close>|\n"
        val layoutAccuteHachek = "\n|\u011b|\u0159|\u0165|\u01d0|\u01d2|\n||||||\n||||||\n|\u01ce|\u0161|\u010f|\u01d4|\u013e|\n||||||\n| <Shift> |||||\n|\u017e|\u010d|\u01da|\u0148|<Close>|\n"
        val layoutAccuteOgonek = "\n||\u0119|\u0173|\u012f||\n||||||\n||||||\n|\u0105|||||\n||||||\n| <Shift> |||||\n|||||<Close>|\n"
        val layoutAccuteTilde = "\n|\u00e3||\u0169|\u0129|\u00f5|\n||||||\n||||||\n|\u0101|\u0113|\u016b|\u012b|\u014d|\n||||||\n| <Shift> |||||\n|||\u01d6|\u00f1|<Close>|\n"
        val layoutAccuteDot = "\n||\u0117|\u016f|\u0131|\u0133|\n||||||\n||||||\n|\u00e5||\u0121||\u0140|\n||||||\n| <Shift> |||||\n|\u017c|\u010b|||<Close>|\n"
        val layoutAccuteCircumflex = "\n|\u0175|\u00ea|\u0177|\u00ee|\u00f4|\n||||||\n||||||\n|\u00e2|\u015d|\u011d|\u0125|\u0135|\n||||||\n| <Shift> |||||\n||\u0109|\u00fb||<Close>|\n"
        val layoutAccuteHuyen = "\n|\u00e8|\u1ec1|\u00f2|\u1ed3|\u1edd|\n||||||\n||||||\n|\u00e0|\u1eb1|\u1ea7|\u00f9|\u1eeb|\n||||||\n| <Shift> |||||\n||\u1ef3||\u00ec|<Close>|\n"
        val layoutAccuteHoi = "\n|\u1ebb|\u1ec3|\u1ecf|\u1ed5|\u1edf|\n||||||\n||||||\n|\u1ea3|\u1eb3|\u1ea9|\u1ee7|\u1eed|\n||||||\n| <Shift> |||||\n||\u1ef7||\u1ec9|<Close>|\n"
        val layoutAccuteNga = "\n|\u1ebd|\u1ec5|\u00f5|\u1ed7|\u1ee1|\n||||||\n||||||\n|\u00e3|\u1eb5|\u1eab|\u0169|\u1eef|\n||||||\n| <Shift> |||||\n||\u1ef9||\u0129|<Close>|\n"
        val layoutAccuteSac = "\n|\u00e9|\u1ebf|\u00f3|\u1ed1|\u1edb|\n||||||\n||||||\n|\u00e1|\u1eaf|\u1ea5|\u00fa|\u1ee9|\n||||||\n| <Shift> |||||\n||\u00fd||\u00ed|<Close>|\n"
        val layoutAccuteNang = "\n|\u1eb9|\u1ec7|\u1ecd|\u1ed9|\u1ee3|\n||||||\n||||||\n|\u1ea1|\u1eb7|\u1ead|\u1ee5|\u1ef1|\n||||||\n| <Shift> |||||\n||\u1ef5||\u1ecb|<Close>|\n"
        
        // Accent layouts, registered under the key that opens them
        for ((key, value) in mapOf(
            "<AccuteYo>" to layoutAccute,
            "<AccuteYi>" to layoutAccuteYI,
            "<AccuteYu>" to layoutAccuteYU,
            "<AccuteYt>" to layoutAccuteYT,
            "<AccuteBreve>" to layoutAccuteBreve,
            "<AccuteCedilla>" to layoutAccuteCedilla,
            "<AccuteUmlaut>" to layoutAccuteUmlaut,
            "<AccuteAcute>" to layoutAccuteAcute,
            "<AccuteGrave>" to layoutAccuteGrave,
            "<AccuteHachek>" to layoutAccuteHachek,
            "<AccuteOgonek>" to layoutAccuteOgonek,
            "<AccuteTilde>" to layoutAccuteTilde,
            "<AccuteDot>" to layoutAccuteDot,
            "<AccuteCircumflex>" to layoutAccuteCircumflex,
            "<AccuteHuyen>" to layoutAccuteHuyen,
            "<AccuteHoi>" to layoutAccuteHoi,
            "<AccuteNga>" to layoutAccuteNga,
            "<AccuteSac>" to layoutAccuteSac,
            "<AccuteNang>" to layoutAccuteNang
        )) {
            // Each accent layout is stored under the key label that opens it. loadLayouts removes
            // only language layout names, so these entries stay.
            LayoutRegistry.layouts.put(key, LayoutRegistry.parseLayout(value, false))
        }
        // With false, the first listed language becomes current. viewWidth still equals heightPx
        // at this point, so isOneHanded follows position.
        loadLayouts(false)

        // From Lollipop on, the pool is built with AudioAttributes whose usage comes from stream;
        // older systems take the stream type directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val usage = when (stream) {
                "MUSIC" -> AudioAttributes.USAGE_MEDIA
                "ALARM" -> AudioAttributes.USAGE_ALARM
                else -> AudioAttributes.USAGE_NOTIFICATION
            }
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(usage)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // Up to four clicks can overlap.
            clickSound = SoundPool.Builder().setMaxStreams(4).setAudioAttributes(audioAttributes).build()
        } else {
            val streamType = when (stream) {
                "MUSIC" -> AudioManager.STREAM_MUSIC
                "ALARM" -> AudioManager.STREAM_ALARM
                else -> AudioManager.STREAM_NOTIFICATION
            }
            clickSound = SoundPool(4, streamType, 0)
        }
        // playFeedback plays sound id 1, so it relies on this being the only load into the pool
        // and receiving that id.
        clickSound.load(getContext(), R.raw.click, 1)
    }

    /**
     * Icon drawn for <PasteCopy>. <CopyPaste> shows <Copy> while this is <PasteCopy>, and
     * <PasteCopy> otherwise.
     */
    var defaultKey = "<PasteCopy>"

    /**
     * Per-character overrides consulted before the default lower-case conversion in
     * applyCaseLower. caseUpper below holds the inverse pairs for mapToUpperCase.
     */
    val caseLower: Map<Char, Char> = mapOf(
        '\u0130' to '\u0131',
        '\u04c0' to '\u04cf'
    )

    val caseUpper: Map<Char, Char> = mapOf(
        '\u0131' to '\u0130',
        '\u04cf' to '\u04c0'
    )

    // Drawing commands for the icon of each special key
    val iconPaths: Map<String, Array<String>> = mapOf(
        "<Enter>" to arrayOf("M 10 10 v -4.5 l -7 7 l 7 7 v -4.5 h 10 a -2 -4 2 0 90 -90 v -10 h -5 v 4 Z"),
        "<Return>" to arrayOf("M 10 10 v -4.5 l -7 7 l 7 7 v -4.5 h 10 a -2 -4 2 0 90 -90 v -10 h -5 v 4 Z"),
        "<Paste>" to arrayOf("M 14 3 h 6 v 18 h -16 v -18 h 6 O 12 3 3 M 7 3.5 h 10 v 1.5 h -10 v 1.5 h 10"),
        "<PasteCopy>" to arrayOf("M 14 3 h 6 v 18 h -16 v -18 h 6 O 12 3 3 M 7 3.5 h 10 v 1.5 h -10 v 1.5 h 10"),
        "<Copy>" to arrayOf("M 16 6 v -4 h -13 v 16 h 4 M 20 6 h -13 v 16 h 13 Z"),
        "<CopyPaste>" to arrayOf("M 16 6 v -4 h -13 v 16 h 4 M 20 6 h -13 v 16 h 13 Z"),
        "<Alt>" to arrayOf("R 45 12 12 M 5 5 h 14 v 5 h -9 v 9 h -5 Z"),
        "<Shift>" to arrayOf("M 5 11 l 7 -7 l 7 7 h -4.5 v 9 h -5 v -9 Z"),
        "<Exit>" to arrayOf("R 180 12 12 M 5 11 l 7 -7 l 7 7 h -4.5 v 9 h -5 v -9 Z"),
        "<Close>" to arrayOf("R 45 12 12 M 9.5 3.5 h 5 v 6 h 6 v 5 h -6 v 6 h -5 v -6 h -6 v -5 h 6 Z"),
        "<Nav>" to arrayOf("R 45 12 12 M 12 4 v 16 M 4 12 h 16 M 5 5 h 14 v 14 h -14 z"),
        "<TouchNav>" to arrayOf("R 45 12 12 M 12 4 v 16 M 4 12 h 16 M 5 5 h 14 v 14 h -14 z"),
        "<Num>" to arrayOf("M 5 4 h 15 v 16 h -15 Z m 0 6 h 15 m 0 5 h -15 m 5 5.5 v -10 m 5 -0.5 v 10"),
        "<Space>" to arrayOf("W 3 M 3 15 v 5 h 18 v -5"),
        "<Sp2>" to arrayOf("M 6 16 v 3 h 12 v -3"),
        "<Bsp>" to arrayOf("M 1.5 12 l 5 -8 h 16.5 v 16 h -16.5 z M 10 8 l 8 8 m -8 0 l 8 -8"),
        "<Del>" to arrayOf("R 180 12 12 M 1.5 12 l 5 -8 h 16.5 v 16 h -16.5 z M 10 8 l 8 8 m -8 0 l 8 -8"),
        "<Left>" to arrayOf("M 20 12 h -14 m 6.5 -7 l -7 7 l 7 7"),
        "<TouchLeft>" to arrayOf("M 20 12 h -14 m 6.5 -7 l -7 7 l 7 7"),
        "<Right>" to arrayOf("R 180 12 12 M 20 12 h -14 m 6.5 -7 l -7 7 l 7 7"),
        "<TouchRight>" to arrayOf("R 180 12 12 M 20 12 h -14 m 6.5 -7 l -7 7 l 7 7"),
        "<Up>" to arrayOf("R 90 12 12 M 20 12 h -14 m 6.5 -7 l -7 7 l 7 7"),
        "<TouchUp>" to arrayOf("R 90 12 12 M 20 12 h -14 m 6.5 -7 l -7 7 l 7 7"),
        "<Down>" to arrayOf("R -90 12 12 M 20 12 h -14 m 6.5 -7 l -7 7 l 7 7"),
        "<TouchDown>" to arrayOf("R -90 12 12 M 20 12 h -14 m 6.5 -7 l -7 7 l 7 7"),
        "<SelAll>" to arrayOf("M 8 8 h 8 v 8 h -8 Z",
            "M 4 5 l 1 -1 m 2 0 h 2 m 2 0 h 2 m 2 0 h 2 m 2 0 l 1 1 m 0 2 v 2 m 0 2 v 2 m 0 2 v 2 m 0 2 l -1 1 m -2 0 h -2 m -2 0 h -2 m -2 0 h -2 m -2 0 l -1 -1 m 0 -2 v -2 m 0 -2 v -2 m 0 -2 v -2"),
        "<Lang>" to arrayOf("O 12 12 9", "M 12.5 3 q 6 9 0 18", "M 11.5 3 q -6 9 0 18", "M 3.5 9 h 17", "M 3.5 15 h 17"),
        "<Theme>" to arrayOf("O 12 12 8",
            "M 12 4 v -3", "R 45 12 12 M 12 4 v -3", "R 90 12 12 M 12 4 v -3", "R 135 12 12 M 12 4 v -3",
            "R 180 12 12 M 12 4 v -3", "R 225 12 12 M 12 4 v -3", "R 270 12 12 M 12 4 v -3", "R 315 12 12 M 12 4 v -3"),
        "<ThemeLight>" to arrayOf("O 12 12 8",
            "M 12 4 v -3", "R 45 12 12 M 12 4 v -3", "R 90 12 12 M 12 4 v -3", "R 135 12 12 M 12 4 v -3",
            "R 180 12 12 M 12 4 v -3", "R 225 12 12 M 12 4 v -3", "R 270 12 12 M 12 4 v -3", "R 315 12 12 M 12 4 v -3"),
        "<ThemeNight>" to arrayOf("A 3 3 21 21 270 180 Q 18 12 12 3 z"),
        "<Undo>" to arrayOf("M 21 8 q -9 -9 -18 0 m 0 -6 v 7 h 7 ", "M 3 16 q 9 9 18 0 m -7 -1 h 7 v 7 "),
        "<Mic>" to arrayOf("M 9 2 a 0 0 6 6 180 180 v 6 a -6 -3 0 3 0 180 Z", "M 6 14 a 0 -6 12 6 180 -180 m -6 0 v 4"),
        "<SoundOn>" to arrayOf("M 7 10 h -3 v 4 h 3 l 4 4 v -12 Z", "A 4 4 20 20 290 140", "A 8 8 16 16 300 120"),
        "<SoundOff>" to arrayOf("M 7 10 h -3 v 4 h 3 l 4 4 v -12 Z", "M 14 8.2 l 7 7 m -7 0 l 7 -7"),
        "<Conf>" to arrayOf("T 3.5 2 M -0.167 6.812 L 1.387 4.206 L 3.995 5.193 L 6.371 3.626 L 6.874 0.97 L 9.928 0.944 l 0.495 2.711 l 2.456 1.52 l 2.454 -1.026 l 1.619 2.673 l -2.156 1.771 l -0.057 2.795 l 2.154 1.761 l -1.507 2.72 l -2.413 -1.02 l -2.445 1.448 l -0.598 2.755 l -3.02 -0.027 l -0.478 -2.675 l -2.516 -1.482 l -2.462 0.967 l -1.625 -2.74 l 2.075 -1.57 l 0.061 -2.92 z",
            "O 12 12 3"),
        "<ModOff>" to arrayOf("W 1 O 12 12 7"),
        "<ModOn>" to arrayOf("F 2 O 12 12 7", "W 3 O 12 12 7"),
        "<ModOn>" to arrayOf("F 2 O 12 12 7", "W 3 O 12 12 7"),
        "<Tab>" to arrayOf("M 3.5 12 h 12.5 m -4 -4 l 4 4 l -4 4", "M 19.5 7 v 10"),
        "<ShiftOn>" to arrayOf("F -1 M 5 11 l 7 -7 l 7 7 h -4.5 v 9 h -5 v -9 Z"),
        "<Nbsp>" to arrayOf("M 6 16 v 3 h 4 m 4 0 h 4 v -3"),
        "<Ins>" to arrayOf("M 8 3 l 4 4 l 4 -4 m -4 4 v 10 l 4 4 m -4 -4 l -4 4"),
        "<Search>" to arrayOf("O 15 9 5", "F -1 M 11 13 l -6 5 l 1 1 z"),
        "<Send>" to arrayOf("M 3 3 l 18 9 l -18 9 l 3 -9 z"),
        "<Goo>" to arrayOf("M 6 4 l 12 8 l -12 8 z"),
        "<Cut>" to arrayOf("F 3 M 20 6 h -13 v 16 h 13 Z", "M 16 6 v -4 h -13 v 16 h 4 M 20 6 h -13 v 16 h 13 Z"),
        "<Phone>" to arrayOf("F 1 S 0.95 m 17.321 3 c -3.019 -0.983 -6.293 -0.976 -9.32 0 v 3.111 c 0 0.382 -0.219 0.728 -0.552 0.891 c -1.054 0.538 -2.051 1.245 -2.927 2.121 c -0.389 0.389 -1.025 0.389 -1.414 0 L 0.641 6.659 c -0.389 -0.389 -0.389 -1.025 0 -1.4148 c 6.64 -6.64 17.402 -6.64 24.042 0 c 0.389 0.389 0.389 1.0258 0 1.414 L 22.207 9.134 c -0.389 0.389 -1.025 0.389 -1.414 0 c -0.884 -0.884 -1.874 -1.591 -2.927 -2.121 c -0.325 -0.17 -0.544 -0.502 -0.544 -0.898 z",
            "T 4.3 4 S 0.8 F 1 O 2 13 3 O 2 20 3 O 9 13 3 O 9 20 3 O 16 13 3 O 16 20 3"),
        "<KbdLeft>" to arrayOf("M 16 5 h -8 v 14 h 8"),
        "<KbdRight>" to arrayOf("M 8 5 h 8 v 14 h -8"),
        "<KbdCenter>" to arrayOf("M 5 5 h 14 m -7 0 v 14 m -7 0 h 14"),
        "<KbdFull>" to arrayOf("M 2 5 h 20 v 14 h -20 Z"),
        "<KbdJoin>" to arrayOf("M 5 8 h 14 v 8 h -14 Z"),
        "<KbdSmall>" to arrayOf("M 2 5 h 20 v 14 h -20 Z m 4 0 h 12 v 10 h -12 Z"),
        "<KbdSplit>" to arrayOf("M 2 8 h 8 v 8 h -8 Z M 22 8 h -8 v 8 h 8 Z"),
        "<LetterBlank>" to arrayOf("W 1 M 6 6 h 12 v 16 h -12 z"),
        "<HideLet>" to arrayOf("M 8 16 l 4 -8 l 4 8 m -1 -2 h -6",
            "M 12 4 v -3", "R 45 12 12 M 12 4 v -3", "R 90 12 12 M 12 4 v -3", "R 135 12 12 M 12 4 v -3",
            "R 180 12 12 M 12 4 v -3", "R 225 12 12 M 12 4 v -3", "R 270 12 12 M 12 4 v -3", "R 315 12 12 M 12 4 v -3"),
        "<HideDict>" to arrayOf("M 10 7 v 9 h 6",
            "M 12 4 v -3", "R 45 12 12 M 12 4 v -3", "R 90 12 12 M 12 4 v -3", "R 135 12 12 M 12 4 v -3",
            "R 180 12 12 M 12 4 v -3", "R 225 12 12 M 12 4 v -3", "R 270 12 12 M 12 4 v -3", "R 315 12 12 M 12 4 v -3"),
        "<Kbd>" to arrayOf("M 2 4.5 h 20 v 15 h -20 Z m 0 5 h 20 m 0 5 h -20 m 5 5.5 v -15 m 5 0 v 10 m 5 5 v -15"),
        "<TouchPage>" to arrayOf("M 12 3 v 18 m -5 -13 l 5 -5 l 5 5 m -10 8 l 5 5 l 5 -5"),
        "<TouchHomeEnd>" to arrayOf("M 3 12 h 18 m -13 -5 l -5 5 l 5 5 m 8 -10 l 5 5 l -5 5"),
        "<Touch>" to arrayOf("O 12 12 3 O 12 12 7 O 12 12 11")
    )

    /**
     * pathPaint draws icons, fingerLinePaint finger trails, borderPaint the loop ring and dotPaint
     * the loop dot. Colours and widths are set on each use.
     */
    val pathPaint = Paint().apply { isAntiAlias = true; style = Paint.Style.STROKE }
    val fingerLinePaint = Paint().apply { isAntiAlias = true; style = Paint.Style.STROKE }
    val borderPaint = Paint().apply { isAntiAlias = true; style = Paint.Style.STROKE }
    val dotPaint = Paint().apply { isAntiAlias = true; style = Paint.Style.FILL }

    /**
     * Per-pointer state. start is the touched key's centre and end the current position less the
     * offset. offsetX/offsetY hold the touch's distance from that centre, and loop tracking grows
     * them. path lists the visited key indexes; its first entry is 0..14. half is 0 unsplit, 1
     * left, 2 right. hintPos is ±1 for the touched half of a key without a regular center, or
     * ±2/±5 for drift within a key. encoder is a tracked loop's top-left key and encoderX/encoderY
     * its dot. countRepeat counts loop steps, and touch marks touch-pad mode.
     */
    data class FingerPosition(
        var startX: Float, var startY: Float,
        var endX: Float, var endY: Float,
        var offsetX: Float, var offsetY: Float,
        var path: MutableList<Int>, var half: Int,
        var runnable: Runnable?, var countRepeat: Int,
        var isReverse: Boolean, var longEncoder: Boolean,
        var encoder: Int?, var encoderX: Float,
        var encoderY: Float, var hintPos: Int,
        var touch: Boolean,
    )

    /**
     * Upper-cases one character at a time, using a caseUpper override if there is one and
     * Char.uppercaseChar otherwise. Each character maps to one character, so lengths match.
     * Example: "ab" becomes "AB".
     */
    fun mapToUpperCase(s: String): String {
        var result = ""
        for (char in s) {
            result += caseUpper[char] ?: char.uppercaseChar()
        }
        return result
    }

    /** Enter performs the editor's own action when that is Go, Search or Send. */
    fun enterPerformsAction() = enterAction in listOf(EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_SEARCH,
        EditorInfo.IME_ACTION_SEND)

    /** Aligned to one side, the keyboard is used with one hand and takes the one-hand layouts. */
    fun isOneHanded() = (if (viewWidth > heightPx) alignLandscape else position) != 0

    /**
     * Builds the language layouts named in layoutsStr, each from its Editor block or else from the
     * built-in layouts; names with neither are skipped, and when none is left the built-in layouts
     * are taken. Each gives a primary layout (the first part), a secondary one (the second part)
     * and an alternate one (modificators, or their one-hand form, over the primary), all keyed by
     * the name. With keepKey the current layoutKey stays when it is still listed; otherwise the
     * first name becomes current.
     */
    fun loadLayouts(keepKey: Boolean) {
        // Editor blocks are separated by a blank line and keyed by the text before ':' on their
        // first line. A first line without ':' gives an empty name, and that block is ignored.
        // Example: a block starting "EN: English" is keyed "EN".
        val written = mutableMapOf<String, String>()
        for (block in layoutsWrite.split("\n\n")) {
            val name = block.substringBefore("\n").substringBefore(":", "").trim()
            if (name != "") written[name] = block
        }
        // Names from the previous call are removed from layouts before the list is cleared.
        // Languages no longer listed disappear, while the fixed and accent layouts stay.
        for (name in LayoutRegistry.layoutNames) LayoutRegistry.layouts.remove(name)
        LayoutRegistry.layoutNames.clear()
        // Only the first line of layoutsStr is read, and each name is trimmed. Example: "EN, XX"
        // lists EN and XX.
        val listed = layoutsStr.substringBefore("\n").split(",").map { it.trim() }
        // Chosen once per call, so a change of alignment reaches the alternate layouts only when
        // loadLayouts runs again.
        val modificators = if (isOneHanded()) LayoutRegistry.modificatorsOnehand else LayoutRegistry.modificators
        // Unknown names are skipped, and if none remain every built-in layout is used. layoutNames
        // is therefore never empty, and first() below has an entry. Example: "XX" with no XX block
        // falls back to EN.
        for (name in listed.filter { it in written || it in builtInLayouts }.ifEmpty { builtInLayouts.keys.toList() }) {
            // getValue finds an entry because a name reaches this point only if it is written or
            // built in; written text takes precedence.
            val text = written[name] ?: builtInLayouts.getValue(name)
            val primary = LayoutRegistry.parseLayout(text, false)
            LayoutRegistry.layoutNames.add(name)
            LayoutRegistry.layouts[name] = primary
            LayoutRegistry.layoutsPrimary[name] = primary
            LayoutRegistry.layoutsSecondary[name] = LayoutRegistry.parseLayout(text, true)
            LayoutRegistry.layoutsAlternate[name] = LayoutRegistry.merge(modificators, primary)
        }
        // With keepKey false, or when the current key is no longer listed, the first listed layout
        // becomes current.
        if (!keepKey || LayoutRegistry.layoutKey !in LayoutRegistry.layoutNames) {
            LayoutRegistry.layoutKey = LayoutRegistry.layoutNames.first()
        }
        LayoutRegistry.displayName = LayoutRegistry.layoutKey
        // The primary layout is shown, so any secondary or alternate layout in use is left.
        LayoutRegistry.layout = LayoutRegistry.layoutsPrimary[LayoutRegistry.layoutKey]
    }

    /**
     * Draws the loop marker for a finger whose path circles four keys. encoder is the top-left
     * key, lr its column and ud its row. The ring is centred on the corner the four keys share:
     * the right edge of column lr and the bottom edge of drawn row ud + 1. Example: encoder 6
     * gives lr 1 and ud 1, so the centre is (2 × keyWidth, 3 × keyHeight) plus padding and mark.
     */
    fun drawFingerDot(canvas: Canvas, finger: FingerPosition, mark: Float) {
        val encoder = finger.encoder ?: return
        val lr = (encoder % 5).toFloat()
        // A loop needs the column to its right, so column 4 has no corner to mark.
        if (lr >= 4) return
        val ud = (encoder / 5).toFloat()

        // The ring, of radius half a key, is skipped when hidePath is set; the dot below is drawn
        // either way.
        if (!hidePath) {
            borderPaint.color = colorPath
            borderPaint.strokeWidth = keyHeight / 8
            canvas.drawCircle(
                (1 + lr) * keyWidth + padding + mark,
                (ud + 2) * keyHeight + padding,
                keyHeight / 2, borderPaint)
        }

        // encoderX and encoderY stay zero until onPointerMoved tracks the loop. The dot then sits
        // on the ring in the finger's direction.
        if (finger.encoderX != 0f && finger.encoderY != 0f) {
            dotPaint.color = colorPath
            canvas.drawCircle(
                (lr + 1) * keyWidth + padding + mark + finger.encoderX,
                (ud + 2) * keyHeight + padding + finger.encoderY,
                keyHeight / 6, dotPaint)
        }
    }

    // Draws an icon described by space-separated commands: SVG-like moves, lines, curves and arcs
    // (upper case absolute, lower case relative), plus R rotation, T translation, F fill mode,
    // S scale, W stroke width and O circle.
    fun drawSymbolPath(canvas: Canvas, symbolPath: String, x: Float, y: Float, faded: Boolean) {
        // w is half the icon size: a quarter of keyHeight when bold, 1/4.5 otherwise, halved.
        // Icons use a 24-unit grid with unit = w / 12, so 24 units span 2w. Example: keyHeight 90,
        // not bold, gives w 10, an icon 20 px across and unit ≈ 0.83.
        val w = keyHeight / (if (bold) 4f else 4.5f) / 2f
        if (this.iconPaths.containsKey(symbolPath)) {
            // Each string in the array is a separate subpath. Its origin, scale, fill, width and
            // rotation are reset below.
            for (path in this.iconPaths[symbolPath]!!) {

                val x0 = x - w
                val y0 = y - w
                val unit = w / 12
                var xBase = x0
                var yBase = y0
                // s scales coordinates and starts at one unit. S multiplies it for the tokens that
                // follow, while stroke width and T stay in plain units.
                var s = unit
                var fill = 0
                var strokeWidth = 2f
                var lastMoveX = x0
                var lastMoveY = y0
                var lastX = x0
                var lastY = y0
                var rotation = 0f
                var cx = 0f
                var cy = 0f
                val pathObj = Path()
                val tokens = path.split(' ').iterator()

                // Tokens that match no command, including stray numbers, are skipped. Each command
                // reads a fixed number of the tokens that follow it.
                while (tokens.hasNext()) {
                    val token = tokens.next()
                    if (token == "R") {
                        // Rotation in degrees about (cx, cy), in units. It applies to the whole
                        // subpath when drawn, wherever R appears in the string.
                        rotation = tokens.next().toFloat()
                        cx = tokens.next().toFloat()
                        cy = tokens.next().toFloat()
                    } else if (token == "T") {
                        // T moves the origin by two values in units, so later absolute coordinates
                        // and the rotation pivot shift with it.
                        xBase = LinearFloatParser.parseScaled(tokens.next(), unit, xBase)
                        yBase = LinearFloatParser.parseScaled(tokens.next(), unit, yBase)
                    } else if (token == "F") {
                        // F values: 0 stroke only, -1 fill and stroke, 2 yellow fill, 3 grey fill;
                        // any other non-zero value fills in textColor.
                        fill = tokens.next().toInt()
                    } else if (token == "S") {
                        s *= tokens.next().toFloat()
                    } else if (token == "W") {
                        strokeWidth = tokens.next().toFloat()
                    } else if (token == "M") {
                        // Upper-case commands place points relative to the origin and lower-case
                        // ones relative to the last point. M and m also record the point that z
                        // returns to.
                        lastMoveX = LinearFloatParser.parseScaled(tokens.next(), s, xBase)
                        lastMoveY = LinearFloatParser.parseScaled(tokens.next(), s, yBase)
                        lastX = lastMoveX
                        lastY = lastMoveY
                        pathObj.moveTo(lastX, lastY)
                    } else if (token == "m") {
                        lastMoveX = LinearFloatParser.parseScaled(tokens.next(), s, lastX)
                        lastMoveY = LinearFloatParser.parseScaled(tokens.next(), s, lastY)
                        lastX = lastMoveX
                        lastY = lastMoveY
                        pathObj.moveTo(lastX, lastY)
                    } else if (token == "L") {
                        lastX = LinearFloatParser.parseScaled(tokens.next(), s, xBase)
                        lastY = LinearFloatParser.parseScaled(tokens.next(), s, yBase)
                        pathObj.lineTo(lastX, lastY)
                    } else if (token == "l") {
                        lastX = LinearFloatParser.parseScaled(tokens.next(), s, lastX)
                        lastY = LinearFloatParser.parseScaled(tokens.next(), s, lastY)
                        pathObj.lineTo(lastX, lastY)
                    } else if (token == "Q") {
                        var cx1 = LinearFloatParser.parseScaled(tokens.next(), s, xBase)
                        var cy1 = LinearFloatParser.parseScaled(tokens.next(), s, yBase)
                        lastX = LinearFloatParser.parseScaled(tokens.next(), s, xBase)
                        lastY = tokens.next().toFloat() * s + yBase
                        pathObj.quadTo(cx1, cy1, lastX, lastY)
                    } else if (token == "q") {
                        var cx1 = LinearFloatParser.parseScaled(tokens.next(), s, lastX)
                        var cy1 = LinearFloatParser.parseScaled(tokens.next(), s, lastY)
                        lastX = LinearFloatParser.parseScaled(tokens.next(), s, lastX)
                        lastY = tokens.next().toFloat() * s + lastY
                        pathObj.quadTo(cx1, cy1, lastX, lastY)
                    } else if (token == "C") {
                        var cx1 = LinearFloatParser.parseScaled(tokens.next(), s, xBase)
                        var cy1 = LinearFloatParser.parseScaled(tokens.next(), s, yBase)
                        var cx2 = LinearFloatParser.parseScaled(tokens.next(), s, xBase)
                        var cy2 = LinearFloatParser.parseScaled(tokens.next(), s, yBase)
                        lastX = LinearFloatParser.parseScaled(tokens.next(), s, xBase)
                        lastY = LinearFloatParser.parseScaled(tokens.next(), s, yBase)
                        pathObj.cubicTo(cx1, cy1, cx2, cy2, lastX, lastY)
                    } else if (token == "c") {
                        var cx1 = LinearFloatParser.parseScaled(tokens.next(), s, lastX)
                        var cy1 = LinearFloatParser.parseScaled(tokens.next(), s, lastY)
                        var cx2 = LinearFloatParser.parseScaled(tokens.next(), s, lastX)
                        var cy2 = LinearFloatParser.parseScaled(tokens.next(), s, lastY)
                        lastX = LinearFloatParser.parseScaled(tokens.next(), s, lastX)
                        lastY = LinearFloatParser.parseScaled(tokens.next(), s, lastY)
                        pathObj.cubicTo(cx1, cy1, cx2, cy2, lastX, lastY)
                    } else if (token == "A") {
                        var left = LinearFloatParser.parseScaled(tokens.next(), s, xBase)
                        var top = LinearFloatParser.parseScaled(tokens.next(), s, yBase)
                        lastX = LinearFloatParser.parseScaled(tokens.next(), s, xBase)
                        lastY = LinearFloatParser.parseScaled(tokens.next(), s, yBase)
                        var startAngle = tokens.next().toFloat()
                        var sweepAngle = tokens.next().toFloat()
                        pathObj.arcTo(RectF(left, top, lastX, lastY), startAngle, sweepAngle)
                    } else if (token == "a") {
                        var left = LinearFloatParser.parseScaled(tokens.next(), s, lastX)
                        var top = LinearFloatParser.parseScaled(tokens.next(), s, lastY)
                        lastX = LinearFloatParser.parseScaled(tokens.next(), s, lastX)
                        lastY = LinearFloatParser.parseScaled(tokens.next(), s, lastY)
                        var startAngle = tokens.next().toFloat()
                        var sweepAngle = tokens.next().toFloat()
                        pathObj.arcTo(RectF(left, top, lastX, lastY), startAngle, sweepAngle)
                    } else if (token == "z" || token == "Z") {
                        pathObj.close()
                        lastX = lastMoveX
                        lastY = lastMoveY
                    } else if (token == "V") {
                        lastY = LinearFloatParser.parseScaled(tokens.next(), s, yBase)
                        pathObj.lineTo(lastX, lastY)
                    } else if (token == "v") {
                        lastY = LinearFloatParser.parseScaled(tokens.next(), s, lastY)
                        pathObj.lineTo(lastX, lastY)
                    } else if (token == "H") {
                        lastX = LinearFloatParser.parseScaled(tokens.next(), s, xBase)
                        pathObj.lineTo(lastX, lastY)
                    } else if (token == "h") {
                        lastX = LinearFloatParser.parseScaled(tokens.next(), s, lastX)
                        pathObj.lineTo(lastX, lastY)
                    } else if (token == "O") {
                        lastX = LinearFloatParser.parseScaled(tokens.next(), s, xBase)
                        lastY = LinearFloatParser.parseScaled(tokens.next(), s, yBase)
                        val radius = tokens.next().toFloat() * s
                        pathObj.addCircle(lastX, lastY, radius, Path.Direction.CW)
                    }
                }

                // W is in units, so lines thicken with key size. The default of 2 is 1/12 of the
                // icon width.
                pathPaint.strokeWidth = strokeWidth * unit
                pathPaint.style = Paint.Style.STROKE
                // The colour is reassigned for every subpath, which also restores full alpha after
                // a faded one.
                pathPaint.color = textColor
                if (fill != 0) {
                    pathPaint.style = if (fill == -1) Paint.Style.FILL_AND_STROKE else Paint.Style.FILL
                    if (fill == 2) {
                        pathPaint.color = Color.parseColor("#FFFF00")
                    } else if (fill == 3) {
                        pathPaint.color = Color.parseColor("#AAAAAA")
                    }
                }
                if (faded) {
                    // An alpha of 37 out of 255, about 15 % opacity, marks an option that is not
                    // current.
                    pathPaint.alpha = 37
                }
                if (rotation != 0f) {
                    canvas.save()
                    // The pivot uses the origin as it stands after all T commands.
                    canvas.rotate(rotation, cx * unit + xBase, cy * unit + yBase)
                    canvas.drawPath(pathObj, pathPaint)
                    canvas.restore()
                } else {
                    canvas.drawPath(pathObj, pathPaint)
                }
            }
        }
    }

    /**
     * Draws alternative word i along the bottom edge of key 10 + i. Only the first five words are
     * drawn, and only those that exist in altCandidates.
     */
    fun drawInnerText(canvas: Canvas, i: Int, xMark: Float) {
        if (i >= this.altCandidates.size || i >= 5) return
        try {
            val bounds = Rect()
            textPaint.textSize = keyHeight / 5
            textPaint.color = if (autoRepeatCount == 0) textColor else accentTextColor

            // The markers are read from the raw entry: '+' underlines and '=' strikes through,
            // matching how handleDictEntry treats such entries as removal or value actions. Every
            // '=' is stripped and '.' is shown as '·', while '+' stays.
            val hasPlus = altCandidates[i].startsWith("+")
            val hasEqual = altCandidates[i].contains("=")
            var str = altCandidates[i].replace(".", "·")
            str = str.replace("=", "")

            // shiftLocked capitalises every letter, while a long press or auto-shift capitalises only
            // the first.
            if (shiftLocked) {
                str = mapToUpperCase(str)
            } else if (str.isNotEmpty() && (isLongPress || autoShift)) {
                str = mapToUpperCase(str.substring(0, 1)) + str.substring(1)
            }

            textPaint.getTextBounds(str, 0, str.length, bounds)
            val maxWidth = keyWidth - padding * 2
            if (bounds.width().toFloat() > maxWidth) {
                // Text wider than the key is shrunk in proportion. Example: maxWidth 89 and a
                // width of 120 px at size 18 give size 18 × 89 / 120 ≈ 13.35.
                textPaint.textSize = keyHeight / 5 * (maxWidth / bounds.width().toFloat())
            }
            // Half of ascent + descent; subtracting it from y centres the text on its line.
            val f = (textPaint.ascent() + textPaint.descent()) / 2.0f
            if (hasEqual) {
                textPaint.isStrikeThruText = true
            } else if (hasPlus) {
                textPaint.isUnderlineText = true
            }
            var offset = 0f
            // While any finger path includes key 10 + i, the word shifts by padding along with
            // that pressed key.
            if (!hideHint) {
                for (finger in pointers.values) {
                    if (finger.path.contains(i + 10)) { offset = padding; break }
                }
            }
            // x is the centre of column i plus the block origin. y lies a sixth of a key above the
            // bottom of the third key row.
            canvas.drawText(
                str,
                (keyWidth * i + padding + (keyWidth / 2.0f)) + xMark + offset,
                (keyHeight * 4 + padding - (keyHeight / 6) - f) + offset,
                textPaint)
            // The styles are reset because textPaint is shared by every label.
            if (hasEqual) {
                textPaint.isStrikeThruText = false
            } else if (hasPlus) {
                textPaint.isUnderlineText = false
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Draws candidate word i along the top edge of key i, sized and shifted the way drawInnerText
     * does it. shiftLocked upper-cases the whole word, and there is no first-letter shift.
     */
    fun drawOuterText(canvas: Canvas, i: Int, xMark: Float) {
        if (i >= this.candidates.size || i >= 5) return
        try {
            val bounds = Rect()
            textPaint.textSize = keyHeight / 5
            textPaint.color = if (autoRepeatCount == 0) textColor else accentTextColor

            var str = candidates[i].replace(".", "·")
            if (shiftLocked) {
                str = mapToUpperCase(str)
            }

            textPaint.getTextBounds(str, 0, str.length, bounds)
            val maxWidth = keyWidth - padding * 2
            if (bounds.width().toFloat() > maxWidth) {
                textPaint.textSize = keyHeight / 5 * (maxWidth / bounds.width().toFloat())
            }
            val f = (textPaint.ascent() + textPaint.descent()) / 2.0f
            var offset = 0f
            if (!hideHint) {
                for (finger in pointers.values) {
                    if (finger.path.contains(i)) { offset = padding; break }
                }
            }
            // y lies a sixth of a key below the top of the first key row; a finger path over key i
            // shifts the word by padding.
            canvas.drawText(
                str,
                (keyWidth * i + padding + (keyWidth / 2.0f)) + xMark + offset,
                (keyHeight + padding + (keyHeight / 6) - f) + offset,
                textPaint)
        } catch (e: Exception) {
        }
    }

    // Draws the trail of a finger across the 5-column key grid; straight runs become lines,
    // turns become curves, and the trail ends half a key past the last visited key.
    fun drawFingerLine(canvas: Canvas, finger: FingerPosition, xMark: Float) {
        // Loops draw their own marker in drawFingerDot, and touch mode draws no trail.
        if (hidePath) return
        if (finger.encoder != null || finger.touch) return
        fingerLinePaint.color = colorPath
        fingerLinePaint.strokeWidth = keyHeight / 8
        val path = Path()
        // A trail starts at the centre of its first key; + 1.5 rows skips the header band.
        // Example: key 7 is column 2, row 1, so x = 2.5 × keyWidth + padding + xMark and y = 2.5 ×
        // keyHeight + padding.
        var idx0 = finger.path[0]
        val pXMove = idx0 % 5.0f
        val pYMove = (idx0 / 5).toFloat()
        var lastX = (pXMove + 0.5f) * keyWidth + padding + xMark
        var lastY = (pYMove + 1.5f) * keyHeight + padding
        path.moveTo(lastX, lastY)
        if (finger.path.size > 1) {
            // The first segment runs half a key towards the second key and ends on their shared
            // edge. A diff of 1 means the second key is to the left.
            val diff = idx0 - finger.path[1]
            when (diff) {
                1 -> { lastX -= keyWidth/2.0f; path.lineTo(lastX, lastY) }
                -1 -> { lastX += keyWidth/2.0f; path.lineTo(lastX, lastY) }
                5 -> { lastY -= keyHeight/2.0f; path.lineTo(lastX, lastY) }
                -5 -> { lastY += keyHeight/2.0f; path.lineTo(lastX, lastY) }
            }
            path.lineTo(lastX, lastY)
        } else if (finger.path.size == 1 && Math.abs(finger.hintPos) > 1) {
            val diff = idx0 - (idx0 + finger.hintPos)
            when (diff) {
                2 -> { lastX -= keyWidth/2.0f; path.lineTo(lastX, lastY) }
                -2 -> { lastX += keyWidth/2.0f; path.lineTo(lastX, lastY) }
                5 -> { lastY -= keyHeight/2.0f; path.lineTo(lastX, lastY) }
                -5 -> { lastY += keyHeight/2.0f; path.lineTo(lastX, lastY) }
            }
        }

        // Each pass starts on the edge between idx0 and idxI and looks one key ahead. Going
        // straight on adds a full key. A turn curves a quarter round to the edge facing the next
        // key. A reversal goes to idxI's centre and back. With no valid next key, the trail ends
        // at idxI's centre.
        val length = finger.path.size
        if (1 < length) {
            var i = 1
            l@ while (true) {
                val j = i + 1
                val idxI = finger.path[i]
                // -100 stands for no next key and fails every difference test below.
                val idxINext = if (i < finger.path.size - 1) finger.path[i + 1] else -100
                when (idx0 - idxI) {
                    1 -> {
                        when {
                            idxINext > -100 && idxI - idxINext == 5 -> {
                                path.cubicTo(lastX, lastY, lastX - keyWidth/2.0f, lastY, lastX - keyWidth/2.0f, lastY - keyHeight/2.0f)
                                lastX -= keyWidth/2.0f; lastY -= keyHeight/2.0f
                            }
                            idxINext > -100 && idxI - idxINext == -5 -> {
                                path.cubicTo(lastX, lastY, lastX - keyWidth/2.0f, lastY, lastX - keyWidth/2.0f, lastY + keyHeight/2.0f)
                                lastX -= keyWidth/2.0f; lastY += keyHeight/2.0f
                            }
                            idxINext > -100 && idxI - idxINext == 1 -> { lastX -= keyWidth; path.lineTo(lastX, lastY) }
                            idxINext > -100 && idxI - idxINext == -1 -> { path.lineTo(lastX - keyWidth/2.0f, lastY); path.lineTo(lastX, lastY) }
                            else -> { lastX -= keyWidth/2.0f; path.lineTo(lastX, lastY); break@l }
                        }
                    }
                    -1 -> {
                        when {
                            idxINext > -100 && idxI - idxINext == 5 -> {
                                path.cubicTo(lastX, lastY, lastX + keyWidth/2.0f, lastY, lastX + keyWidth/2.0f, lastY - keyHeight/2.0f)
                                lastX += keyWidth/2.0f; lastY -= keyHeight/2.0f
                            }
                            idxINext > -100 && idxI - idxINext == -5 -> {
                                path.cubicTo(lastX, lastY, lastX + keyWidth/2.0f, lastY, lastX + keyWidth/2.0f, lastY + keyHeight/2.0f)
                                lastX += keyWidth/2.0f; lastY += keyHeight/2.0f
                            }
                            idxINext > -100 && idxI - idxINext == 1 -> { path.lineTo(lastX + keyWidth/2.0f, lastY); path.lineTo(lastX, lastY) }
                            idxINext > -100 && idxI - idxINext == -1 -> { lastX += keyWidth; path.lineTo(lastX, lastY) }
                            else -> { path.lineTo(lastX + keyWidth/2.0f, lastY); break@l }
                        }
                    }
                    5 -> {
                        when {
                            idxINext >= -100 && idxI - idxINext == 5 -> { lastY -= keyHeight; path.lineTo(lastX, lastY) }
                            idxINext > -100 && idxI - idxINext == -5 -> { path.lineTo(lastX, lastY - keyHeight/2.0f); path.lineTo(lastX, lastY) }
                            idxINext > -100 && idxI - idxINext == 1 -> {
                                path.cubicTo(lastX, lastY, lastX, lastY - keyHeight/2.0f, lastX - keyWidth/2.0f, lastY - keyHeight/2.0f)
                                lastX -= keyWidth/2.0f; lastY -= keyHeight/2.0f
                            }
                            idxINext > -100 && idxI - idxINext == -1 -> {
                                path.cubicTo(lastX, lastY, lastX, lastY - keyHeight/2.0f, lastX + keyWidth/2.0f, lastY - keyHeight/2.0f)
                                lastX += keyWidth/2.0f; lastY -= keyHeight/2.0f
                            }
                            else -> { lastY -= keyHeight/2.0f; path.lineTo(lastX, lastY); break@l }
                        }
                    }
                    -5 -> {
                        when {
                            idxINext > -100 && idxI - idxINext == 5 -> { path.lineTo(lastX, lastY + keyHeight/2.0f); path.lineTo(lastX, lastY) }
                            idxINext > -100 && idxI - idxINext == -5 -> { lastY += keyHeight; path.lineTo(lastX, lastY) }
                            idxINext > -100 && idxI - idxINext == 1 -> {
                                path.cubicTo(lastX, lastY, lastX, lastY + keyHeight/2.0f, lastX - keyWidth/2.0f, lastY + keyHeight/2.0f)
                                lastX -= keyWidth/2.0f; lastY += keyHeight/2.0f
                            }
                            idxINext > -100 && idxI - idxINext == -1 -> {
                                path.cubicTo(lastX, lastY, lastX, lastY + keyHeight/2.0f, lastX + keyWidth/2.0f, lastY + keyHeight/2.0f)
                                lastX += keyWidth/2.0f; lastY += keyHeight/2.0f
                            }
                            else -> { path.lineTo(lastX, lastY + keyHeight/2.0f); break@l }
                        }
                    }
                    else -> break@l
                }
                if (j >= length) break@l
                else { idx0 = idxI; i = j }
            }
        }

        canvas.drawPath(path, fingerLinePaint)
    }

    /**
     * Draws key col,row of the current layout with origin padLeft. half tells which split block is
     * drawing, because column 2 is drawn by both blocks.
     */
    fun drawKey(c: Canvas, col: Int, row: Int, padLeft: Float, half: Int) {
        // drawRow is one below row because the first key-high band holds no keys.
        val key = row * 5 + col
        val drawRow = row + 1
        val button = LayoutRegistry.layout.buttons[key]
        // 0: plain fill, 1 and 2: gradient towards the side of the swipe hint
        var hintSide = 0
        // Becomes padding when the key is drawn pressed; every position below is offset by it.
        var atEdge = 0f
        if (!hideHint) {
            // Only the first pointer that started on this key in this half is considered
            for (finger in pointers.values) {
                // Only a finger that started on this key in this block counts; unsplit, both half
                // values are 0.
                if (finger.path.first() != key || finger.half != half) continue
                // A gradient hint shows only while the finger has not left the key. hintPos -1/-2
                // and 1/2 choose the side; vertical drift gives none.
                if (finger.path.size == 1) {
                    val center = button.center
                    // Keys with no center, or with a center listed in accentCodes, get no
                    // gradient.
                    hintSide = if (center == null || !LayoutRegistry.accentCodes.containsKey(center)) {
                        when (finger.hintPos) {
                            -2, -1 -> 1
                            1, 2 -> 2
                            else -> 0
                        }
                    } else {
                        0
                    }
                }
                // pos is the column under the finger's current x; in split mode a column across
                // the middle counts as off. While the finger is over a column in 0..4, atEdge =
                // padding and the key is drawn shifted by padding onto its shadow, as pressed.
                var pos = floor((finger.endX - padding - padLeft) / keyWidth).toInt()
                if ((finger.half == 2 && pos < 2) || (finger.half == 1 && pos > 2)) pos = -1
                if (pos in 0..4) atEdge = padding
                break
            }
            // The shadow sits padding below and right of a resting key and directly under a
            // pressed one. It is not drawn at all when hideHint is set.
            fillPaint.color = colorShadow
            bounds.set(
                col * keyWidth + padding * 2 + padLeft + (padding - atEdge),
                padding * 2 + drawRow * keyHeight + (padding - atEdge),
                (col + 1) * keyWidth + padLeft + (padding - atEdge),
                (padding - atEdge) + (drawRow + 1) * keyHeight
            )
            c.drawRoundRect(bounds, keyWidth / 10, keyHeight / 10, fillPaint)
        }
        if (hintSide != 0) {
            val startX = col * keyWidth + padding * 2 + padLeft + atEdge
            val startY = padding * 2 + drawRow * keyHeight + atEdge
            when (hintSide) {
                // The gradient spans the middle half of the key. Side 1 (hint to the left) runs
                // from colorHint to accentColor left to right; side 2 runs the other way.
                1 -> gradientPaint.shader = LinearGradient(
                    startX + keyWidth / 4,
                    startY,
                    startX + (keyWidth * 3) / 4,
                    startY,
                    colorHint,
                    accentColor,
                    Shader.TileMode.CLAMP
                )
                2 -> gradientPaint.shader = LinearGradient(
                    startX + keyWidth / 4,
                    startY,
                    startX + (keyWidth * 3) / 4,
                    startY,
                    accentColor,
                    colorHint,
                    Shader.TileMode.CLAMP
                )
            }
        } else {
            // Pressed keys use accentColor and others btnColor.
            fillPaint.color = if (atEdge == 0f) btnColor else accentColor
        }

        bounds.set(
            col * keyWidth + padding * 2 + padLeft + atEdge,
            padding * 2 + drawRow * keyHeight + atEdge,
            (col + 1) * keyWidth + padLeft + atEdge,
            ((drawRow + 1) * keyHeight) + atEdge
        )

        c.drawRoundRect(bounds, keyWidth / 10, keyHeight / 10, if (hintSide == 0) fillPaint else gradientPaint)

        val kw = keyWidth
        val kh = keyHeight
        val keyLeft = col * kw + padding
        val keyTop = drawRow * kh + padding
        // True when the displayed layout is the one registered under layoutKey; letter hiding
        // applies only then.
        val isCurrent = LayoutRegistry.layout == LayoutRegistry.layouts[LayoutRegistry.layoutKey]

        // Single letters are hidden on layouts listed in hideLetter
        val centerIsLetter = button.center?.length == 1 && button.center!![0].isLetter()
        // && binds before ||, so a center letter, or the <HideLet> long-press marker, is skipped only on
        // the current layout listed in hideLetter.
        if (!centerIsLetter && button.longPress != "<HideLet>" || !isCurrent || !hideLetter.contains(LayoutRegistry.layoutKey)) {
            textPaint.color = textColor
            // Center labels are drawn larger on the numeric, phone and symbols layouts.
            textPaint.textSize = if (LayoutRegistry.layout == LayoutRegistry.numeric ||
                LayoutRegistry.layout == LayoutRegistry.phone ||
                LayoutRegistry.layout == LayoutRegistry.symbols
            ) {
                if (bold) kh / 2.0f else kh / 3.0f
            } else {
                if (!bold) kh / 3.5f else kh / 3.0f
            }
            drawLabel(c, button.center ?: "", kw / 2 + keyLeft + padLeft + atEdge, kh / 2 + keyTop + atEdge)
        } else if (autoShift && isCurrent && hideLetter.contains(LayoutRegistry.layoutKey) && button.top == "<Shift>") {
            drawLabel(c, button.top!!, kw / 2 + keyLeft + padLeft + atEdge, kh / 2 + keyTop + atEdge)
        } else if (button.longPress == "<HideLet>") {
            drawLabel(c, button.longPress!!, kw / 2 + keyLeft + padLeft + atEdge, kh / 2 + keyTop + atEdge)
        }

        textPaint.color = colorText
        // Corner labels use the smaller size and colorText. Each is drawn a fifth of the key in
        // from its corner and is hidden, like the center, when it is a single letter on a
        // hidden-letter layout.
        textPaint.textSize = if (bold) kh / 4.0f else kh / 4.5f

        val topLeftIsLetter = button.topLeft?.length == 1 && button.topLeft!![0].isLetter()
        if (!topLeftIsLetter || !isCurrent || !hideLetter.contains(LayoutRegistry.layoutKey)) {
            drawLabel(c, button.topLeft ?: "", kw / 5 + keyLeft + padLeft + atEdge, kh / 5 + keyTop + atEdge)
        }

        val topRightIsLetter = button.topRight?.length == 1 && button.topRight!![0].isLetter()
        if (!topRightIsLetter || !isCurrent || !hideLetter.contains(LayoutRegistry.layoutKey)) {
            drawLabel(c, button.topRight ?: "", keyLeft + kw - kw / 5 + padLeft + atEdge, kh / 5 + keyTop + atEdge)
        }

        val bottomLeftIsLetter = button.bottomLeft?.length == 1 && button.bottomLeft!![0].isLetter()
        if (!bottomLeftIsLetter || !isCurrent || !hideLetter.contains(LayoutRegistry.layoutKey)) {
            drawLabel(c, button.bottomLeft ?: "", kw / 5 + keyLeft + padLeft + atEdge, keyTop + kh - kh / 5 + atEdge)
        }

        val bottomRightIsLetter = button.bottomRight?.length == 1 && button.bottomRight!![0].isLetter()
        if (!bottomRightIsLetter || !isCurrent || !hideLetter.contains(LayoutRegistry.layoutKey)) {
            drawLabel(c, button.bottomRight ?: "", keyLeft + kw - kw / 5 + padLeft + atEdge, keyTop + kh - kh / 5 + atEdge)
        }

        val topIsLetter = button.top?.length == 1 && button.top!![0].isLetter()
        // A hidden top letter leaves the slot to a <Shift> center under autoShift; a visible top
        // letter is drawn in accentTextColor.
        if (topIsLetter && isCurrent && hideLetter.contains(LayoutRegistry.layoutKey)) {
            if (autoShift && isCurrent && hideLetter.contains(LayoutRegistry.layoutKey) && button.center == "<Shift>") {
                drawLabel(c, button.center!!, kw / 2 + keyLeft + padLeft + atEdge, kh / 5 + keyTop + atEdge)
            }
        } else {
            textPaint.color = colorText
            if (topIsLetter) textPaint.color = accentTextColor
            drawLabel(c, button.top ?: "", kw / 2 + keyLeft + padLeft + atEdge, kh / 5 + keyTop + atEdge)
        }

        // The <HideDict> marker from topBottom is drawn in the top slot only on layouts listed in
        // hideDict.
        if (hideDict.contains(LayoutRegistry.layoutKey) && button.topBottom == "<HideDict>") {
            drawLabel(c, button.topBottom!!, kw / 2 + keyLeft + padLeft + atEdge, kh / 5 + keyTop + atEdge)
        }

        val bottomIsLetter = button.bottom?.length == 1 && button.bottom!![0].isLetter()
        if (!bottomIsLetter || !isCurrent || !hideLetter.contains(LayoutRegistry.layoutKey)) {
            textPaint.color = colorText
            if (bottomIsLetter) textPaint.color = accentTextColor
            drawLabel(c, button.bottom ?: "", kw / 2 + keyLeft + padLeft + atEdge, keyTop + kh - kh / 5 + atEdge)
        }

        val center = button.center
        // A regular center is a present label that is not an accent key. It decides the spacing
        // and colours of the side labels.
        val regularCenter = center != null && !LayoutRegistry.accentCodes.containsKey(center)

        if (!isCurrent || !hideLetter.contains(LayoutRegistry.layoutKey)) {
            // With a regular center, the second letters sit near the edges: 0.4 × kw from the middle, 40
            // px for kw 100. Otherwise they sit kw / 16 from the middle.
            val comOffset = if (regularCenter) (kw - kw / 5) / 2 else kw / 16
            textPaint.color = colorText
            drawLabel(c, button.left2 ?: "", kw / 2 + keyLeft - comOffset + padLeft + atEdge, kh / 2 + keyTop + atEdge)
            drawLabel(c, button.right2 ?: "", kw / 2 + keyLeft + comOffset + padLeft + atEdge, kh / 2 + keyTop + atEdge)
        }

        // Side labels beside a regular center are small and accent-coloured; otherwise they are
        // larger and drawn in textColor.
        if (regularCenter) {
            textPaint.color = accentTextColor
            textPaint.textSize = if (bold) kh / 4.0f else kh / 4.5f
        } else {
            textPaint.color = textColor
            textPaint.textSize = if (bold) kh / 3.0f else kh / 3.5f
        }

        val leftIsLetter = button.left?.length == 1 && button.left!![0].isLetter()
        if (!leftIsLetter || !isCurrent || !hideLetter.contains(LayoutRegistry.layoutKey)) {
            // The left label sits further in when a left2 label also occupies that side.
            val leftOffset = if (regularCenter && button.left2 == null) kw / 5 else kw / 4
            drawLabel(c, button.left ?: "", keyLeft + leftOffset + padLeft + atEdge, kh / 2 + keyTop + atEdge)
        }

        val rightIsLetter = button.right?.length == 1 && button.right!![0].isLetter()
        if (!rightIsLetter || !isCurrent || !hideLetter.contains(LayoutRegistry.layoutKey)) {
            val rightOffset = if (regularCenter && button.right2 == null) kw / 5 else kw / 4
            drawLabel(c, button.right ?: "", keyLeft + kw - rightOffset + padLeft + atEdge, kh / 2 + keyTop + atEdge)
        }
    }

    /**
     * Draws one label centred at (cx, cy). It handles single characters with case and shift
     * applied, two-character pairs, modifier and touch keys with state markers, hex-coded
     * characters, accent keys and icons. Size, colour and alignment are saved first and set back
     * after the branch that drew.
     */
    fun drawLabel(canvas: Canvas, keyLabel: String, cx: Float, cy: Float) {
        val origSize = textPaint.textSize
        val origColor = textPaint.color
        val origAlign = textPaint.textAlign

        // Half of (ascent + descent) for the paint's current size; subtracting it centres text vertically.
        fun textOffset() = (textPaint.descent() + textPaint.ascent()) / 2
        // The offset for the size on entry. Branches that change the size compute their own with
        // textOffset().
        val origOffset = textOffset()

        fun drawDefaultLabel(text: String, y: Float = cy - origOffset) {
            canvas.drawText(text, cx, y, textPaint)
        }

        // Drop the auto-space marker; "<Space>" inside a longer label becomes a blank.
        val keyName = keyLabel.replace("<AutoSp>", "")
        // A bare "<Space>" stays a key name so it can draw its icon; inside a longer label it
        // becomes a blank.
        val key = if (keyName != "<Space>") {
            keyName.replace("<Space>", " ")
        } else keyName

        // Handles single characters other than a blank. On the "JP_KANA" layout in Katakana mode,
        // the character is converted first.
        if (key.length == 1 && key != " ") {
            var char = key[0]
            if (LayoutRegistry.layoutKey == "JP_KANA" && kanaMode == "Katakana") {
                char = LayoutRegistry.toKatakana(char) ?: char
            }
            // While any modifier is active outside the function layout, only SHIFT changes the
            // glyph, through the shifted-symbol table or upper case. With another modifier alone,
            // the character is drawn as given and the letter-case rules below are skipped.
            // Example: with SHIFT on, '1' shows as '!' and 'a' as 'A'.
            if (modifierStates.isNotEmpty() && (LayoutRegistry.getLayout() != LayoutRegistry.getFunc())) {
                if (modifierStates["SHIFT"] == true) {
                    val shiftMap = mapOf(
                        '`' to '~', '\\' to '|', '[' to '{', ']' to '}',
                        '-' to '_', '=' to '+', '\'' to '"', '/' to '?',
                        ';' to ':', ',' to '<', '.' to '>', '1' to '!',
                        '2' to '@', '3' to '#', '4' to '$', '5' to '%',
                        '6' to '^', '7' to '&', '8' to '*', '9' to '(', '0' to ')'
                    )
                    char = shiftMap[char] ?: char.uppercaseChar()
                }
            } else if (char.isLetter()) {
                val letter = char.toString()
                // Without modifiers, letters are upper-cased by a long press, caps lock or
                // autoShift, and lower-cased otherwise.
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
            drawDefaultLabel(keyResult[0].toString() + " " + keyResult[1])
        } else if (key == "<LangLast>") {
            // Shows the first two characters of displayName, lower-cased; displayName needs at
            // least two characters.
            val s = LayoutRegistry.displayName.slice(0..1).lowercase()
            drawDefaultLabel(s)
        } else if (key == "<NumLock>") {
            textPaint.textSize = keyHeight / 5.5f
            // Bold while num lock is on. The typeface is set back afterwards because onDraw sets
            // it only once per frame.
            if (keyStates[KeyEvent.KEYCODE_NUM_LOCK] == true) {
                textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            drawDefaultLabel("NL", cy - textOffset())
            if (keyStates[KeyEvent.KEYCODE_NUM_LOCK] == true) {
                textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            }
        } else if (LayoutRegistry.modifierKeys.containsKey(key)) {
            // modifier key: left-aligned label with its on/off marker
            textPaint.textSize = keyHeight / 5.5f
            textPaint.textAlign = Paint.Align.LEFT
            // The modifier name is left-aligned slightly left of centre, with its on/off ring
            // further left.
            canvas.drawText(LayoutRegistry.keyLabel(key), cx - keyWidth / 4.5f, cy - textOffset(), textPaint)
            textPaint.textAlign = origAlign
            val offset = textOffset()
            // The state lookup uses the raw keyLabel, so keyLabel itself must be a key of
            // modifierKeys or the !! throws.
            drawLabel(
                canvas,
                if (modifierStates[LayoutRegistry.modifierKeys[keyLabel]!!] == true) "<ModOn>" else "<ModOff>",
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
                if (modifierStates[LayoutRegistry.touchModifierKeys[key]!!] == true) "<ModOn>" else "<ModOff>",
                cx + keyWidth / 3f,
                y - keyHeight / 16f - keyHeight / 3f
            )
        } else if (key in LayoutRegistry.touchCombinations) {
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
            // A single character in angle brackets draws just that character.
            drawDefaultLabel(key.substring(1, 2))
        } else if (key.startsWith("(0x", false)
            && key.endsWith(")", false)
        ) {
            // "(0x…)" and "(c)" are combining marks; they are drawn after a dotted circle so they
            // have a base.
            val decimal = key.substring(3, key.length - 1).toInt(16)
            textPaint.textSize = keyHeight / 3f
            drawDefaultLabel("◌" + decimal.toChar(), cy - textOffset())
        } else if (key.startsWith("(", false)
            && key.endsWith(")", false)
            && key.length == 3
        ) {
            drawDefaultLabel("◌" + key.substring(1, 2))
        } else if (LayoutRegistry.accentCodes.containsKey(key)) {
            val accent = LayoutRegistry.accentCodes[keyLabel]!!
            // The accent code is the hex text between the third and the last characters of its
            // value. Codes outside the combining range are drawn small in textColor.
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
            var iconName = key
            var cross = false

            // cross draws the icon faded to show the option is not the current one.
            when (key) {

                "<Theme>" -> {
                    // <Theme> shows the icon of the other theme: night while light, and light
                    // otherwise.
                    iconName = if (theme == "LIGHT") "<ThemeNight>" else "<ThemeLight>"
                }

                "<ThemeNight>", "<ThemeLight>" -> {
                    // Each theme icon is faded unless its theme is current. A theme value that is
                    // neither LIGHT nor NIGHT fades both.
                    cross = key == "<ThemeLight>" && theme != "LIGHT"
                    if (key == "<ThemeNight>" && theme != "NIGHT") {
                        cross = true
                    }
                }

                "<SoundOn>", "<SoundOff>" -> {
                    // <SoundOn> is faded unless sound is 1, and <SoundOff> unless it is 0.
                    if ((key == "<SoundOn>") && (sound != 1)) {
                        cross = true
                        iconName = key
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
                    // These editing and mode keys are drawn faded unless configPro is set.
                    if (!configPro) {
                        iconName = key
                        cross = true
                    }
                }

                "<Touch>" -> {
                    // <Touch> adds its on/off ring at the upper right, looked up through
                    // touchModifierKeys; the icon itself is drawn below.
                    drawLabel(
                        canvas,
                        if (modifierStates[LayoutRegistry.touchModifierKeys[keyLabel]!!] == true) "<ModOn>" else "<ModOff>",
                        cx + keyWidth / 3f,
                        cy - keyHeight / 3f
                    )
                }

                "<KbdLeft>", "<KbdCenter>", "<KbdRight>" -> {
                    val isLand = viewWidth > heightPx

                    // While split, these keys draw nothing.
                    if (keyboardSplit) return

                    // Alignment 0 is centre, 1 left and 2 right; the icons of the other two
                    // positions are faded.
                    val align = if (isLand) alignLandscape else position
                    if (
                        (key == "<KbdLeft>" && align != 1)
                        || (key == "<KbdRight>" && align != 2)
                        || (key == "<KbdCenter>" && align != 0)
                    ) {
                        cross = true
                        iconName = key
                    }
                }

                "<KbdJoin>", "<KbdSplit>" -> {
                    val isLand = viewWidth > heightPx
                    // Join mode 1 and split mode 2 as in onMeasure; the icon not in effect is
                    // faded. An automatic mode value fades both.
                    val mode = if (isLand) joinModeLandscape else split
                    if ((key == "<KbdJoin>" && mode != 1) || (key == "<KbdSplit>" && mode != 2)) {
                        cross = true
                        iconName = key
                    }
                }

                "<KbdFull>", "<KbdSmall>" -> {
                    val isLand = viewWidth > heightPx
                    // 1 is full and 2 small; the icon not in effect is faded.
                    val current = if (isLand) fullModeLandscape else full
                    if ((key == "<KbdFull>" && current != 1) || (key == "<KbdSmall>" && current != 2)) {
                        cross = true
                        iconName = key
                    }
                }
            }

            // Draw the icon chosen above
            when (iconName) {
                "<PasteCopy>" ->
                    iconName = defaultKey

                "<CopyPaste>" -> {
                    iconName = if (defaultKey == "<PasteCopy>") "<Copy>" else "<PasteCopy>"
                }

                "<Shift>" -> {
                    // Shift is drawn filled while locked or long-pressed. Caps lock also draws the
                    // on ring to its left.
                    iconName = if (shiftLocked || isLongPress) "<ShiftOn>" else iconName
                    if (shiftLocked) {
                        textPaint.textAlign = origAlign
                        val y = cy - textOffset() - keyHeight / 16
                        drawLabel(canvas, "<ModOn>", cx - (keyWidth / 3), y)
                    }
                }

                "<Enter>" -> iconName = when (enterAction) {
                    EditorInfo.IME_ACTION_GO -> "<Goo>"
                    EditorInfo.IME_ACTION_SEARCH -> "<Search>"
                    EditorInfo.IME_ACTION_SEND -> "<Send>"
                    else -> "<Enter>"
                }
            }

            // When cross is set, the icon is drawn faded.
            drawSymbolPath(canvas, iconName, cx, cy, cross)
        }

        // Restore the paint's original settings
        textPaint.textSize = origSize
        textPaint.color = origColor
        textPaint.textAlign = origAlign
    }

    /**
     * Derives the palette from theme and appPackage, then applies overrides from the Colors
     * setting. It reads fields that loadSettings sets, so it runs after it; call it again after
     * theme or appPackage changes.
     */
    fun loadThemeColors() {

        // Only NIGHT selects the dark palette; any other value is light.
        val night = theme == "NIGHT"

        // Default backgrounds, light then dark; matching packages replace them below.
        backgrounds = arrayOf(
            Color.parseColor("#FFCCCCCC"),
            Color.parseColor("#FF333333")
        )
        // Apps whose package name contains the key get their own light/dark background
        val packageBackgrounds = arrayOf(
            Pair("org.telegram", arrayOf(
                Color.parseColor("#A2B9CD"),
                Color.parseColor("#212D3B")
            )),
            Pair("com.whatsapp", arrayOf(
                Color.parseColor("#77BBAF"),
                Color.parseColor("#1F2C34")
            )),
            Pair("terminal", arrayOf(
                Color.parseColor("#AAAAAA"),
                Color.parseColor("#000000")
            )),
            Pair("termux", arrayOf(
                Color.parseColor("#AAAAAA"),
                Color.parseColor("#000000")
            )),
            Pair("ssh", arrayOf(
                Color.parseColor("#AAAAAA"),
                Color.parseColor("#000000")
            ))
        ).toMap()
        // Package fragments are matched as substrings of appPackage in the listed order. The first
        // hit replaces the default pair: index 0 for light, 1 for dark.
        for ((k,v) in packageBackgrounds) {
            if (appPackage.contains(k)) {
                backgrounds = v
                break
            }
        }

        // Light palette; colours with an alpha prefix are partly transparent.
        if (!night) {
            colorBackground = backgrounds[0]
            btnColor = Color.parseColor("#F8FFFFFF")
            accentColor = Color.parseColor("#CCFFFFFF")
            colorShadow = Color.parseColor("#33000000")
            textColor = Color.parseColor("#FF000000")
            accentTextColor = Color.parseColor("#AA000000")
            colorText = Color.parseColor("#55000000")
            colorHint = Color.parseColor("#FF8888")
            colorPath = Color.parseColor("#88FF0000")
        } else {
            colorBackground = backgrounds[1]
            btnColor = Color.parseColor("#EE555555")
            accentColor = Color.parseColor("#BB555555")
            colorShadow = Color.parseColor("#000000")
            textColor = Color.parseColor("#CCFFFFFF")
            accentTextColor = Color.parseColor("#AAFFFFFF")
            colorText = Color.parseColor("#55FFFFFF")
            colorHint = Color.parseColor("#888800")
            colorPath = Color.parseColor("#88FFFF00")
        }

        // Package filter of the current section. It is empty until the first "[...]" line, and an
        // empty filter applies to every app.
        var colorTheme = emptyList<String>()

        // "[pkg1 pkg2]" starts a section for those packages; "name: #RRGGBB[AA]" sets a color
        for (line in themeColors.split("\n")) {
            if (line.startsWith("[") && line.endsWith("]") ) {
                colorTheme = line.substring(1, line.length - 1).split(" ")
                continue
            }
            // ix > 0, so a line starting with '#' is skipped. The name is the text before the
            // character preceding '#', without ':' or blanks. Example: "btn: #112233" gives the
            // name "btn".
            var ix = line.indexOf("#")
            if (ix > 0) {
                val t = line.substring(0, ix-1).replace(":", "").trim().lowercase()
                val s = line.substring(ix).trim().uppercase()
                // Finds the first run of six hex digits and takes two more as alpha. The value is
                // upper-cased first, so lower-case hex works; lines without a match are skipped.
                val color = Regex("([0-9A-F]{6,6})([0-9A-F]{2,2})?").find(s)
                if (color == null) {
                    continue
                }
                // Optional alpha suffix is moved in front for Color.parseColor
                val c = Color.parseColor("#" + color.groupValues[2] + color.groupValues[1])
                var usePackage = false
                // A section applies only when one of its non-blank names occurs in appPackage.
                // Lines in non-matching sections are skipped.
                if (colorTheme.isEmpty()) {
                    usePackage = true
                } else {
                    for (x in colorTheme) {
                        if (x.trim() == "") {
                            continue
                        }
                        if (appPackage.contains(x.trim())) {
                            usePackage = true
                            break
                        }
                    }
                }
                if (!usePackage) {
                    continue
                }
                // Only the current theme's names apply: dark names end in "dark" and light names
                // have no suffix. Unknown names change nothing.
                if (night) {
                    when(t){
                        "bgdark" -> colorBackground = c
                        "btndark" -> btnColor = c
                        "pressdark" -> accentColor = c
                        "shadowdark" -> colorShadow = c
                        "txtdark" -> textColor = c
                        "letdark" -> accentTextColor = c
                        "hintdark" -> colorHint = c
                        "pathdark" -> colorPath = c
                        "symdark" -> colorText = c
                    }
                } else {
                    when(t){
                        "bg" -> colorBackground = c
                        "btn" -> btnColor = c
                        "press" -> accentColor = c
                        "shadow" -> colorShadow = c
                        "txt" -> textColor = c
                        "let" -> accentTextColor = c
                        "hint" -> colorHint = c
                        "path" -> colorPath = c
                        "sym" -> colorText = c
                    }
                }
            }

        }

    }

    /**
     * Reads every name/value row from the app's settings provider and maps known names onto
     * fields, with defaults for unreadable numbers. It creates and stores a package key when none
     * exists and rebuilds the word lists from localeSets. Call it before anything that reads these
     * fields.
     */
    fun loadSettings() {
        // A null cursor leaves every field at its current value.
        val cursor = context.contentResolver.query(
            Uri.parse("content://org.selvenia.hlider.keyboard.conf/conf"),
            arrayOf("name", "value"),
            null,
            null,
            null,
            null
        )
        val stored: MutableMap<String,String> = mutableMapOf()
        while (cursor != null && cursor.moveToNext()) {
            // Null columns read as empty, and a repeated name keeps its last row.
            val n = cursor.getString(0) ?: ""
            val v = cursor.getString(1) ?: ""
            stored[n] = v
        }

        cursor?.close()

        // Unknown names are ignored. Empty text falls back to the defaults for Stream, Theme and
        // Layouts.
        for ((key, value) in stored.entries) {
            when (key) {
                "CellMax" -> cellMax = value.parseIntOr(80)
                "WidePosition" -> alignLandscape = value.parseIntOr(0)
                "Stream" -> stream = value.ifEmpty { "NOTIFICATION" }
                "RowMax" -> densityRowMax = value.parseIntOr(65)
                "Offset" -> confOffset = value.parseIntOr(6)
                "WideSplit" -> joinModeLandscape = value.parseIntOr(2)
                "HidePath" -> {
                    hidePath = value.parseIntOr() == 1
                }
                "WideFull" -> {
                    fullModeLandscape = value.parseIntOr(1)
                }
                "Pro" -> {
                    configPro = value.parseIntOr(0) == 1
                }
                "Position" -> {
                    position = value.parseIntOr(0)
                }

                "HideLetter" -> {
                    // Split on commas without trimming, so names must match exactly as written.
                    hideLetter = value.split(",").toMutableList()
                }
                "HideDict" -> {
                    hideDict = value.split(",").toMutableList()
                }
                "Dop" -> localeSets = value
                "Full" -> full = value.parseIntOr(1)
                "Double" -> doubleTap = value.parseIntOr(0) == 1
                "Theme" -> {
                    theme = value.ifEmpty { "LIGHT" }
                }
                "Layouts" -> {
                    layoutsStr = value.ifEmpty { LayoutRegistry.defaultLayouts }
                }
                "Editor" -> {
                    layoutsWrite = value
                }
                "Voice" -> confVoice = value
                "Keyboard" -> confKeyboard = value
                "HideCap" -> {
                    hideCapitalization = value.parseIntOr() == 1
                }
                "LongTap" -> longTap = value.parseIntOr(700).toLong()
                "PackageKey" -> {
                    packageKey = value
                }
                "Vibrate" -> {
                    vibrate = value.parseIntOr().toLong()
                }
                "Sound" -> sound = value.parseIntOr(1)

                "HideCorrect" -> {
                    hideCorrect = value.parseIntOr(1) == 1
                }
                "HideHint" -> {
                    hideHint = value.parseIntOr() == 1
                }
                "Bold" -> bold = value.parseIntOr() == 1
                "Arrows" -> arrows = value
                "Colors" -> {
                    themeColors = value
                }
                "Split" -> split = value.parseIntOr(1)
                "Slide" -> slide = value.parseIntOr(3)
            }
        }

        // No key stored yet: generate ten random alphanumerics plus "@" and persist it
        if (packageKey=="") {
            val LETTERS = ('a'..'z') + ('A'..'Z') + ('0'..'9')
            val RANDOM_STRING조합: String = (1..10)
                .map { Random.nextInt(0, LETTERS.size) }
                .map { LETTERS[it] }
                .joinToString("")
            packageKey = RANDOM_STRING조합 + "@"
            // Saved through ConfStore, so the next load reads the same key back.
            ConfStore.setConfValue(context, "PackageKey", packageKey)
        }
        // Replaces LayoutRegistry.translations with an empty map, so sets removed from the setting
        // disappear.
        localeSetsForTranslate = mutableMapOf()

        var current: MutableMap<String,String>? = null

        // "XX:" opens a section for a two-letter code; following "word rest" lines fill it
        // Must run after the settings loop, which is where "Dop" fills localeSets.
        for (line in localeSets.split("\n")) {
            // A header is a line longer than two characters whose third character is ':'. Its
            // first two characters, upper-cased, name the set, and a repeated header reopens the
            // same set. Example: "en: ..." opens "EN".
            if (line.length > 2 && line[2] == ':') {
                val key = line.substring(0, 2).uppercase()
                current = localeSetsForTranslate[key]
                if (current==null) {
                    current = mutableMapOf<String,String>()
                    localeSetsForTranslate[key]=current
                }
                continue
            }
            // Entries before any header, and lines of two characters or fewer, are ignored. The
            // word runs up to the first blank and the rest is its value. A line starting with a
            // blank is skipped, and a repeated word keeps its last value.
            if (current != null && line.length > 2) {
                val i = line.indexOf(' ')
                if (i > 0) {
                    current[line.substring(0, i)] = line.substring(i + 1)
                }
            }
        }
    }

    /**
     * Draws the background, keys, candidates and finger marks. It also finalises offsetX and
     * gapRight, which the touch handlers depend on.
     */
    override fun onDraw(canvas: Canvas) {
        // The typeface follows bold on every frame; the num-lock label switches it and sets it
        // back to normal.
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
                                            

        // Settings are clamped here on each frame, not when they are loaded.
        vibrate = vibrate.coerceIn(0L, 60L)
        // Out-of-range values above the limit fall back to 3
        if (slide > 6) slide = 3 else if (slide < 1) slide = 1
        longTap = longTap.coerceIn(0L, 1200L) 
        // Swap offsets if in landscape mode
        val isLandscape = viewWidth > heightPx
        // Landscape uses its own size-mode and alignment settings.
        val mode = if (isLandscape) fullModeLandscape else full
        val alignment = if (isLandscape) alignLandscape else position

        backgroundPaint.color = colorBackground
        // When not split this resets offsetX to 0, so the right-alignment below subtracts
        // nothing.
        offsetX = if (mode == 2 && keyboardSplit) keyWidth/2 else 0f // Dynamic offset if split
        // The band above the keys is left undrawn; the background starts one key height down.
        bounds.set(0f, keyHeight, viewWidth.toFloat(), heightPx.toFloat())
        canvas.drawRect(bounds, backgroundPaint)
        
        if (!keyboardSplit) {
            if (!isLandscape) offsetX = 0f
            when (alignment) {
                // Example: viewWidth 1080, keyWidth 200 and padding 5.5 give (1080 − 1011) / 2 =
                // 34.5.
                0 -> offsetX = (viewWidth / 2f - (5f * keyWidth + 2 * padding) / 2f) // Center
                2 -> offsetX = (viewWidth - (5 * keyWidth + 2 * padding)) - offsetX  // Right
            }
            // Draws all fifteen keys in one block with half 0, then the five candidate slots above
            // and below, then the finger marks on top.
            for (row in 0..2) {
                for (col in 0..4) drawKey(canvas, col, row, offsetX, 0)
            }
            for (index in 0..4) {
                drawOuterText(canvas, index, offsetX)
                drawInnerText(canvas, index, offsetX)
            }
            for ((_, finger) in pointers) {
                if (finger.encoder != null) drawFingerDot(canvas, finger, offsetX)
                drawFingerLine(canvas, finger, offsetX)
            }
            return
        }

        // Split layout: launcher icon between the left and right blocks
        val d = VectorDrawableCompat.create(context.resources, R.drawable.ic_launcher_foreground, null)
        if (d != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                d.colorFilter = BlendModeColorFilter(btnColor, BlendMode.SRC_IN)
            } else {
                d.setColorFilter(btnColor, PorterDuff.Mode.SRC_IN)
            }
            val cx = viewWidth / 2
            val cy = (keyHeight * 2.5f).toInt()
            val half = (keyHeight).toInt() / 2
            d.setBounds(cx - half, cy - half, cx + half, cy + half)
            d.draw(canvas)
        }

        // Left block
        for (row in 0..2) {
            // Left block: columns 0..2 with the left origin. Column 2 is drawn again in the right
            // block, and each copy responds only to fingers of its own half.
            for (col in 0..2) drawKey(canvas, col, row, offsetX, 1)
        }
        for (index in 0..2) {
            drawOuterText(canvas, index, offsetX)
            drawInnerText(canvas, index, offsetX)
        }
        for ((_, finger) in pointers) {
            // Only fingers that started left of the middle are drawn here, and their loop dot only
            // when the loop's left column is 0..2.
            if (finger.startX > viewWidth / 2) continue
            val encoder = finger.encoder
            if (encoder != null && encoder % 5 <= 2) {
                drawFingerDot(canvas, finger, offsetX)
            }
            drawFingerLine(canvas, finger, offsetX)
        }

        // Right block
        gapRight = viewWidth - (5f * keyWidth + padding) - offsetX
        for (row in 0..2) {
            for (col in 2..4) drawKey(canvas, col, row, gapRight, 2)
        }
        for (index in 2..4) {
            drawOuterText(canvas, index, gapRight)
            drawInnerText(canvas, index, gapRight)
        }
        for ((_, finger) in pointers) {
            // Only fingers that started right of the middle are drawn here, and their loop dot
            // only when the loop's left column is 1 or more.
            if (finger.startX <= viewWidth / 2) continue
            val encoder = finger.encoder
            if (encoder != null && encoder % 5 >= 1) {
                drawFingerDot(canvas, finger, gapRight)
            }
            drawFingerLine(canvas, finger, gapRight)
        }
    }

    /**
     * Creates a finger on touch-down inside the grid, forwards every move and ends a finger on
     * release. A touch that starts outside the grid is ignored until it lifts; the event is
     * consumed either way.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val idx = event.actionIndex
                val x = event.getX(idx)
                val y = event.getY(idx)
                val pid = event.getPointerId(idx)

                // With excludeHintZone, a point outside the grid or across the split middle gives
                // null, mapped to -1, and no finger is created.
                val keyIndex = keyAt(x, y, true) ?: -1
                if (keyIndex in 0..14) {
                    // Snap the finger to the centre of the touched key
                    val snapX = if (keyboardSplit && x > viewWidth / 2) {
                        (x - padding - gapRight) % keyWidth - keyWidth / 2
                    } else {
                        (x - padding - offsetX) % keyWidth - keyWidth / 2
                    }
                    // snapX and snapY are the touch's distance from the key's centre; removing
                    // them puts start and end at the centre. Example: keyWidth 100, padding 5,
                    // offsetX 0 and x 180 give snapX = 175 % 100 − 50 = 25. snapY needs no header
                    // correction because the band is exactly one key high.
                    val snapY = (y - padding) % keyHeight - keyHeight / 2
                    // The unnamed arguments are runnable null, countRepeat 0, isReverse and
                    // longEncoder false, encoder null, encoderX and encoderY 0, hintPos 0 and
                    // touch false.
                    val finger = FingerPosition(
                        startX    = x - snapX,
                        startY    = y - snapY,
                        endX      = x - snapX,
                        endY      = y - snapY,
                        offsetX   = snapX,
                        offsetY   = snapY,
                        path      = mutableListOf(keyIndex),
                        half      = if (keyboardSplit) (if (x > viewWidth / 2) 2 else 1) else 0,
                        null, 0, false, false, null, 0f, 0f, 0, false
                    )
                    // A reused pointer id replaces its old finger.
                    pointers[pid] = finger
                    val placed = pointers[pid]
                    if (placed != null) {
                        val center = LayoutRegistry.layout.buttons[placed.path[0]].center
                        val regularCenter = center != null && !LayoutRegistry.accentCodes.containsKey(center)
                        // keyX is the touch's position inside its key. For a key without a regular
                        // center, hintPos records the half touched, +1 right and -1 left, which
                        // drawKey's gradient and releaseTouch read.
                        val relX = placed.endX + placed.offsetX - padding
                        var keyX = (relX - offsetX) % keyWidth
                        if (keyboardSplit && placed.endX > viewWidth / 2) {
                            keyX = (relX - gapRight) % keyWidth
                        }
                        if (!regularCenter) placed.hintPos = if (keyX > keyWidth / 2) +1 else -1
                    }
                    if (keyIndex in 0..14) {
                        val key = LayoutRegistry.layout.buttons[keyIndex]
                        // In full-width mode a <Touch> key starts touch mode at once: SHIFT, CTRL
                        // and ALT are cleared, feedback plays and no long press is scheduled.
                        if (isFullWidth && (key.center?.equals("<Touch>") ?: false)) {
                            modifierStates.remove("SHIFT")
                            modifierStates.remove("CTRL")
                            modifierStates.remove("ALT")
                            finger.touch = true
                            playFeedback()
                            invalidate()
                        } else if (!hideHint) {
                            // Redraws to show the pressed key and its hint.
                            invalidate() 
                        }
                    }
                    if (longTap > 0 && !finger.touch) {
                        // The long-press callback is kept in finger.runnable so that
                        // cancelLongPress and onPointerMoved can remove it. onPointerMoved reposts
                        // it with 0 where this call passes 1.
                        val r = DeferredCall(this, pid, 1)
                        finger.runnable = r
                        handler.postDelayed(r, longTap)
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Moves arrive batched for all pointers, and each is handled by its id.
                for (i in 0 until event.pointerCount)
                    onPointerMoved(event.getX(i), event.getY(i), event.getPointerId(i))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                onPointerUp(event.getPointerId(event.actionIndex))
            }
        }
        return true
    }

    /**
     * Removes the pending long-press callback of one finger, or of every finger when given null,
     * and clears the stored reference.
     */
    fun cancelLongPress(finger: FingerPosition?) {
        if (finger == null) {
            for ((_, p) in pointers) {
                p.runnable?.let { handler.removeCallbacks(it); p.runnable = null }
            }
        } else {
            finger.runnable?.let { handler.removeCallbacks(it); finger.runnable = null }
        }
    }

	/**
	 * Handles a finger lifting off the keyboard: reads the gesture path and sends the matching
	 * key or macro to the listener.
	 */
	fun onPointerUp(pointerId: Int) {
        // Unknown ids return at once, so a finger already removed by releaseTouch or by a
        // completed gesture sends nothing more.
        val finger = pointers[pointerId] ?: return
        // The copy is shallow: fp.path is the finger's own list, and the tap handling below
        // appends to it to encode a direction. By then the finger is no longer in pointers.
        val fp = finger.copy()
        cancelLongPress(finger)
        pointers.remove(pointerId)
        val path = fp.path
        val index = path[0]
        var gesture = ""
        val button = LayoutRegistry.layout.buttons[index]
        val pathSize = path.size
        // Each step's index difference becomes letters: l, r, t and b for one key, doubled or
        // tripled for two or three keys, and two letters for diagonals; other steps add nothing.
        // Example: path 7, 6, 1 gives "lt".
        if (1 < pathSize) {
            var previousIndex = index
            for (i in 1..<pathSize) {
			
                val curIndex = path[i]
                val diff = previousIndex - curIndex
                previousIndex = curIndex
				gesture += when (diff) {
			        1 -> "l"
			        -1 -> "r"
			        5 -> "t"
			        -5 -> "b"
			        -4 -> "tr"
			        -6 -> "tl"
			        4 -> "bl"
			        6 -> "br"
			        10 -> "tt"
			        -10 -> "bb"
			        2 -> "ll"
			        -2 -> "rr"
			        15 -> "ttt"
			        -15 -> "bbb"
			        3 -> "lll"
			        -3 -> "rrr"
			        else -> ""
		        }

            }
        }
        // A macro needs a gesture of at least two letters. Values shorter than three characters
        // are sent with the "m:" prefix.
        if (gesture.length > 1 && button.macros.containsKey(gesture)) {
            val value = button.macros[gesture]!!
            eventListener.onFlagChanged(if (value.length < 3) "m:$value" else value, null)
        } else {
            // Double-letter swipes send the labels of two keys, and only when both are non-empty.
            // Example: path 7, 6, 5 ("ll") sends the left labels of keys 7 and 6, unless key 7 has
            // a left2. "lrr" and "rll" pair the first key with the fourth.
            if (doubleTap && path.size > 1) {
                val index2 = path[1]
                if (index2 in 0..14) {
                    val button2 = LayoutRegistry.layout.buttons[index2]
                    val pair = when (gesture) {
                        "llr" -> Pair(button.left ?: "", button2.left ?: "")
                        "rrl" -> Pair(button.right ?: "", button2.right ?: "")
                        "ll", "lll" -> {
                            if (button.left2 == null) {
                                Pair(button.left ?: "", button2.left ?: "")
                            } else Pair("", "")
                        }
                        "lrr" -> {
                            val index3 = path[3]
                            if (index3 in 0..14) {
                                val button3 = LayoutRegistry.layout.buttons[index3]
                                Pair(button.left ?: "", button3.left ?: "")
                            } else Pair("", "")
                        }
                        "rr", "rrr" -> {
                            if (button.right2 == null) {
                                Pair(button.right ?: "", button2.right ?: "")
                            } else Pair("", "")
                        }
                        "rll" -> {
                            val index4 = path[3]
                            if (index4 in 0..14) {
                                val button4 = LayoutRegistry.layout.buttons[index4]
                                Pair(button.right ?: "", button4.right ?: "")
                            } else Pair("", "")
                        }
                        else -> Pair("", "")
                    }
                    if (pair.first != "" && pair.second != "") {
                        eventListener.onFlagChanged(pair.first, null)
                        eventListener.onFlagChanged(pair.second, null)
                        return
                    }
                }
            }
            // Drift of the finger from the first key's centre; only single-key paths use it.
            val diffX = fp.endX - fp.startX
            val diffY = fp.endY - fp.startY
            // Taps and touch-mode releases click, except on a key whose left label is <SoundOn> or
            // whose right label is <SoundOff>.
            if (
				button.left != "<SoundOn>" &&
				button.right != "<SoundOff>" &&
                (pathSize == 1 || fp.touch)
            ) {
                playFeedback()
            }
            if (pathSize == 1) {
                // A tap, inside the slide threshold in both directions, becomes a two-entry path.
                // It adds the key itself, which selects the center, or, for a key without a
                // center, the neighbour on the touched side, which selects the left or right
                // label. Example: tapping the left half adds index − 1, so diff is 1 and the left
                // label is sent.
                if (!(abs(diffX) > (keyWidth / 12) * slide) && !(abs(diffY) > (keyHeight / 12) * slide)) {
                    if (button.center != null) {
                        path.add(index)
                    } else {
                        val moved = fp.offsetX + fp.endX - padding - offsetX
                        val adjusted =
                            if (keyboardSplit && fp.endX > viewWidth / 2)
                                (fp.offsetX + fp.endX - padding - gapRight) % keyWidth
                            else
                                moved % keyWidth

                        path.add(if (adjusted < keyWidth / 2) index - 1 else index + 1)
                    }
                } else {
                    // a swipe within one key picks the neighbour in its main direction
                    val direction = if (abs(diffY) > abs(diffX)) {
                        // Vertical wins only when strictly larger. Example: diffX −40 and diffY 10
                        // add index − 1.
                        if (diffY < 0f) index - 5 else index + 5
                    } else if (diffX < 0f) index - 1 else index + 1
                    path.add(direction)
					invalidate()
                }
            }
            // Exactly two entries: a tap, a swipe within one key, or a single step.
            if (path.size == 2) {
                val next = path.last()
                // A swipe down out of the bottom row picks alternative word index − 10, and a
                // swipe up out of the top row picks candidate index. On layouts in hideDict whose
                // key has <HideDict> as topBottom, the swipe up first sends <HideDict>. Both
                // targets lie outside the grid.
                if (index > 9 && index - next == -5) {
                    handleDictEntry(altCandidates, index - 10, false) 
                } else if (index < 5 && index - next == 5) {
                    if (hideDict.contains(LayoutRegistry.layoutKey) && button.topBottom == "<HideDict>") {
                        eventListener.onFlagChanged("<HideDict>", null)
                    }
					handleDictEntry(candidates,index, true)
                } else {
                    val diff = index - next
                    // One-step labels chosen by direction, falling back to the center and then the
                    // other slots. 0 is a tap on a key with a center.
                    var str = when (diff) {
                        -5 -> button.bottom ?: (button.center ?: "")
                        5  -> button.top ?: (button.center ?: "")
                        1  -> button.left ?: (button.center ?: button.bottom ?: button.top ?: "")
                       -1  -> button.right ?: (button.center ?: button.bottom ?: button.top ?: "")
						0  -> button.center ?: ""
                        else -> ""
                    }
					
					// Edge correction. A left swipe begun more than a fifth of a key right of
					// centre sends the left label of the key to the right instead. A right swipe
					// begun as far left sends the right label of the key to the left. Example:
					// keyWidth 100 needs offsetX beyond 20.
					if(!hideCorrect) {
	                    if (index < 14 && diff == 1 && fp.offsetX > (keyWidth / 5)) {
							if (index + 1 in 0..14) {
								val button4 = LayoutRegistry.layout.buttons[index + 1]
								str = button4.left ?: (button4.center ?: button4.bottom ?: button4.top ?: "")
							}
	                    } else if (index > 0 && diff == -1 && fp.offsetX < -(keyWidth / 5)) {
							if (index - 1 in 0..14) {
				                val button5 = LayoutRegistry.layout.buttons[index - 1]
				                str = button5.right ?: (button5.center ?: button5.bottom ?: button5.top ?: "")
							}
	                    }
					}
					
                    // Touch navigation keys emit while the finger moves, so a swipe sends nothing
                    // more for them here.
                    if (
                        index != next &&
						(str in arrayOf("<TouchNav>", "<TouchUp>", "<TouchDown>", "<TouchLeft>", "<TouchRight>", "<TouchHomeEnd>", "<TouchPage>"))
                    ) {
                        str = ""
                    }
                    if (str != "") {
                        eventListener.onFlagChanged(str, null)
                        // After a character or space from a tap or a horizontal swipe on a
                        // secondary or known layout other than the function layout, the view
                        // returns to layoutKey's primary layout, or to its alternate layout while
                        // modifiers are held. layoutKey must be registered in that map.
                        if ((str.length == 1 || str == "<Space>") &&
                            abs(diff) in arrayOf(0, 1) &&
                            (LayoutRegistry.isSecondaryLayout() || LayoutRegistry.isKnownLayout()) &&
                            LayoutRegistry.layout != LayoutRegistry.func
                        ) {
							
							val layouts = if (modifierStates.isEmpty())
							    LayoutRegistry.layoutsPrimary
							else 
							    LayoutRegistry.layoutsAlternate
							
                            val key = LayoutRegistry.layoutKey
							val main = layouts[key]!!
                            LayoutRegistry.layout = main
							invalidate()
                        }
                    }
					invalidate()
					return
                }
            } else if (path.size > 2) {
                // index2 and index3 are the second and third keys; previousIndex2 and
                // previousIndex3 are the second-last and last.
                val index2 = path[1]
                val index3 = path[2]
                val previousIndex2 = path[pathSize - 2]
                val previousIndex3 = path[pathSize - 1]
                // Ending two rows past the bottom row, or two rows above the top row, also picks a
                // word, as a one-row swipe does.
                if (index > 9 && index - previousIndex3 == -10) {
                    handleDictEntry(altCandidates, index - 10, false)
                } else if (index < 5 && index - previousIndex3 == 10) {
                    if (hideDict.contains(LayoutRegistry.layoutKey) && button.topBottom == "<HideDict>") {
                        eventListener.onFlagChanged("<HideDict>", null)
                    }
                    handleDictEntry(candidates,index, true)
                } else {
                    var str = ""
                    val diffCur = index - index2
					// Out and back by one key sends the first key's side label, then the label of
					// the return step from the last key. Example: path 7, 6, 7 sends key 7's left
					// label twice.
					if (path.size == 3 && abs(diffCur) == 1 && index == previousIndex3) {
						str = when (diffCur) {
							 1 -> button.left ?: (button.center ?: "")
							-1 -> button.right ?: (button.center ?: "")
							 else -> ""
						}
						
						eventListener.onFlagChanged(str)
						
						if (previousIndex3 in 0..14) {
						
						 	val button3 = LayoutRegistry.layout.buttons[previousIndex3]

							val diffCur = previousIndex3 - previousIndex2
								str = when (diffCur) {
									 1 -> button3.left ?: (button3.center ?: "")
									-1 -> button3.right ?: (button3.center ?: "")
									 else -> ""
								}
								
							if(str != "") {
								
								eventListener.onFlagChanged(str)
							
							}
						}
					
					} else if(path.size == 4 && abs(index - previousIndex3) == 1 && abs(index - index2) == 1){
						
						str = when (index - previousIndex3) {
							 1 -> button.left ?: (button.center ?: "")
							-1 -> button.right ?: (button.center ?: "")
							 else -> ""
						}
						
						if(str != "") {
						
							eventListener.onFlagChanged(str)
							
						}
					} else if (path.size == 4 && abs(index - previousIndex3) == 5 && abs(index - index2) == 5){
						// vertical swipe out and back: nothing to send
						
					} else if ((path.size < 5) && (abs(index - previousIndex3) !in arrayOf(11, 9))) {
					
                        val left = button.left ?: (button.center ?: "")
                        val right = button.right ?: (button.center ?: "")
                        str = when (index - index3) {
                            2 -> button.left2 ?: left
                            -2 -> button.right2 ?: right
                            10 -> button.top2 ?: (button.top ?: "")
                            -10 -> button.bottom2 ?: (button.bottom ?: "")
                            else -> ""
						}
						if (str != "") {
							eventListener.onFlagChanged(str)
						}
					}
					
                    // Auto-space check over [first step, second step] pairs. A match in order
                    // needs the corner label to start with <AutoSp> and sends a space only after
                    // loop repeats. A reversed match needs the label to end with <AutoSp>, and
                    // t2/b2 also need no long loop. The first non-null result ends the search.
                    // Example: path 12, 7, 2 steps 5, 5, so a top2 ending with <AutoSp> sends a
                    // space.
                    if (path.size > 2) {
                        val diffFirst = index - index2
                        val diffSecond = index2 - index3
						
						val diagonalPairs = mapOf(
						    "t2" to listOf(5, 5),
						    "b2" to listOf(-5, -5),
						    "tl" to listOf(1, 5),
						    "tr" to listOf(5, -1),
						    "bl" to listOf(1, -5),
						    "br" to listOf( -5, -1)
						)
						
                        for ((key, diff) in diagonalPairs) {
							fun hasAutoSpForward(value: String?): Boolean =
							    value?.startsWith("<AutoSp>") == true
							
							fun hasAutoSpReverse(value: String?): Boolean =
							    value?.endsWith("<AutoSp>") == true
                            // the first entry matching either direction decides
                            val shouldInsertSpace =
                                when {
                                    diff[0] == diffFirst && diff[1] == diffSecond &&
                                        when (key) {
                                            "tl" -> hasAutoSpForward(button.topLeft)
                                            "tr" -> hasAutoSpForward(button.topRight)
                                            "bl" -> hasAutoSpForward(button.bottomLeft)
                                            "br" -> hasAutoSpForward(button.bottomRight)
                                            else -> false
                                        } -> fp.countRepeat > 0
                                    diff[0] == diffSecond && diff[1] == diffFirst->
                                        when (key) {
                                            "t2" -> if (!fp.longEncoder && hasAutoSpReverse(button.top2)) (key == "t2" || fp.countRepeat > 0) else null
                                            "b2" -> if (!fp.longEncoder && hasAutoSpReverse(button.bottom2)) (key == "b2" || fp.countRepeat > 0) else null
                                            "tl" -> if (hasAutoSpReverse(button.topLeft)) (key == "tl" || fp.countRepeat > 0) else null
                                            "tr" -> if (hasAutoSpReverse(button.topRight)) (key == "tr" || fp.countRepeat > 0) else null
                                            "bl" -> if (hasAutoSpReverse(button.bottomLeft)) (key == "bl" || fp.countRepeat > 0) else null
                                            "br" -> if (hasAutoSpReverse(button.bottomRight)) (key == "br" || fp.countRepeat > 0) else null
                                            else -> null
                                        }
                                    else -> null
                                }

                            if (shouldInsertSpace != null) {
                                if (shouldInsertSpace) {
                                    eventListener.onFlagChanged(" ")
                                }
                                break
                            }
                        }
                    }
                    // variant and extra are one-shot names: each is shown as displayName if
                    // displayName still equals layoutKey, and is then cleared.
                    if (LayoutRegistry.variant != "") {
                        if (LayoutRegistry.displayName == LayoutRegistry.layoutKey) {
                            LayoutRegistry.displayName = LayoutRegistry.variant
                        }
                        LayoutRegistry.variant = ""
                    }
                    if (LayoutRegistry.extra != "") {
                        if (LayoutRegistry.displayName == LayoutRegistry.layoutKey) {
                            LayoutRegistry.displayName = LayoutRegistry.extra
                        }
                        LayoutRegistry.extra = ""
                    }
                    invalidate()
                    return
                }
            }
        }
        invalidate()
    }

    /**
     * Long-press action for a finger that never left its key: longPress if set, otherwise left2 or
     * right2 by the side recorded in hintPos, with the other as fallback. The finger is removed
     * afterwards, so its release sends nothing.
     */
    fun releaseTouch(pointerId: Int) {
        val finger = pointers[pointerId] ?: return
        cancelLongPress(finger)

        // Only a finger still on its first key has a long-press action; any other finger is just
        // removed.
        if (finger.path.size == 1) {
            val index = finger.path[0]
            val layout = LayoutRegistry.getLayout()
            val buttonData = layout.buttons[index]

            if (buttonData.longPress != null) {
                playFeedback()
                eventListener.onFlagChanged(buttonData.longPress!!, null)
            } else if (finger.hintPos <= 0 && (buttonData.left2 != null || buttonData.right2 != null)) {
                playFeedback()
                val value: String = buttonData.left2 ?: (buttonData.right2 ?: "") // Fallback to right
                eventListener.onFlagChanged(value, null)
            } else if (finger.hintPos > 0 && (buttonData.right2 != null || buttonData.left2 != null)) {
                playFeedback()
                val value: String = buttonData.right2 ?: (buttonData.left2 ?: "") // Fallback to left
                eventListener.onFlagChanged(value, null)
            }
        }
        // Runs even when nothing was emitted, so every released pointer leaves pointers.
        pointers.remove(pointerId)
        invalidate()
    }

    // True when move and qy are consecutive entries of the cycle px, py, qx, px + qx - py
    fun matchesPath(px: Int, py: Int, qx: Int, qy: Int, move: Int): Boolean {
        // In onPointerMoved, qy is the second-last key and move the last, so true means the finger
        // stepped backwards round the four-key ring px → py → qx → ry. Example: px 6, py 7 and qx
        // 12 give ry 11, and stepping from 12 back to 7 matches.
        val ry = px + qx - py
        return (move == px && qy == py) || (move == py && qy == qx) || (move == qx && qy == ry) || (move == ry && qy == px)
    }

    /**
     * Lower-cases one character at a time, using a caseLower override first and Char.lowercaseChar
     * otherwise.
     */
    fun applyCaseLower(s: String): String {
        val b = StringBuilder()
        for (ch in s) {
            b.append(if (caseLower.containsKey(ch)) caseLower[ch] else ch.lowercaseChar())
        }
        return b.toString()
    }

    /**
     * Sizes the keys from the full display size and the split mode, applies the caps, decides
     * keyboardSplit and measures the view four rows high. keyWidth, keyHeight, keyboardSplit and
     * viewWidth set here drive all drawing and hit-testing.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Get display metrics to determine actual screen width
        val displayMetrics = context.resources.displayMetrics
        viewWidth = displayMetrics.widthPixels
        heightPx = displayMetrics.heightPixels
        // Extra height added below the rows
        var extraHeight = 0
        // Calculate touch areas from width and height
        val landscapeMode = viewWidth > heightPx
        // Landscape Mode
        val widthSplit = if (landscapeMode) joinModeLandscape else split
        val widthFull = if (landscapeMode) fullModeLandscape else full
        val twoRow = widthFull == 2
        when (widthSplit) {
            1 -> {
                keyboardSplit = false
                if (landscapeMode) {
                    // Landscape sizes keys from the height: a third of it for width and a seventh
                    // for height. Example: heightPx 1080 and padding 5.5 give keyWidth ≈ 356.3 and
                    // keyHeight ≈ 152.7 before the caps.
                    keyWidth = (heightPx - padding * 2) / 3
                    keyHeight = (heightPx - padding * 2) / 7
                } else {
                    keyWidth = (viewWidth - padding * 2) / 5
                    keyHeight = keyWidth
                    if (widthFull == 2) {
                        // extraHeight is confOffset twelfths of a key width.
                        extraHeight = (keyWidth * confOffset / 12).toInt()
                    }
                }
                // Override values to prevent overly large layouts
                if (keyWidth / density > cellMax) {
                    keyWidth = cellMax * density
                }
                if (keyHeight / density > densityRowMax) {
                    keyHeight = densityRowMax * density
                }
            }
            2 -> {
                keyboardSplit = true
                if (landscapeMode) {
                    keyWidth = (heightPx - padding * 2) / 3
                    keyHeight = (heightPx - padding * 2) / 7
                } else {
                    // Split portrait fits seven key widths across, leaving room between the
                    // blocks.
                    keyWidth = (viewWidth - padding * 2) / 7
                    keyHeight = keyWidth
                }
                if (keyWidth / density > cellMax) {
                    keyWidth = cellMax * density
                }
                if (keyHeight / density > densityRowMax) {
                    keyHeight = densityRowMax * density
                }
            }
            else -> {
                // Automatic mode: landscape always splits. Portrait stays joined unless keys
                // exceed cellMax; it then splits at seven widths, or eight in the small size mode.
                if (landscapeMode) {
                    keyboardSplit = true
                    keyHeight = (heightPx - padding * 2) / 3
                    keyWidth = (heightPx - padding * 2) / 5
                } else {
                    keyboardSplit = false
                    keyWidth = (viewWidth - padding * 2) / 5
                    keyHeight = keyWidth
                    if (widthFull == 2) {
                        extraHeight = (keyWidth * confOffset / 12).toInt()
                    }
                }
                // Split the keyboard if the cells get too wide
                if (keyWidth / density > cellMax) {
                    keyboardSplit = true
                    keyWidth = (viewWidth - padding * 2) / ((if (twoRow) 1 else 0) + 7)
                    keyHeight = keyWidth
                    if (keyWidth / density > cellMax) {
                        keyWidth = cellMax * density
                    }
                }
                // Override the height if it is too big.
                if (keyHeight / density > densityRowMax) {
                    keyHeight = densityRowMax * density
                }
            }
        }
        // Keys are never taller than they are wide.
        val maxKeyHeight = keyWidth
        if (keyHeight > maxKeyHeight) {
            keyHeight = maxKeyHeight
        }
        // Four rows plus padding plus extraHeight. Example: width 1080 at density 2.75 gives
        // keyWidth (1080 - 11) / 5 ≈ 213.8. With confOffset 6 in two-row mode, extraHeight is 106.
        val viewHeight = (keyHeight * 4 + padding * 2).toInt() + extraHeight
        val wSpecMode = MeasureSpec.getMode(widthMeasureSpec)
        val wSpecSize = MeasureSpec.getSize(widthMeasureSpec)
        val hSpecMode = MeasureSpec.getMode(heightMeasureSpec)
        val hSpecSize = MeasureSpec.getSize(heightMeasureSpec)

        // EXACTLY takes the given size, AT_MOST the smaller of the given and wanted sizes, and
        // UNSPECIFIED the wanted size.
        val width = when (wSpecMode) {
            MeasureSpec.UNSPECIFIED -> viewWidth
            MeasureSpec.EXACTLY    -> wSpecSize
            else                   -> min(wSpecSize, viewWidth)
        }

        val height = when (hSpecMode) {
            MeasureSpec.UNSPECIFIED -> viewHeight
            MeasureSpec.EXACTLY    -> hSpecSize
            else                   -> min(hSpecSize, viewHeight)
        }
        // viewWidth follows the granted width, so centring and the split middle use it.
        if (width < viewWidth) {
            viewWidth = width
        }
        // Example: a granted height of 500 with padding 5.5 gives keyHeight 163.
        if (height < viewHeight) {
            // Shrink the rows to fit the available height
            keyHeight = ((height - padding * 2) / 3)
        }
        setMeasuredDimension(width, height)
    }

    /**
     * Plays the click and vibration for a key event. It is called on taps, on each key entered
     * during a swipe and on long presses.
     */
    fun playFeedback() {
        if (sound == 1) {
            val v = if (stream == "MUSIC") 1f else .3f
            // Sound id 1 is played. MUSIC plays at full volume, other streams at 0.3. clickSound
            // must be initialised before the first call or this throws.
            clickSound.play(1, v, v, 1, 0, 1f)
        }
        // vibrate is kept within 0..60 by onDraw.
        if (vibrate > 0) {
            @Suppress("DEPRECATION") (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).let {v->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // vibrate is the duration in milliseconds, at the device's default amplitude.
                    v.vibrate(VibrationEffect.createOneShot(vibrate, VibrationEffect.DEFAULT_AMPLITUDE))
                } else v.vibrate(vibrate)
            }
        }
    }

    /**
     * Sends dictionary entry index from dict; an index past the end does nothing. A plain entry
     * first sends <Del> events unless it starts with '.', then sends the word with the "m:"
     * prefix. dictSpace ends up true unless the entry ended with '.'.
     */
    fun handleDictEntry(dict: ArrayList<String>, index: Int, plainWords: Boolean) {
        if (index < dict.size) {
            try {
                // With plainWords set, "+" and "=" entries are inserted as words instead of being
                // removed or passed on.
                if (plainWords || !dict[index].startsWith("+")) {
                    if (plainWords || !dict[index].contains("=")) {
                        var word = dict[index]
                        dictSpace = false
                        // A trailing '.' is dropped and keeps dictSpace false. A leading '.' is
                        // dropped and skips the deletions and the autoShift reset. Example:
                        // ".com." sends "m:com".
                        val dot = word.endsWith(".")
                        if (dot) {
                            word = word.substring(0, word.length - 1)
                        }
                        if (dict[index].startsWith(".")) {
                            word = word.substring(1)
                        } else {
                            // One <Del> always, one more for a trailing '-', and two more for a
                            // '-' elsewhere. Example: "pre-" sends two and "well-known" three.
                            if (word.endsWith("-")) {
                                eventListener.onFlagChanged("<Del>", false)
                            } else if (word.contains("-")) {
                                eventListener.onFlagChanged("<Del>", false)
                                eventListener.onFlagChanged("<Del>", false)
                            }
                            eventListener.onFlagChanged("<Del>", false)
                            autoShift = false
                        }
                        eventListener.onFlagChanged("m:$word")
                        if (!dot) dictSpace = true
                    } else {
                        // '=' entries go whole to onValueChanged, and '+' entries go to
                        // onValueRemoved without the '+'.
                        eventListener.onValueChanged(dict[index])
                    }
                } else {
                    eventListener.onValueRemoved(dict[index].substring(1))
                }
            } catch (ignored: Exception) {
            }
        }
    }

    // Returns the key index under (x, y); with excludeHintZone, points outside the grid give null
    fun keyAt(x: Float, y: Float, excludeHintZone: Boolean = false): Int? {
        // The first keyHeight band at the top is not part of the grid, so grid rows start one row
        // down.
        val yOffset = y - keyHeight
        // Here row holds the column and col2 the row, as the return value shows.
        val col = floor((x - padding - offsetX) / keyWidth).toInt()
        val row = if (keyboardSplit) {
            // The split uses viewWidth, which onMeasure may have shrunk to the granted width. The
            // right half is measured from gapRight instead of offsetX.
            if (x > viewWidth / 2) {
                val colOffset = floor((x - padding - gapRight) / keyWidth).toInt()
                if (excludeHintZone && colOffset < 2) {
                    return null
                }
                colOffset
            } else {
                if (excludeHintZone && col > 2) {
                    return null
                }
                col
            }
        } else col
        // Without excludeHintZone, out-of-range values are kept, so swipes past the edges yield
        // indexes beyond the grid.
        if (row < 0 || row > 4) {
            if (excludeHintZone) {
                return null
            }
        }
        // Rows are counted from below the header band, so the band itself is row −1.
        val col2 = floor((yOffset - padding) / keyHeight).toInt()
        if (col2 < 0 || col2 > 2) {
            if (excludeHintZone) {
                return null
            }
        }
        // Index is row * 5 + column over a 3x5 grid. Example with padding 4, offsetX 0, keyWidth
        // and keyHeight 100: x 250 gives column 2, y 260 gives row 1, so the index is 7. Without
        // excludeHintZone, out-of-grid points still yield an index, which can be negative or above
        // 14.
        return col2 * 5 + row
    }

    // Tracks a moving pointer: turns its path over the keys into touch key events for the listener.
    fun onPointerMoved(x: Float, y: Float, pointerId: Int) {
        // Unknown pointers, such as touches that began outside the grid, are ignored.
        val finger = pointers[pointerId] ?: return
        // Subtracting the snap offset treats the finger as if it had landed on the key's centre,
        // so leaving a key takes the same distance wherever it was touched.
        finger.endX = x - finger.offsetX
        finger.endY = y - finger.offsetY
        // A move off the grid gives an index outside 0..14, such as -3 above the top row.
        val keyIndex = keyAt(finger.endX, finger.endY) ?: return

        // Edge slide.
        finger.encoder?.let { enc ->
            var centerX = padding + keyWidth * ((enc % 5) + 1) + finger.offsetX + offsetX
            // On the right half while split, the centre shifts by gapRight in place of offsetX.
            if (keyboardSplit && x > viewWidth / 2) centerX += gapRight - offsetX
            // The centre is the corner shared by the loop's four keys. The offsets grow so the
            // tracked position is pulled onto a ring of half a key round it, and encoderX/encoderY
            // hold the finger's direction at that radius. Example: keyHeight 100, distX 60 and
            // distY 80 give distFact 2, offsets +60 and +80, and the dot at (30, 40).
            val centerY = padding + keyHeight * (2 + enc / 5) + finger.offsetY
            val distX = x - centerX
            val distY = y - centerY
            var distFact = sqrt(distY * distY + distX * distX) / (keyHeight / 2f)
            finger.offsetX += distX * (distFact - 1)
            finger.offsetY += distY * (distFact - 1)
            finger.encoderX = distX / distFact
            finger.encoderY = distY / distFact
        }
        // Swipe hint logic.
        if (finger.path.last() != keyIndex) {
            // Leaving the key reschedules a pending long press at twice longTap, with 0 as its
            // mode. Nothing is rescheduled if no callback was pending or the finger is in touch
            // mode.
            if (finger.runnable != null) {
                handler.removeCallbacks(finger.runnable!!)
                finger.runnable = null
                if (!finger.touch) {
                    finger.runnable = DeferredCall(this, pointerId, 0)
                    handler.postDelayed(finger.runnable!!, longTap * 2)
                }
            }
            if (finger.touch) {
                // Touch mode: report the touch modifier keys passed over.
                val lastKey = finger.path.last()
                val navKeys = listOf("<Touch>", "<TouchAlt>", "<TouchCtrl>",
                    "<TouchShift>", "<TouchAS>", "<TouchCS>")
                if (lastKey in 0..14) {
                    val button = LayoutRegistry.layout.buttons[lastKey]
                    if (button.center != null && button.center!! in navKeys) {
                        eventListener.onValueChanged(button.center!!)
                    }
                }
                if (keyIndex in 0..14) {
                    val button = LayoutRegistry.layout.buttons[keyIndex]
                    if (button.center != null && button.center!! in navKeys) {
                        eventListener.onValueChanged(button.center!!)
                    }
                    invalidate()
                }
                finger.path.add(keyIndex)
                playFeedback()
                return
            }
            // Skipped keys are filled in so the path moves one key at a time. Diagonal and two-row
            // jumps get the vertical neighbour first. Example: from 7 to 13 (difference −6), 12 is
            // added, giving 7, 12, 13.
            if (listOf(4, 6).contains(abs(finger.path.last() - keyIndex))) {
                finger.path.add(finger.path.last() +
                    if (finger.path.last() - keyIndex <= 0) 5 else -5)
                playFeedback()
            } else if (abs(finger.path.last() - keyIndex) == 2) {
                finger.path.add(finger.path.last() +
                    if (finger.path.last() - keyIndex > 0) 1 else -1)
                playFeedback()
            } else if (abs(finger.path.last() - keyIndex) == 10) {
                finger.path.add(finger.path.last() +
                    if (finger.path.last() - keyIndex <= 0) 5 else -5)
                playFeedback()
            }
            finger.path.add(keyIndex)
            // Every key entered clicks.
            if (finger.path.size > 1) playFeedback()

            // Navigation gesture recognition.
            if (finger.path.size == 2) {
                // The first step from a touch navigation key emits its direction at once. Example:
                // <TouchNav> on key 7 moved to 8 sends <TouchRight>.
                val first = finger.path[0]; val second = finger.path[1]
                val button = LayoutRegistry.layout.buttons[first]
                val navDirs = arrayOf("<TouchNav>", "<TouchUp>", "<TouchDown>",
                    "<TouchLeft>", "<TouchRight>")
                when {
                    button.center in navDirs -> {
                        eventListener.onValueChanged(when (first - second) {
                            +1 -> "<TouchLeft>"
                            -1 -> "<TouchRight>"
                            -5 -> "<TouchDown>"
                            +5 -> "<TouchUp>"
                            else -> ""
                        })
                    }
                    button.center == "<TouchHomeEnd>" -> {
                        eventListener.onValueChanged(when (first - second) {
                            +1 -> "<TouchHome>"
                            -1 -> "<TouchEnd>"
                            -5 -> "<TouchEnd>"
                            +5 -> "<TouchHome>"
                            else -> ""
                        })
                    }
                    button.center == "<TouchPage>" -> {
                        eventListener.onValueChanged(when (first - second) {
                            +1 -> "<TouchPageUp>"
                            -1 -> "<TouchPageUp>"
                            -5 -> "<TouchPageDown>"
                            +5 -> "<TouchPageUp>"
                            else -> ""
                        })
                    }
                }
            } else if (finger.path.size > 2) {
                val path0 = finger.path[0]; val path1 = finger.path[1]
                val path2 = finger.path[2]; val path2b = finger.path[finger.path.size - 2]
                val path3 = finger.path[finger.path.size - 1]

                // Check path forming shapes.
                if (finger.path.size > 3 && abs(path0 - path2) == 10 &&
                    abs(path1 - path2) in listOf(1, 5) &&
                    abs(path1 - finger.path[3]) in listOf(4, 6) &&
                    path3 in listOf(path1, path2, finger.path[3], path1 + finger.path[3] - path2)) {
                    // Loop around the corner shared by four keys.
                    cancelLongPress(finger)
                    var hint = ""
                    val ePath3 = finger.path[3]
                    val button = LayoutRegistry.layout.buttons[path0]
                    when (path1 - ePath3) {
                        +6 -> hint = button.top2Left ?: ""
                        +4 -> hint = button.top2Right ?: ""
                        -4 -> hint = button.bottom2Left ?: ""
                        -6 -> hint = button.bottom2Right ?: ""
                    }
                    // Finding a label marks the finger as a long loop, which the auto-space check
                    // in onPointerUp reads.
                    if (hint != "") finger.longEncoder = true
                    if (hint != "") {
                        // <AutoSp> is dropped, and so is a trailing <Space> unless the label
                        // starts with one.
                        hint = hint.replace("<AutoSp>", "")
                        if (!hint.startsWith("<Space>") && hint.endsWith("<Space>")) {
                            hint = hint.replace("<Space>", "")
                        }
                    }
                    val path2c = finger.path[finger.path.size - 3]
                    // Only a step round the ring, landing diagonal to the key two steps back,
                    // emits anything; other moves return here.
                    if (abs(path2c - path3) !in listOf(4, 6)) return
                    // The ring's top-left key, its smallest index, drives drawFingerDot once the
                    // path has more than five keys.
                    if (finger.path.size > 5) finger.encoder = listOf(path1, path2, ePath3, path1 + ePath3 - path2).minOrNull()
                    // Stepping back round the ring undoes one forward step. Word moves swap
                    // direction, a label ending in <Left> sends <Right> and deletes the rest, and
                    // any other label deletes its length. Example: "()<Left>" sends <Right> and
                    // two <Bsp>. Forward steps count up and resend the label.
                    if (matchesPath(path1, path2, ePath3, path2b, path3)) {
                        hint = when {
                            finger.countRepeat > 0 && hint == "<WordLeft>" -> "<WordRight>"
                            finger.countRepeat > 0 && hint == "<WordRight>" -> "<WordLeft>"
                            finger.countRepeat > 0 && hint.endsWith("<Left>") -> {
                                eventListener.onValueChanged("<Right>", true)
                                for (i in 0 until hint.length - 6) eventListener.onValueChanged("<Bsp>", null)
                                finger.countRepeat--; ""
                            }
                            finger.countRepeat > 0 -> {
                                for (i in 0 until hint.length) eventListener.onValueChanged("<Bsp>", null)
                                finger.countRepeat--; ""
                            }
                            else -> ""
                        }
                        finger.isReverse = true
                    } else { finger.countRepeat++ }
                    if (hint != "") eventListener.onValueChanged(hint, null)
                    invalidate()
                } else {
                    // Corner gesture: one straight step, then a turn so that the third key is
                    // diagonal to the first, with the last key on the ring of those three.
                    if (abs(path0 - path1) in listOf(1, 5) &&
                        abs(path0 - path2) in listOf(4, 6) &&
                        path3 in listOf(path0, path1, path2, path0 + path2 - path1)) {
                        cancelLongPress(finger)
                        // Corner swipe gestures.
                        var hint = ""; var turn: Boolean? = null
                        if ((abs(path0 - path2) == 4 || abs(path0 - path2) == 6))
                            // turn is true when the first step goes left or the second goes right.
                            turn = path0 - path1 == 1 || path1 - path2 == -1

                        // Navigation gesture detection.
                        val button = LayoutRegistry.layout.buttons[path0]
                        hint = when {
                            button.center in listOf("<TouchNav>", "<TouchUp>", "<TouchDown>",
                                "<TouchLeft>", "<TouchRight>") -> when (path0 - path1) {
                                1 -> "<TouchLeft>"
                                -1 -> "<TouchRight>"
                                5 -> "<TouchUp>"
                                -5 -> "<TouchDown>"
                                else -> ""
                            }
                            button.center == "<TouchHomeEnd>" -> when (path0 - path1) {
                                1 -> "<TouchHome>"
                                -1 -> "<TouchEnd>"
                                5 -> "<TouchHome>"
                                -5 -> "<TouchEnd>"
                                else -> ""
                            }
                            button.center == "<TouchPage>" -> when (path0 - path1) {
                                1 -> "<TouchPageUp>"
                                -1 -> "<TouchPageUp>"
                                5 -> "<TouchPageUp>"
                                -5 -> "<TouchPageDown>"
                                else -> ""
                            }
                            else -> when (path0 - path2) {
                                // Otherwise the diagonal from the first key to the third picks a
                                // corner label, with top/bottom and center fallbacks. Example: 7,
                                // 2, 3 differ by 4 and pick topRight.
                                4 -> button.topRight ?: button.top ?: button.center ?: ""
                                6 -> button.topLeft ?: button.top ?: button.center ?: ""
                                -4 -> button.bottomLeft ?: button.bottom ?: button.center ?: ""
                                -6 -> button.bottomRight ?: button.bottom ?: button.center ?: ""
                                else -> ""
                            }
                        }
                        if (hint.contains("<AutoSp>")) hint = hint.replace("<AutoSp>", "")

                        // As for the long loop, only steps landing diagonal to the key two back
                        // emit anything.
                        val path1b = finger.path[finger.path.size - 3]
                        if (abs(path1b - path3) !in listOf(4, 6)) return
                        // Here the encoder is set once the path has more than four keys, one fewer
                        // than for the long loop.
                        if (finger.path.size > 4) finger.encoder = listOf(path0, path1, path2, path0 + path2 - path1).minOrNull()
                        // Going back round the ring reverses the action: direction keys swap, Tab
                        // and Del become Undo, other long labels flip turn and are resent, and
                        // single characters become <Bsp>.
                        if (matchesPath(path0, path1, path2, path2b, path3)) {
                            hint = when {
                                finger.countRepeat > 0 && hint == "<Left>" -> { turn = true; "<Right>" }
                                finger.countRepeat > 0 && hint == "<Right>" -> { turn = false; "<Left>" }
                                finger.countRepeat > 0 && hint == "<Up>" -> "<Down>"
                                finger.countRepeat > 0 && hint == "<Down>" -> "<Up>"
                                finger.countRepeat > 0 && hint == "<TouchLeft>" -> "<TouchRight>"
                                finger.countRepeat > 0 && hint == "<TouchRight>" -> "<TouchLeft>"
                                finger.countRepeat > 0 && hint == "<TouchUp>" -> "<TouchDown>"
                                finger.countRepeat > 0 && hint == "<TouchDown>" -> "<TouchUp>"
                                finger.countRepeat > 0 && hint == "<TouchHome>" -> "<TouchEnd>"
                                finger.countRepeat > 0 && hint == "<TouchEnd>" -> "<TouchHome>"
                                finger.countRepeat > 0 && hint == "<TouchPageUp>" -> "<TouchPageDown>"
                                finger.countRepeat > 0 && hint == "<TouchPageDown>" -> "<TouchPageUp>"
                                finger.countRepeat > 0 && hint == "<Tab>" && !LayoutRegistry.isFuncOrNavigation() -> { turn = true; finger.countRepeat--; "<Undo>" }
                                finger.countRepeat > 0 && hint == "<Del>" -> { turn = true; finger.countRepeat = 0; "<Undo>" }
                                finger.countRepeat > 0 && hint.length > 2 -> { turn = turn?.not(); hint }
                                finger.countRepeat > 0 -> { finger.countRepeat--; "<Bsp>" }
                                else -> ""
                            }
                            finger.isReverse = true
                        } else { finger.countRepeat++ }
                        // Special first corners: <Lang> becomes end or start according to turn.
                        // <Num> without turn on a primary or alternate layout gives <Phone>. In
                        // full width, <Nav> with turn false switches the finger to touch mode and
                        // restarts its path at the last key.
                        hint = when {
                            hint == "<Lang>" && finger.path.size == 3 -> if (turn == true) "<LangEnd>" else "<LangStart>"
                            hint == "<Num>" && finger.path.size == 3 && turn == false && LayoutRegistry.isPrimaryOrAlternateLayout() -> "<Phone>"
                            isFullWidth && hint == "<Nav>" && turn == false -> { finger.path = mutableListOf(finger.path.last()); finger.touch = true; hint }
                            else -> hint
                        }
                        if (hint != "") eventListener.onValueChanged(hint, turn)
                        invalidate()
                        return
                    }
                    // Vertical back-and-forth swipe.
                    if ((path3 == path0 || path3 == path1 || path3 == path2) &&
                        abs(path0 - path1) == 5 &&
                        abs(path2b - path3) == 5 &&
                        finger.encoder == null) {
                        cancelLongPress(finger)
                        val button = LayoutRegistry.layout.buttons[path0]
                        val navDirs = arrayOf("<TouchNav>", "<TouchUp>", "<TouchDown>",
                            "<TouchLeft>", "<TouchRight>")
                        if (button.center in navDirs) {
                            eventListener.onValueChanged(when (path0 - path1) {
                                +1 -> "<TouchLeft>"
                                -1 -> "<TouchRight>"
                                5 -> "<TouchUp>"
                                -5 -> "<TouchDown>"
                                else -> ""
                            })
                        } else if (button.center == "<TouchHomeEnd>") {
                            eventListener.onValueChanged(when (path0 - path1) {
                                1 -> "<TouchHome>"
                                -1 -> "<TouchEnd>"
                                5 -> "<TouchHome>"
                                -5 -> "<TouchEnd>"
                                else -> ""
                            })
                        } else if (button.center == "<TouchPage>") {
                            eventListener.onValueChanged(when (path0 - path1) {
                                1 -> "<TouchPageUp>"
                                -1 -> "<TouchPageUp>"
                                5 -> "<TouchPageUp>"
                                -5 -> "<TouchPageDown>"
                                else -> ""
                            })
                        } else if (finger.path.size == 3 && path0 == path3) {
                            // Three keys ending at the start send bottomTop or topBottom if set,
                            // once, and drop the finger so its release sends nothing. Otherwise
                            // the bottom or top label is sent twice. Example: 7, 12, 7 uses
                            // bottomTop, or else bottom.
                            val hint = when {
                                path1 - path0 == 5 -> button.bottomTop ?: ""
                                path1 - path0 == -5 -> button.topBottom ?: ""
                                else -> ""
                            }
                            if (hint != "") {
                                eventListener.onValueChanged(hint)
                                pointers.remove(pointerId)
                            } else {
                                val value = when {
                                    path1 - path0 == 5 -> button.bottom ?: button.center ?: ""
                                    path1 - path0 == -5 -> button.top ?: button.center ?: ""
                                    else -> ""
                                }
                                // The value is normally sent twice. <Enter> is sent once when
                                // enterAction is Search, Go or Send.
                                eventListener.onValueChanged(value)
                                if (value != "<Enter>" || !enterPerformsAction()) {
                                    eventListener.onValueChanged(value)
                                }
                            }
                        } else if (finger.path.size > 3) {
                            // Longer paths send the label once per further step. At four keys
                            // ending on the second key, without passing back through the start, it
                            // is sent twice. Example: 7, 12, 17, 12 sends bottom twice.
                            val d = path1 - path0
                            val value = when {
                                d == 5 -> button.bottom ?: button.center ?: ""
                                d == -5 -> button.top ?: button.center ?: ""
                                else -> ""
                            }
                            eventListener.onValueChanged(value)
                            if (finger.path.size == 4 && path1 == path3 && path0 != path2) {
                                eventListener.onValueChanged(value)
                            }
                        }
                    } else if (abs(path0 - path1) == 1 && abs(path1 - path2) == 1 &&
                        (path3 == path0 && path2b == path1 || path2b == path0 && path3 == path1) &&
                        finger.encoder == null) {
                        // Horizontal back-and-forth swipe.
                        cancelLongPress(finger)
                        val button = LayoutRegistry.layout.buttons[path0]
                        if (button.center !in listOf("<TouchNav>", "<TouchUp>", "<TouchDown>",
                                "<TouchLeft>", "<TouchRight>")) {
                            if (button.center == "<TouchHomeEnd>") {
                                eventListener.onValueChanged(when (path0 - path1) {
                                    +1 -> "<TouchHome>"
                                    -1 -> "<TouchEnd>"
                                    5 -> "<TouchHome>"
                                    -5 -> "<TouchEnd>"
                                    else -> ""
                                })
                            } else if (button.center == "<TouchPage>") {
                                eventListener.onValueChanged(when (path0 - path1) {
                                    1 -> "<TouchPageUp>"
                                    -1 -> "<TouchPageUp>"
                                    5 -> "<TouchPageUp>"
                                    -5 -> "<TouchPageDown>"
                                    else -> ""
                                })
                            } else if (finger.path.size > 3) {
                                // From four keys on, the side label is sent on each step, three
                                // times at exactly four. Example: 7, 8, 7, 8 sends key 7's right
                                // label three times.
                                val next = when (path0 - path1) {
                                    -1 -> button.right ?: button.center ?: ""
                                    +1 -> button.left ?: button.center ?: ""
                                    else -> ""
                                }
                                eventListener.onValueChanged(next)
                                if (finger.path.size == 4) {
                                    eventListener.onValueChanged(next)
                                    eventListener.onValueChanged(next)
                                }
                            }
                        } else {
                            // Touch navigation keys send their direction on each such step.
                            eventListener.onValueChanged(when (path0 - path1) {
                                +1 -> "<TouchLeft>"
                                -1 -> "<TouchRight>"
                                5 -> "<TouchUp>"
                                -5 -> "<TouchDown>"
                                else -> ""
                            })
                        }
                    }
                }
            }
        } else {
            // Pointer stays on the same key: show a direction hint once it moved far enough.
            if (!((hideHint && hidePath) || finger.touch || finger.path.size != 1) &&
                (abs(finger.endX - finger.startX) > keyWidth / 12f * slide ||
                 abs(finger.endY - finger.startY) > keyHeight / 12f * slide)) {
                if (abs(finger.endX - finger.startX) >= abs(finger.endY - finger.startY)) {
                    finger.hintPos = if (finger.endX - finger.startX > 0) 2 else -2
                } else {
                    finger.hintPos = if (finger.endY - finger.startY > 0) 5 else -5
                }
                invalidate()
                return
            }
            // Moves inside one key redraw only while a loop is tracked, so the dot follows the
            // finger.
            if (finger.encoder == null) return
        }
        invalidate()
    }
}
