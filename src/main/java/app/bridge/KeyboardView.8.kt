package app.bridge

import android.content.Context
import android.content.res.Resources
import android.media.SoundPool
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import kotlin.math.floor
import kotlin.math.min

// This file is one part of the KeyboardView class. It covers touch release, key hit-testing,
// measuring, click and vibration feedback, dictionary-entry handling, and the state properties.
// Members used here but declared in other parts:
// fun cancelLongPress(finger: FingerPosition)
// class FingerPosition
class KeyboardView(context: Context) : View(context) {
    /**
     * System metrics, not the context's, so density ignores any per-context override.
     */
    val density = Resources.getSystem().displayMetrics.density
    val paddingPx = 2 * density
    var theme = ""
    var sound = 0
    var split = 0
    var splitWide = 0
    var full = 0
    var fullWide = 0
    var confKeyboard = ""
    var confVoice = ""
    var keyboardSplit = false
    var confOffset = 0
    var slide = 0
    var vibrate = 0L
    var longTap = 0L
    var stream = ""
    var caps = false
    var autoShift = false
    var shift = false
    var widthPx = 0
    var heightPx = 0
    var densityCellMax = 0
    var densityRowMax = 0
    var hideLetter = listOf<String>()
    var hideDict = listOf<String>()
    var backgrounds = arrayOf<Int>()
    val myDict = arrayListOf<String>()
    val outDict = arrayListOf<String>()
    var inputType = 0
    var fieldType = 0
    var dictSpace = false
    var lettersDict: String = ""
    var kana: String = ""
    var locks = mapOf<Int, Boolean>()
    var hideHint = false
    var hidePath = false
    var bold = false
    var hideCapitalization = false
    var hideCorrect = false
    var double = false
    var configPro = false
    var isPro = false
    var colorBackground = 0
    var colorButton = 0
    var colorPressed = 0
    var colorShadow = 0
    var colorSymbol = 0
    var colorLetter = 0
    var colorText = 0
    var colorHint = 0
    var colorPath = 0
    var arrows = ""
    var isArrows = false
    var packageName = ""
    var packageKey = ""
    var mods = mutableMapOf<String, Boolean>()
    // Case mappings that take precedence over the default lowercase conversion
    val caseLower = mutableMapOf<Char, Char>()
    val caseUpper = mutableMapOf<Char, Char>()
    var offset = 0f
    var offset2 = 0f
    var cellPx = 0f
    var rowPx = 0f
    var position = 0
    var positionWide = 0
    var touches = mutableMapOf<Int, FingerPosition>()
    val timer = Handler(Looper.getMainLooper())
    private lateinit var soundPool: SoundPool
    var pasteIcon = ""
    private lateinit var eventListener: ValueListener

    fun setEventListener(listener: ValueListener) {
        eventListener = listener
    }

