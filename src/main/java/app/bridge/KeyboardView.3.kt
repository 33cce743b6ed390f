package app.bridge

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.text.TextPaint
import android.view.View
import kotlin.math.floor

class KeyboardView : View {

    /**
     * Screen density from system metrics, so padding is 2 dp in pixels: a density of 3 gives 6 px.
     */
    val d = Resources.getSystem().displayMetrics.density
    val padding = 2 * d

    var constants: Constants? = null

    var bold = false
    var doubleTap = false
    var autoShift = false
    var hideHint = false

    val bounds = RectF()

    val fillPaint: Paint
    val gradientPaint: Paint

    var btnColor = 0
    var accentColor = 0
    var colorShadow = 0
    var colorText = 0
    var accentTextColor = 0
    var textColor = 0
    var colorHint = 0

    var keyWidth = 0f
    var keyHeight = 0f

    var enterAction = 0

    var hideLetter: List<String>
    var hideDict: List<String>

    var pointers: Map<Int, FingerPosition>

    val textPaint: TextPaint

    fun drawKey(c: Canvas, col: Int, row: Int, padLeft: Float, half: Int) {
        // Buttons are stored five per row, so row 2, col 3 reads buttons[13].
        val key = row * 5 + col
        // Drawing starts one key height lower, leaving the first row free.
        val drawRow = row + 1
        val button = LayoutRegistry.layout.buttons[key]
        // 0: plain fill, 1 and 2: gradient towards the side of the swipe hint
        var hintSide = 0
        var atEdge = 0f
        if (!hideHint) {
            // Only the first pointer that started on this key in this half is considered
            for (k in pointers.values) {
                // The break below stops the loop after the first pointer that passes this check.
                if (k.path.first() != key || k.half != half) continue
                // A swipe hint only shows while the path has not left this key.
                if (k.path.size == 1) {
                    val center = button.center
                    // Keys with no center, or with a center listed in accentNames, get no
                    // gradient.
                    hintSide = if (center == null || !LayoutRegistry.accentNames.containsKey(center)) {
                        when (k.hintPos) {
                            -2, -1 -> 1
                            1, 2 -> 2
                            else -> 0
                        }
                    } else {
                        0
                    }
                }
                // Column under the finger's end point. With keyWidth 100, padding 2, padLeft 0 and
                // endX 250, this gives floor(248 / 100) = 2.
                var pos = floor((k.endX - padding - padLeft) / keyWidth).toInt()
                // Half 1 only accepts columns 0..2 and half 2 only 2..4, so a finger crossing into
                // the other half does not mark this key pressed.
                if ((k.half == 2 && pos < 2) || (k.half == 1 && pos > 2)) pos = -1
                // A pressed key moves by padding while its shadow's offset drops to 0, so the two
                // offsets swap.
                if (pos in 0..4) atEdge = padding
                break
            }
            fillPaint.color = colorShadow
            bounds.set(
                col * keyWidth + padding * 2 + padLeft + (padding - atEdge),
                padding * 2 + drawRow * keyHeight + (padding - atEdge),
                (col + 1) * keyWidth + padLeft + (padding - atEdge),
                (padding - atEdge) + (drawRow + 1) * keyHeight
            )
            // The shadow is drawn only when hints are shown. With hideHint set, atEdge stays 0 and
            // the key is never drawn pressed.
            c.drawRoundRect(bounds, keyWidth / 10, keyHeight / 10, fillPaint)
        }
        if (hintSide != 0) {
            // The gradient runs over the middle half of the key. With keyWidth 100 it goes from
            // startX + 25 to startX + 75, and CLAMP keeps the end colors outside that span.
            val startX = col * keyWidth + padding * 2 + padLeft + atEdge
            val startY = padding * 2 + drawRow * keyHeight + atEdge
            when (hintSide) {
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
            // Without a hint, a pressed key is filled with accentColor.
            fillPaint.color = if (atEdge == 0f) btnColor else accentColor
        }

        bounds.set(
            col * 1f * keyWidth + padding * 2 + padLeft + atEdge,
            padding * 2 + drawRow * keyHeight + atEdge,
            (col + 1) * keyWidth + padLeft + atEdge,
            ((drawRow + 1) * keyHeight) + atEdge
        )

        c.drawRoundRect(bounds, keyWidth / 10, keyHeight / 10, if (hintSide == 0) fillPaint else gradientPaint)

        val kw = keyWidth
        val kh = keyHeight
        val keyLeft = col * kw + padding
        val keyTop = drawRow * kh + padding
        // True when the active layout is the one stored under layoutKey.
        val isCurrent = LayoutRegistry.layout == LayoutRegistry.layouts[LayoutRegistry.layoutKey]

        // Single letters are hidden on layouts listed in hideLetter
        val centerIsLetter = button.center?.length == 1 && button.center!![0].isLetter()
        // && binds before ||, so a center letter, or the hiddenLetter marker, is skipped only on
        // the current layout listed in hideLetter.
        if (!centerIsLetter && button.hiddenLetter != "<HideLet>" || !isCurrent || !hideLetter.contains(LayoutRegistry.layoutKey)) {
            textPaint.color = textColor
            // Numeric, phone and symbol layouts use larger center text. With kh 120 that is 60
            // (bold) or 40; other layouts use 40 (bold) or about 34.3.
            textPaint.textSize = if (LayoutRegistry.layout == LayoutRegistry.numericLayout ||
                LayoutRegistry.layout == LayoutRegistry.phoneLayout ||
                LayoutRegistry.layout == LayoutRegistry.symbolsLayout
            ) {
                if (bold) kh / 2.0f else kh / 3.0f
            } else {
                if (!bold) kh / 3.5f else kh / 3.0f
            }
            drawLabel(c, button.center ?: "", kw / 2 + keyLeft + padLeft + atEdge, kh / 2 + keyTop + atEdge)
        } else if (autoShift && isCurrent && hideLetter.contains(LayoutRegistry.layoutKey) && button.top == "<Shift>") {
            drawLabel(c, button.top!!, kw / 2 + keyLeft + padLeft + atEdge, kh / 2 + keyTop + atEdge)
        } else if (button.hiddenLetter == "<HideLet>") {
            drawLabel(c, button.hiddenLetter!!, kw / 2 + keyLeft + padLeft + atEdge, kh / 2 + keyTop + atEdge)
        }

        textPaint.color = colorText
        textPaint.textSize = if (bold) kh / 4.0f else kh / 4.5f

        val topLeftIsLetter = button.topLeft?.length == 1 && button.topLeft!![0].isLetter()
        if (!topLeftIsLetter || !isCurrent || !hideLetter.contains(LayoutRegistry.layoutKey)) {
            // Corner labels sit one fifth in from each edge: with kw 100, at keyLeft + 20 and
            // keyLeft + 80.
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
        // A hidden top letter leaves room only for a Shift center, and only under autoShift.
        if (topIsLetter && isCurrent && hideLetter.contains(LayoutRegistry.layoutKey)) {
            if (autoShift && isCurrent && hideLetter.contains(LayoutRegistry.layoutKey) && button.center == "<Shift>") {
                drawLabel(c, button.center!!, kw / 2 + keyLeft + padLeft + atEdge, kh / 5 + keyTop + atEdge)
            }
        } else {
            textPaint.color = colorText
            if (topIsLetter) textPaint.color = accentTextColor
            drawLabel(c, button.top ?: "", kw / 2 + keyLeft + padLeft + atEdge, kh / 5 + keyTop + atEdge)
        }

        // Unlike the letter checks, this does not depend on isCurrent.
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
        val regularCenter = center != null && !LayoutRegistry.accentNames.containsKey(center)

        if (!isCurrent || !hideLetter.contains(LayoutRegistry.layoutKey)) {
            // With a regular center, com labels sit near the edges: 0.4 × kw from the middle, 40
            // px for kw 100. Otherwise they sit kw / 16 from the middle.
            val comOffset = if (regularCenter) (kw - kw / 5) / 2 else kw / 16
            textPaint.color = colorText
            drawLabel(c, button.comLeft ?: "", kw / 2 + keyLeft - comOffset + padLeft + atEdge, kh / 2 + keyTop + atEdge)
            drawLabel(c, button.comRight ?: "", kw / 2 + keyLeft + comOffset + padLeft + atEdge, kh / 2 + keyTop + atEdge)
        }

        // These paint settings apply to the left and right labels below.
        if (regularCenter) {
            textPaint.color = accentTextColor
            textPaint.textSize = if (bold) kh / 4.0f else kh / 4.5f
        } else {
            textPaint.color = textColor
            textPaint.textSize = if (bold) kh / 3.0f else kh / 3.5f
        }

        val leftIsLetter = button.left?.length == 1 && button.left!![0].isLetter()
        if (!leftIsLetter || !isCurrent || !hideLetter.contains(LayoutRegistry.layoutKey)) {
            // The left label sits further in when a comLeft label also occupies that side.
            val leftOffset = if (regularCenter && button.comLeft == null) kw / 5 else kw / 4
            drawLabel(c, button.left ?: "", keyLeft + leftOffset + padLeft + atEdge, kh / 2 + keyTop + atEdge)
        }

        val rightIsLetter = button.right?.length == 1 && button.right!![0].isLetter()
        if (!rightIsLetter || !isCurrent || !hideLetter.contains(LayoutRegistry.layoutKey)) {
            val rightOffset = if (regularCenter && button.comRight == null) kw / 5 else kw / 4
            drawLabel(c, button.right ?: "", keyLeft + kw - rightOffset + padLeft + atEdge, kh / 2 + keyTop + atEdge)
        }
    }
}
