package app.bridge

import android.content.Context
import android.content.res.Resources
import android.view.View

// Keyboard view: holds the view's state fields, a helper that upper-cases text through a character map,
// and a nested record that describes one finger's touch path.
class KeyboardView(context: Context) : View(context) {

    /**
     * Must be set before mapToUpperCase runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var caseUpper: MutableMap<Char, Char>
    /**
     * Read from system resources, not from this view's context.
     */
    private val density = Resources.getSystem().displayMetrics.density
    var isFullWidth = false
    var enterAction = 0
    var bold = false
    var appPackage = ""
    var hideHint = false
    var animating = false
    var hidePath = false
    var listener: ValueListener? = null
    private var keyWidth = 0F
    private var keyHeight = 0F
    private var dragging = false
    private var doubleTap = false
    private var arrowsOn = false
    private var packageKey = ""
    private var modifierStates = mutableMapOf<String, Boolean>()
    private var keyStates: Map<Int, Boolean>? = null
    private var hideCorrect = false
    private var arrows: String? = null
    data class TouchPath(
        var startX: Float, var startY: Float,
        var endX: Float, var endY: Float,
        var offsetX: Float, var offsetY: Float,
        var path: List<Int>, var half: Int,
        var runnable: Runnable?, var countRepeat: Int,
        var isReverse: Boolean, var longEncoder: Boolean,
        var encoder: Int?, var encoderX: Float,
        var encoderY: Float, var hintPos: Int,
        var touch: Boolean,
    )

    private var theme: String? = null

    fun mapToUpperCase(s: String): String {
        var result = ""
        for (char in s) {
            // A mapped character overrides the default; others fall back to uppercaseChar, which
            // yields one char per char, so "ß" stays unchanged and the result always keeps the
            // input's length.
            result += caseUpper[char] ?: char.uppercaseChar()
        }
        return result
    }

}
