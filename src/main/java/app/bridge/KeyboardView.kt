package app.bridge

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.Handler
import android.text.TextPaint
import android.view.KeyEvent
import android.view.View
import org.selvenia.hlider.keyboard.R

/**
 * Keyboard view that keeps display, sound and layout settings. Its init parses the built-in
 * settings, numeric, phone, function, navigation, symbol and accent layouts into KeyboardLayouts
 * and creates the key-click sound pool.
 */
class KeyboardView(context: Context) : View(context) {

    var listener: ValueListener? = null
    var slide = 3
    var longTap = 700L
    var isLongPress = false
    var full = 1
    var split = 1
    
    var accentColor = 0
    var accentTextColor = 0
    var textColor = 0
    var hintColor = 0
    var pathColor = 0
    var btnColor = 0
    
    var keyWidth = 0f
    var keyHeight = 0f
    var gapRight = 0f
    var offsetX = 0f
    var bold = false
    
    val altCandidates = ArrayList<String>()
    var appPackage = ""
    var dragging = false
    var viewWidth = 500
    var heightPx = 500
    var position = 0
    var alignLandscape = 0
    var joinModeLandscape = 2
    var fullModeLandscape = 1
    var configPro = false
    var cellMax = 80
    var densityRowMax = 65
    var colorShadow = 0
    var colorHint = 0
    var colorPath = 0
    var doubleTap = false
    /**
     * Read only once, in init, to choose the audio usage or stream type of the click pool.
     */
    var stream = "NOTIFICATION"
    /**
     * Has no initializer, so Kotlin requires init to assign it on every path; both branches of the
     * version check do.
     */
    var clickSound: SoundPool
    var sound = 1
    /**
     * Taken from the system display metrics, not from this view's context, so any density override
     * on the context does not affect it.
     */
    val density = Resources.getSystem().displayMetrics.density
    /**
     * Two density-independent pixels in device pixels, for example 2 × 2.75 = 5.5 px at density
     * 2.75.
     */
    val padding = 2 * density
    var dictSpace = false
    var kanaMode = "Hiragana"
    var arrows = ""
    var arrowsOn = false
    var theme = "LIGHT"
    var autoShift = true
    var lastTouchTime = 0L
    var autoRepeatCount = 0
    var hideHint = false
    var hideDict = mutableListOf<String>()
    var hideCorrect = false
    var hidePath = false
    var hideLetter = mutableListOf<String>()
    var enterAction = 0
    var pinned = false
    val candidates = ArrayList<String>()

    var isFullWidth = false

    val bounds = RectF()
    /**
     * Both colours use the #AARRGGBB form with alpha FF, so both backgrounds are fully opaque.
     */
    var backgrounds = arrayOf(Color.parseColor("#FFCCCCCC"), Color.parseColor("#FF222222"))
    var packageKey = ""
    var lettersDict = ""
    var confKeyboard = ""
    var confVoice = ""
    var confOffset = 6

    val paint = Paint()
    val gradientPaint = Paint().apply { isAntiAlias = true }
    val fillPaint = Paint().apply { isAntiAlias = true }
    /**
     * With CENTER alignment, the x given to drawText is the horizontal middle of the text, so a
     * label is drawn at a key's centre x.
     */
    val textPaint = TextPaint().apply {
        isAntiAlias = true; color = Color.BLACK; textAlign = Paint.Align.CENTER; isSubpixelText = true
    }

    var pointers = mutableMapOf<Int, FingerPosition>()
    private val handler = Handler(context.mainLooper)
    var modifierStates = mutableMapOf<String, Boolean>()
    var animating = false
    /**
     * Num Lock is on when the view is created; every other key state starts absent.
     */
    var keyStates = mutableMapOf(KeyEvent.KEYCODE_NUM_LOCK to true)

