package app.bridge

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.View
import kotlin.random.Random

/**
 * View that loads keyboard settings from a content provider and derives theme colors from them.
 */
class KeyboardView (context: Context) : View(context) {

    private lateinit var backgrounds: Array<Int>

    private var position   : Int    = 0

    var alignLandscape: Int = 0

    var lastTouchTime: Long = 0

    private var isFullWidth      : Boolean  = false
    private var theme            : String?  = null

    var appPackage: String = ""

    private var packageKey       : String   = ""
    private var fullModeLandscape: Int      = 0
    private var joinModeLandscape: Int      = 0

    private var sound            : Int      = 0

    private var bold             : Boolean  = false



    private var arrows           : String? = null

    private var confKeyboard     : String? = null
    private var confVoice        : String? = null


    private var split            : Int     = 0
    var full             : Int     = 0

    var configPro: Boolean = false

    var keyWidth = 0f

    var hideCorrect     : Boolean = false
    var animating        : Boolean = false

    var hideHint          : Boolean = false
    var hidePath         : Boolean = false
    var colorShadow      : Int = 0
    var colorBackground  : Int = 0
    var btnColor         : Int = 0
    var colorText        : Int = 0
    var textColor        : Int = 0
    var accentColor      : Int = 0
    var accentTextColor  : Int = 0
    var colorHint        : Int = 0
    var colorPath        : Int = 0

    private var longTap          : Long     = 0

    private var confOffset          : Int     = 0
    private var slide    : Int     = 0
    var doubleTap       : Boolean  = false

    private var stream           : String? = null

    private var cellMax         : Int    = 0

    private var densityRowMax      : Int    = 0

    private var hideLetter : List<String>? = null

    private var hideDict    : List<String>? = null

    /**
     * Applies defaults for the light or dark theme, then per-app backgrounds, then overrides from
     * themeColors. Later matching lines win.
     */
    fun loadThemeColors() {

        val night = theme == "NIGHT"

        backgrounds = arrayOf(
            Color.parseColor("#FFCCCCCC"),
            Color.parseColor("#FF333333")
        )
        // Apps whose package name contains the key get their own light/dark background
        val x = arrayOf(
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
        // toMap on an array of pairs keeps the listed order, so the first listed key found in
        // appPackage wins.
        for ((k,v) in x) {
            if (appPackage.contains(k)) {
                backgrounds = v
                break
            }
        }

        // Any theme other than "NIGHT", including null, uses the light palette at index 0.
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

        var colorTheme = emptyList<String>()

        // "[pkg1 pkg2]" starts a section for those packages; "name: #RRGGBB[AA]" sets a color
        for (line in themeColors.split("\n")) {
            // A header replaces the previous package list, so sections never nest.
            if (line.startsWith("[") && line.endsWith("]") ) {
                colorTheme = line.substring(1, line.length - 1).split(" ")
                continue
            }
            // ix > 0 needs a name before '#'. A line starting with '#' is skipped.
            var ix = line.indexOf("#")
            if (ix > 0) {
                // Drops the character just before '#', then any ':'. For example, "bg: #112233"
                // gives "bg", and "bg:#112233" also gives "bg".
                val t = line.substring(0, ix-1).replace(":", "").trim().lowercase()
                val s = line.substring(ix).trim().uppercase()
                // The match is unanchored. "#11223380" gives groups "112233" and "80", which are
                // parsed as "#80112233". Without the alpha pair the color is opaque.
                val color = Regex("([0-9A-F]{6,6})([0-9A-F]{2,2})?").find(s)
                if (color == null) {
                    continue
                }
                // Optional alpha suffix is moved in front for Color.parseColor
                val c = Color.parseColor("#" + color.groupValues[2] + color.groupValues[1])
                var usePackage = false
                // Lines before any header, or under "[]", apply to every package.
                if (colorTheme.isEmpty()) {
                    usePackage = true
                } else {
                    for (x in colorTheme) {
                        // Blank entries from repeated spaces are skipped, since contains("") would
                        // match every package.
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
                // In night mode only the "...dark" names apply. Unknown names are ignored in both
                // modes.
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
     * Fallback values here apply only to keys the provider returns. An absent key leaves the
     * field's initial value.
     */
    fun loadSettings() {
        val cache = ConfStore.cache

        val _cursor = context.contentResolver.query(
            Uri.parse("content://org.selvenia.hlider.keyboard.conf/conf"),
            arrayOf("name", "value"),
            null,
            null,
            null,
            null
        )
        val _map: MutableMap<String,String> = mutableMapOf()
        // A null cursor yields an empty map. For duplicate names, the last row wins.
        while (_cursor != null && _cursor.moveToNext()) {
            // Null columns are read as "" so the parsers below always get a string.
            val n = _cursor.getString(0) ?: ""
            val v = _cursor.getString(1) ?: ""
            _map[n] = v
        }

        _cursor?.close()

        for ((key, value) in _map.entries) {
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
                    // An empty value splits into a single "" entry, not an empty list.
                    hideLetter = value.split(",").toMutableList()
                }
                "HideDict" -> {
                    hideDict = value.split(",").toMutableList()
                }
                "Dop" -> localeSets = value
                "Full" -> full = value.parseIntOr(1)
                "Double" -> doubleTap = value.parseIntOr(0) == 1
                "Theme" -> {
                    // An empty value falls back to "LIGHT", which loadThemeColors treats as the
                    // light palette.
                    theme = value.ifEmpty { "LIGHT" }
                }
                "Layouts" -> {
                    layoutsStr = value.ifEmpty { defaultLayouts }
                }
                "Editor" -> {
                    layoutsWrite = value
                }
                "Voice" -> confVoice = value
                "Keyboard" -> confKeyboard = value
                "HideCap" -> {
                    animating = value.parseIntOr() == 1
                }
                "LongTap" -> longTap = value.parseIntOr(700).toLong()
                "PackageKey" -> {
                    packageKey = value
                }
                "Vibrate" -> {
                    lastTouchTime = value.parseIntOr().toLong()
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
            context.setConfValue("PackageKey", packageKey)
        }
        // Must run after the settings loop, which is where "Dop" fills localeSets.
        val khmm = localeSets
        // Rebuilt on every load, so sections removed from the setting disappear.
        localeSetsForTranslate = mutableMapOf()

        var current: MutableMap<String,String>? = null

        // "XX:" opens a section for a two-letter code; following "word rest" lines fill it
        for (line in khmm.split("\n")) {
            // "en:" becomes key "EN". A repeated header reopens the same map and merges into it.
            if (line.length > 2 && line[2] == ':') {
                val key = line.substring(0, 2).uppercase()
                current = localeSetsForTranslate[key]
                if (current==null) {
                    current = mutableMapOf<String,String>()
                    localeSetsForTranslate[key]=current
                }
                continue
            }
            // Lines before the first header, and lines of two characters or fewer, are ignored.
            if (current != null && line.length > 2) {
                val i = line.indexOf(' ')
                // The first space splits the line: "hello big world" maps "hello" to "big world".
                // A line starting with a space is skipped, and a later duplicate word overwrites
                // the earlier one.
                if (i > 0) {
                    current[line.substring(0, i)] = line.substring(i + 1)
                }
            }
        }
    }
}