    fun releaseTouch(pointerId: Int) {
        val finger = touches[pointerId] ?: return
        cancelLongPress(finger)

        // Only a single-key path counts as a tap. Slides and empty paths emit nothing but are
        // still removed below.
        if (finger.path.size == 1) {
            val index = finger.path[0] as Int
            val layout = LayoutRegistry.getLayout()
            val buttonData = layout.locale[index]

            if (buttonData.tapValue != null) {
                playFeedback()
                eventListener.onFlagChanged(buttonData.tapValue!!, null)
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
        // Runs even when nothing was emitted, so every released pointer leaves touches.
        touches.remove(pointerId)
        invalidate()
    }

    // True when move and qy are consecutive entries of the cycle px, py, qx, px + qx - py
    fun matchesPath(px: Int, py: Int, qx: Int, qy: Int, move: Int): Boolean {
        val ry = px + qx - py
        return (move == px && qy == py) || (move == py && qy == qx) || (move == qx && qy == ry) || (move == ry && qy == px)
    }

    fun applyCaseLower(s: String): String {
        val b = StringBuilder()
        for (ch in s) {
            // Per-character overrides in caseLower win over the default lowercase.
            b.append(if (caseLower.containsKey(ch)) caseLower[ch] else ch.lowercaseChar())
        }
        return b.toString()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Get display metrics to determine actual screen width
        val displayMetrics = context.resources.displayMetrics
        widthPx = displayMetrics.widthPixels
        heightPx = displayMetrics.heightPixels
        // Extra height added below the rows
        var extraHeight = 0
        // Calculate touch areas from width and height
        val landscapeMode = widthPx > heightPx
        // Landscape Mode
        val widthSplit = if (landscapeMode) splitWide else split
        val widthFull = if (landscapeMode) fullWide else full
        val twoRow = widthFull == 2
        when (widthSplit) {
            1 -> {
                keyboardSplit = false
                if (landscapeMode) {
                    // In landscape, sizes come from the screen height, not the width.
                    cellPx = (heightPx - paddingPx * 2) / 3
                    rowPx = (heightPx - paddingPx * 2) / 7
                } else {
                    cellPx = (widthPx - paddingPx * 2) / 5
                    rowPx = cellPx
                    if (widthFull == 2) {
                        // confOffset is in twelfths of a cell: 12 adds one full cell of height.
                        extraHeight = (cellPx * confOffset / 12).toInt()
                    }
                }
                // Override values to prevent overly large layouts
                if (cellPx / density > densityCellMax) {
                    cellPx = densityCellMax * density
                }
                val kw = rowPx / density
                if (kw > densityRowMax) {
                    rowPx = densityRowMax * density
                }
            }
            2 -> {
                keyboardSplit = true
                if (landscapeMode) {
                    cellPx = (heightPx - paddingPx * 2) / 3
                    rowPx = (heightPx - paddingPx * 2) / 7
                } else {
                    cellPx = (widthPx - paddingPx * 2) / 7
                    rowPx = cellPx
                }
                if (cellPx / density > densityCellMax) {
                    cellPx = densityCellMax * density
                }
                if (rowPx / density > densityRowMax) {
                    rowPx = densityRowMax * density
                }
            }
            else -> {
                if (landscapeMode) {
                    keyboardSplit = true
                    rowPx = (heightPx - paddingPx * 2) / 3
                    cellPx = (heightPx - paddingPx * 2) / 5
                } else {
                    keyboardSplit = false
                    cellPx = (widthPx - paddingPx * 2) / 5
                    rowPx = cellPx
                    if (widthFull == 2) {
                        extraHeight = (cellPx * confOffset / 12).toInt()
                    }
                }
                // Split the keyboard if the cells get too wide
                if (cellPx / density > densityCellMax) {
                    keyboardSplit = true
                    // Once split, the width is shared by 7 cells, or 8 in two-row mode, and capped
                    // again if still too wide.
                    cellPx = (widthPx - paddingPx * 2) / ((if (twoRow) 1 else 0) + 7)
                    rowPx = cellPx
                    if (cellPx / density > densityCellMax) {
                        cellPx = densityCellMax * density
                    }
                }
                // Override the height if it is too big.
                if (rowPx / density > densityRowMax) {
                    rowPx = densityRowMax * density
                }
            }
        }
        val maxKeyHeight = cellPx
        // Keys are never taller than they are wide.
        if (rowPx > maxKeyHeight) {
            rowPx = maxKeyHeight
        }
        // Four rows plus padding plus extraHeight. Example: width 1080 at density 2.75 gives
        // cellPx (1080 - 11) / 5 ≈ 213.8. With confOffset 6 in two-row mode, extraHeight is 106.
        val viewHeight = (rowPx * 4 + paddingPx * 2).toInt() + extraHeight
        val wSpecMode = MeasureSpec.getMode(widthMeasureSpec)
        val wSpecSize = MeasureSpec.getSize(widthMeasureSpec)
        val hSpecMode = MeasureSpec.getMode(heightMeasureSpec)
        val hSpecSize = MeasureSpec.getSize(heightMeasureSpec)

        val width = when (wSpecMode) {
            MeasureSpec.UNSPECIFIED -> widthPx
            MeasureSpec.EXACTLY    -> wSpecSize
            else                   -> min(wSpecSize, widthPx)
        }

        val height = when (hSpecMode) {
            MeasureSpec.UNSPECIFIED -> viewHeight
            MeasureSpec.EXACTLY    -> hSpecSize
            else                   -> min(hSpecSize, viewHeight)
        }
        if (width < widthPx) {
            widthPx = width
        }
        if (height < viewHeight) {
            // Shrink the rows to fit the available height
            rowPx = ((height - paddingPx * 2) / 3)
        }
        setMeasuredDimension(width, height)
    }

    fun playFeedback() {
        if (sound == 1) {
            val v = if (stream == "MUSIC") 1f else .3f
            // Sound id 1 is played. MUSIC plays at full volume, other streams at 0.3. soundPool
            // must be initialised before the first call or this throws.
            soundPool.play(1, v, v, 1, 0, 1f)
        }
        if (vibrate > 0) {
            @Suppress("DEPRECATION") (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).let {v->
                if (Build.VERSION.SDK_INT >= 26) {
                    // vibrate is the duration in milliseconds. Amplitude 2 is near the bottom of
                    // the 1 to 255 range.
                    v.vibrate(VibrationEffect.createOneShot(vibrate, 2))
                } else v.vibrate(vibrate)
            }
        }
    }

    fun handleDictEntry(dict: ArrayList<String>, index: Int, isN: Boolean) {
        // Indices past the end are silently ignored.
        if (index < dict.size) {
            try {
                // With isN set, "+" and "=" entries are inserted as words instead of being removed
                // or passed on.
                if (isN || !dict[index].startsWith("+")) {
                    if (isN || !dict[index].contains("=")) {
                        var e = dict[index]
                        dictSpace = false
                        val dot = e.endsWith(".")
                        if (dot) {
                            e = e.substring(0, e.length - 1)
                        }
                        // This checks the raw entry. A lone "." loses its dot above, then
                        // substring(1) on "" throws and the catch below drops the entry.
                        if (dict[index].startsWith(".")) {
                            e = e.substring(1)
                        } else {
                            // Deletes sent: two for a trailing "-", three for an inner "-",
                            // otherwise one.
                            if (e.endsWith("-")) {
                                eventListener.onFlagChanged("<Del>", false)
                            } else if (e.contains("-")) {
                                eventListener.onFlagChanged("<Del>", false)
                                eventListener.onFlagChanged("<Del>", false)
                            }
                            eventListener.onFlagChanged("<Del>", false)
                            autoShift = false
                        }
                        eventListener.onFlagChanged("m:$e")
                        // A trailing "." in the entry keeps dictSpace false, so no space follows
                        // the word.
                        if (!dot) dictSpace = true
                    } else {
                        eventListener.onValueChanged(dict[index])
                    }
                } else {
                    // The leading "+" is stripped before removal.
                    eventListener.onValueRemoved(dict[index].substring(1))
                }
            } catch (ignored: Exception) {
            }
        }
    }

    // Returns the key index under (x, y); with excludeHintZone, points outside the grid give null
    fun keyAt(x: Float, y: Float, excludeHintZone: Boolean = false): Int? {
        // The first rowPx band at the top is not part of the grid, so grid rows start one row
        // down.
        val yOffset = y - rowPx
        val col = floor((x - paddingPx - offset) / cellPx).toInt()
        val row = if (keyboardSplit) {
            // The split uses widthPx, which onMeasure may have shrunk to the granted width. The
            // right half is measured from offset2 instead of offset.
            if (x > widthPx / 2) {
                val colOffset = floor((x - paddingPx - offset2) / cellPx).toInt()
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
        if (row < 0 || row > 4) {
            if (excludeHintZone) {
                return null
            }
        }
        val col2 = floor((yOffset - paddingPx) / rowPx).toInt()
        if (col2 < 0 || col2 > 2) {
            if (excludeHintZone) {
                return null
            }
        }
        // Index is row * 5 + column over a 3x5 grid. Example with paddingPx 4, offset 0, cellPx
        // and rowPx 100: x 250 gives column 2, y 260 gives row 1, so the index is 7. Without
        // excludeHintZone, out-of-grid points still yield an index, which can be negative or above
        // 14.
        return col2 * 5 + row
    }

}