    /**
     * Order matters: loadSettings runs before the stream setting is read to build the sound pool,
     * and the fixed layouts and accent layouts are registered before loadLayouts runs.
     */
    init {
        handler.looper
        loadSettings()
        // Layout text: rows are separated by newlines and cells by '|', and each row starts and
        // ends with '|'. Every layout in this block has 7 rows of 5 cells, with "||||||" standing
        // for an empty row.
        KeyboardLayouts.settings = KeyboardLayouts.parseLayout("\n|<ThemeNight> <ThemeLight>||<HideDict>||<SoundOn> <SoundOff>|\n||||||\n||||||\n|<KbdSplit> <KbdJoin>|<KbdLeft>|<KbdCenter>|<KbdRight>|<KbdSmall> <KbdFull>|\n||||||\n||||||\n||<Kbd>|<HideLet>|<Mic>|<Close>|\n",
            false, 2)
        
        KeyboardLayouts.numeric = KeyboardLayouts.parseLayout("\n| *  tb:<ThemeNight>|7|8|9| -  tb:<SoundOff>|\n| <PasteCopy> <Nav> b2:<Cut> bt:<CopyPaste>|[]   b2:[] b2r:[] b2l:[]<Left>|()   b2:() b2r:() b2l:()<Left>|{}   b2:{} b2r:{} b2l:{}<Left>|<Del> <Bsp> |\n| <SelAll> <Up>||  %|=  |<Lang>  |\n| /  bt:<ModMeta> tb:<Ins>|4|5|6|<Sp2> +  tb:<Return>|\n| <Exit> <Down>| ||<  >|<Conf> <Enter> |\n| <Shift> <Undo>| ,  t2:,<AutoSp>|:  |<Left> . <Right> t2:.<AutoSp> t2l:<WordLeft> t2r:<WordRight>|<Phone>  |\n| 0  t2:<ModAlt>| 1  lp:<Kbd> bt:<Kbd>| 2 | 3  lp:<Mic> bt:<Mic>| <Close>  t2:<ModCtrl> tb:<Esc>|\n",
            false, 2)
        KeyboardLayouts.phone = KeyboardLayouts.parseLayout("\n| *  tb:<ThemeNight>|1|2|3| -  tb:<SoundOff>|\n| <PasteCopy> <Nav> b2:<Cut> bt:<CopyPaste>||()   b2:() b2r:() b2l:()<Left>||<Del> <Bsp> |\n| <SelAll> <Up>|||=+ |<Lang>  |\n| 0  bt:<ModMeta> tb:<Ins>|4|5|6| <Space>  tb:<Return>|\n| <Exit> <Down>|/ |||<Conf> <Enter> |\n| <Shift> <Undo>| , |:  |<Left> . <Right> t2l:<WordLeft> t2r:<WordRight>|<Num>  |\n| #  t2:<ModAlt>| 7  lp:<Kbd> bt:<Kbd>| 8 | 9  lp:<Mic> bt:<Mic>| <Close>  t2:<ModCtrl> tb:<Esc>|\n",
            false, 2)
        KeyboardLayouts.func = KeyboardLayouts.parseLayout("\n| * <NumLock> tb:<ThemeNight>|7|8|9|<PrintScreen> -  tb:<SoundOff>|\n| <ModAlt> <Nav>| <F10> | <F11> |<Ins> <F12> |<Del> <Bsp> |\n| <ModCtrl> <Up>| <F07> | <F08> | <F09> |<Lang>  |\n| / <CapsLock> bt:<ModMeta> tb:<Ins>|4|5|6|<ScrollLock> +  tb:<Return>|\n| <ModMeta> <Down>| <F04> | <F05> | <F06> |<Conf> <Enter> |\n| <ModShift> <Undo>| <F01> | <F02> <Tab>|<Left> <F03> <Right>|<Num> <Esc> |\n| 0 . t2:<ModAlt>| 1  lp:<Kbd> bt:<Kbd>|2| 3  lp:<Mic> bt:<Mic>|<PauseBreak> <Close>  t2:<ModCtrl> tb:<Esc>|\n",
            false, 2)
        KeyboardLayouts.navigation = KeyboardLayouts.parseLayout("\n| <TouchCS>  tb:<ThemeNight>|<TouchCtrl>|<TouchPage>|<TouchUp>|<Ins> <Del>  tb:<SoundOff>|\n| <PasteCopy>  b2:<Cut> bt:<CopyPaste>||||<Bsp>|\n| <SelAll> |||||\n| <TouchShift>  bt:<ModMeta> tb:<Ins>|<Touch>|<TouchLeft>|<TouchNav>| <TouchRight>  tb:<Return>|\n|<ModMeta>||||<Enter>|\n| <Undo>||||<Esc>|\n| <TouchAS>  t2:<ModAlt>| <TouchAlt>  lp:<Kbd> bt:<Kbd>|<TouchHomeEnd>| <TouchDown>  lp:<Mic> bt:<Mic>|<Tab> <Close>  t2:<ModCtrl> tb:<Esc>|\n",
            false, 2)
        KeyboardLayouts.alternate = KeyboardLayouts.parseLayout("\n|   tb:<ThemeNight>||||   tb:<SoundOff>|\n|  \u00a1|\u2122 \u00b9 \u2030 b2l:\u2018\u2019<Left> b2r:\u2018\u2019 b2:\u2018\u2019|\u00a9 \u00b2 \u00a7 b2l:\u201c\u201d<Left> b2r:\u201c\u201d b2:\u201c\u201d|\u00ae \u00b3 \u2116 b2l:\u00ab\u00bb<Left> b2r:\u00ab\u00bb b2:\u00ab\u00bb|\u00a6 <Bsp> |\n| \u20ac \u00a2|\u201a\u2018 \u2074 \u2019|\u201e\u201c \u00bd \u201d|\u00ab \u2153 \u00bb| <Nbsp> |\n|   bt:<ModMeta> tb:<Ins>||||   tb:<Return>|\n| \u00a3 \u00a5|\u2039\u203a \u2227 \u00f7|\u00d7 \u00ac \u2013|\u00b1 \u2713 \u221e|\u00b5 \u00b6 |\n| <Shift> \u00bf|\u27e8\u27e9 \u2228 \u2248|\u2260 \u2022 \u2014|\u00b0 \u2219 \u2026|\u03c0  |\n|   t2:<ModAlt>|   lp:<Kbd> bt:<Kbd>| <Space> |   lp:<Mic> bt:<Mic>| <Close>  t2:<ModCtrl> tb:<Esc>|\n",
            false, 2)
        KeyboardLayouts.symbols = KeyboardLayouts.parseLayout("\n|   tb:<ThemeNight>||   tb:<HideDict>||   tb:<SoundOff>|\n| <PasteCopy> <Nav> b2:<Cut> bt:<CopyPaste>|[] 1 ! b2:[] b2r:[] b2l:[]<Left>|() 2 @ b2:() b2r:() b2l:()<Left>|{} 3 # b2:{} b2r:{} b2l:{}<Left>|<Del> <Bsp> |\n| <SelAll> <Up>|~` 4 $|'\" 5 %|=+ 6 ^|<Lang> <LangLast> |\n|   bt:<ModMeta> tb:<Ins>||||   tb:<Return>|\n| <Exit> <Down>|/? 7 &|-_ 8 *|< 9 >|<Conf> <Enter> |\n| <Shift> <Undo>|\\<Vert> , ; t2:,<AutoSp>|: 0 <Tab>|<Left> . <Right> t2:.<AutoSp> t2l:<WordLeft> t2r:<WordRight>|<Num> <Alt> |\n|   t2:<ModAlt> tb:<Caps>|   lp:<Kbd> bt:<Kbd>| <Space>  lp:<HideLet> bt:<HideLet>|   lp:<Mic> bt:<Mic>|   t2:<ModCtrl> tb:<Esc>|\n",
            false, 2)
        KeyboardLayouts.handwriting = KeyboardLayouts.parseLayout("\n|<None> <None> <Theme> tb:<ThemeNight>||   tb:<HideDict>|| <Bsp>  tb:<SoundOff>|\n| <PasteCopy> <Nav> b2:<Cut> bt:<CopyPaste>|[]  1! b2:[] b2r:[] b2l:[]<Left>|()  2@ b2:() b2r:() b2l:()<Left>|{}  3# b2:{} b2r:{} b2l:{}<Left>|<Del> <BspBlank> |\n| <SelAll> <Up>|~`  4$|'\"  5%|=+  6^|<Lang> <LangLast> |\n| <None>  bt:<ModMeta> tb:<Ins>|||| <Enter>  tb:<Return>|\n| <Exit> <Down>|/?  7&|-_  8*|<  9>|<Conf> <EnterBlank> |\n| <ShiftBlank> <Undo>|\\<Vert> , ; t2:,<AutoSp>|: 0 <Tab>|<Left> . <Right> t2:.<AutoSp> t2l:<WordLeft> t2r:<WordRight>|<Num> <Alt> |\n| <Shift>  t2:<ModAlt> tb:<Caps>|   lp:<Kbd> bt:<Kbd>| <Space>  lp:<HideLet> bt:<HideLet>|   lp:<Mic> bt:<Mic>| <Phone>  t2:<ModCtrl> tb:<Esc>|\n",
            false, 2)
        KeyboardLayouts.modificators = KeyboardLayouts.parseLayout("\n|   tb:<ThemeNight>||||   tb:<SoundOff>|\n| <ModAlt> <Nav>|[ 1 <Blank>|] 2 <Blank>|<Ins> 3 <Blank>|<Del> <Bsp> |\n| <ModCtrl> <Up>|` 4 |' 5 <Blank>|= 6 <Blank>|<Lang> <LangLast> |\n|   bt:<ModMeta> tb:<Ins>||||   tb:<Return>|\n| <ModMeta> <Down>|/ 7 <Blank>|- 8 <Blank>|<Blank> 9 <Blank>|<Conf> <Enter> |\n| <ModShift> <Undo>|\\ , ;|<Blank> 0 <Tab>|<Left> . <Right>|<Num> <Esc> |\n|   t2:<ModAlt>|   lp:<Kbd> bt:<Kbd>| <Space> |   lp:<Mic> bt:<Mic>|   t2:<ModCtrl> tb:<Esc>|\n",
            false, 2)
        KeyboardLayouts.modificatorsOnehand = KeyboardLayouts.parseLayout("\n|   tb:<ThemeNight>|||| <Bsp>  tb:<SoundOff>|\n| <ModAlt> <Nav>|[  1|]  2|<Ins>  3|<Del>  |\n| <ModCtrl> <Up>|`  4|'  5|=  6|<Lang> <LangLast> |\n|   bt:<ModMeta> tb:<Ins>|||| <Enter>  tb:<Return>|\n| <ModMeta> <Down>|/  7|-  8|<Blank>  9|<Conf> <EnterBlank> |\n| <ModShift> |\\ , ;| 0 <Tab>|<Left> . <Right>|<Num> <Esc> |\n|   t2:<ModAlt>|   lp:<Kbd> bt:<Kbd>| <Space> |   lp:<Mic> bt:<Mic>| <Close>  t2:<ModCtrl> tb:<Esc>|\n",
            false, 2)

        // Each accent layout keeps <Shift> in the first cell of row 6 and <Close> in the last cell
        // of row 7, like the other layouts in this block.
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
            // Keyed by the exact tag text, angle brackets included; registering the same tag twice
            // keeps the later layout.
            KeyboardLayouts.layouts.put(key, KeyboardLayouts.parseLayout(value, false, 2))
        }
        loadLayouts(false)

        // SoundPool.Builder and AudioAttributes exist only from Lollipop on; older devices get the
        // stream-type constructor instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only "MUSIC" and "ALARM" are recognised; any other stream value, including an empty
            // one, plays as a notification sound.
            val usage = when (stream) {
                "MUSIC" -> AudioAttributes.USAGE_MEDIA
                "ALARM" -> AudioAttributes.USAGE_ALARM
                else -> AudioAttributes.USAGE_NOTIFICATION
            }
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(usage)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // Up to four clicks can sound at once; a fifth press while four are still playing
            // makes the pool stop one of them.
            clickSound = SoundPool.Builder().setMaxStreams(4).setAudioAttributes(audioAttributes).build()
        } else {
            val streamType = when (stream) {
                "MUSIC" -> AudioManager.STREAM_MUSIC
                "ALARM" -> AudioManager.STREAM_ALARM
                else -> AudioManager.STREAM_NOTIFICATION
            }
            // The third argument is the sample-rate-conversion quality; 0 is the default.
            clickSound = SoundPool(4, streamType, 0)
        }
        // SoundPool loads asynchronously, so a click played right after construction may stay
        // silent until loading finishes. The returned sound id is not kept here.
        clickSound.load(getContext(), R.raw.click, 1)
    }

    /**
     * Declared after the init block, so this and every property below it are still unset while
     * init runs; loadSettings and loadLayouts must not read them from there.
     */
    var defaultKey = "<PasteCopy>"

    /**
     * Case pairs applied per character; caseUpper must stay the exact inverse of caseLower, or
     * switching case twice would not give the original character back.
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
     * The path, finger-line and border paints draw outlines only, while dotPaint fills. Their
     * colours and widths are not set here.
     */
    val pathPaint = Paint().apply { isAntiAlias = true; style = Paint.Style.STROKE }
    val fingerLinePaint = Paint().apply { isAntiAlias = true; style = Paint.Style.STROKE }
    val borderPaint = Paint().apply { isAntiAlias = true; style = Paint.Style.STROKE }
    val dotPaint = Paint().apply { isAntiAlias = true; style = Paint.Style.FILL }

}
