package app.bridge

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextPaint
import android.view.View

class KeyboardView : View {

    lateinit var pointers: MutableMap<Int, FingerPosition>
    val density = resources.displayMetrics.density
    var keyWidth = 0f
    var keyHeight = 0f
    var autoRepeatCount = 0

    lateinit var iconPaths: MutableMap<String, Array<String>>
    lateinit var textPaint: TextPaint
    lateinit var pathPaint: Paint
    lateinit var fingerLinePaint: Paint
    lateinit var borderPaint: Paint
    lateinit var dotPaint: Paint
    lateinit var altCandidates: ArrayList<String>
    lateinit var candidates: ArrayList<String>

    /**
     * Two density-independent pixels, converted to screen pixels.
     */
    val padding = 2 * density
    val bounds = RectF()
    var listener: OnKeyboardActionListener? = null
    var packageKey = ""

    var allCaps = false
    var textColor = 0
    var accentTextColor = 0
    var colorPath = 0
    var hideHint = false
    var isLongPress = false
    var autoShift = false
    var hidePath = false
    var bold = false
    var doubleTap = false
    var arrowsOn = false

    fun mapToUpperCase(str: String): String {
        // Mapping runs per character, so the result always has the input's length. Letters not
        // listed fall back to uppercaseChar.
        return str.map {
            when (it) {
                'š' -> 'Š'; 'đ' -> 'Đ'; 'ž' -> 'Ž'; 'ć' -> 'Ć'; 'è' -> 'È'
                'ê' -> 'Ê'; 'ę' -> 'Ę'; 'à' -> 'À'; 'ă' -> 'Ă'
                'á' -> 'Á'; 'å' -> 'Å'; 'ã' -> 'Ã'; 'ä' -> 'Ä'; 'ė' -> 'Ė'
                'ẽ' -> 'Ẽ'; 'ẻ' -> 'Ẻ'; 'ễ' -> 'Ễ'; 'é' -> 'É'; 'ố' -> 'Ố'
                'ỗ' -> 'Ỗ'; 'ồ' -> 'Ồ'; 'ỏ' -> 'Ỏ'; 'õ' -> 'Õ'; 'ọ' -> 'Ọ'
                'ơ' -> 'Ơ'; 'ớ' -> 'Ớ'; 'ộ' -> 'Ộ'; 'ờ' -> 'Ờ'; 'ỡ' -> 'Ỡ'
                'ợ' -> 'Ợ'; 'ạ' -> 'Ạ'; 'ẳ' -> 'Ẳ'; 'ẵ' -> 'Ẵ'
                'ẫ' -> 'Ẫ'; 'ậ' -> 'Ậ'; 'ằ' -> 'Ằ'; 'ứ' -> 'Ứ'; 'ự' -> 'Ự'
                'ữ' -> 'Ữ'; 'ử' -> 'Ử'; 'ừ' -> 'Ừ'
                else -> it.uppercaseChar()
            }
        }.joinToString("")
    }

    class FingerPosition {
        var pos = 0
        var hintPos = 0
        var encoder: Int? = null
        var encoderX = 0f
        var encoderY = 0f
        var touch = false
        var x = 0f
        var y = 0f
        var timestamp = 0L
        var last = false
        var path = ArrayList<Int>()
    }

    fun drawFingerDot(canvas: Canvas, finger: FingerPosition, mark: Float) {
        val encoder = finger.encoder ?: return
        // encoder is read as a cell on the 5-column grid, at column encoder % 5 and row encoder /
        // 5. Column 4 draws nothing.
        val lr = (encoder % 5).toFloat()
        if (lr >= 4) return
        val ud = (encoder / 5).toFloat()

        if (!hidePath) {
            borderPaint.color = colorPath
            borderPaint.strokeWidth = keyHeight / 8
            // The ring is shifted one column right and two rows down. For example, encoder 7 is
            // centred at 3 key widths and 3 key heights, plus padding and mark.
            canvas.drawCircle(
                (1 + lr) * keyWidth + padding + mark + 0f,
                (ud + 2) * keyHeight + padding + 0f,
                keyHeight / 2, borderPaint)
        }

        // The dot sits encoderX, encoderY from the ring centre and is skipped when either offset
        // is exactly zero.
        if (finger.encoderX != 0f && finger.encoderY != 0f) {
            dotPaint.color = colorPath
            canvas.drawCircle(
                (lr + 1) * keyWidth + padding + mark + finger.encoderX + 0f,
                (ud + 2) * keyHeight + padding + finger.encoderY + 0f,
                keyHeight / 6, dotPaint)
        }
    }

    // Draws an icon described by space-separated commands: SVG-like moves, lines, curves and arcs
    // (upper case absolute, lower case relative), plus R rotation, T translation, F fill mode,
    // S scale, W stroke width and O circle.
    fun drawSymbolPath(canvas: Canvas, symbolPath: String, x: Float, y: Float, underline: Boolean) {
        // Half the icon box. For example, keyHeight 90 gives w = 10, or 11.25 when bold, so the
        // box is 20 px wide and centred on x, y.
        val w = keyHeight / (if (bold) 4f else 4.5f) / 2f
        if (this.iconPaths.containsKey(symbolPath)) {
            for (path in this.iconPaths[symbolPath]!!) {

                // Every string in the array is its own sub-path with fresh state: origin at the
                // box's top-left, scale of one unit, stroke only, width 2 units and no rotation.
                val x0 = x - w
                val y0 = y - w
                // Icons use a 24-unit grid, so 24 * unit spans the 2w box.
                val unit = w / 12
                var xBase = x0
                var yBase = y0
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
                // Tokens split on single spaces. An unknown or empty token is skipped, but a
                // command missing arguments throws NoSuchElementException and a bad number throws
                // NumberFormatException, and neither is caught here.
                val tokens = path.split(' ').iterator()

                while (tokens.hasNext()) {
                    val token = tokens.next()
                    if (token == "R") {
                        // R takes an angle in degrees and a pivot in plain units from the final
                        // base. S does not scale the pivot.
                        rotation = tokens.next().toFloat()
                        cx = tokens.next().toFloat()
                        cy = tokens.next().toFloat()
                    } else if (token == "T") {
                        // T moves the base in plain units, ignoring S.
                        xBase = LinearFloatParser.parseScaled(tokens.next(), unit, xBase)
                        yBase = LinearFloatParser.parseScaled(tokens.next(), unit, yBase)
                    } else if (token == "F") {
                        fill = tokens.next().toInt()
                    } else if (token == "S") {
                        // S multiplies the scale for every later coordinate and radius in this
                        // sub-path, and repeated S tokens compound.
                        s *= tokens.next().toFloat()
                    } else if (token == "W") {
                        strokeWidth = tokens.next().toFloat()
                    } else if (token == "M") {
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
                        // The oval is given by two corners, and the last point becomes the far
                        // corner, not the end of the arc.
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
                        // After closing, relative commands continue from the last move point.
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
                        // The last point becomes the circle's centre.
                        pathObj.addCircle(lastX, lastY, radius, android.graphics.Path.Direction.CW)
                    }
                }

                // Width is in icon units. For example, the default 2 with unit 0.83 gives about
                // 1.7 px.
                pathPaint.strokeWidth = strokeWidth * unit
                pathPaint.style = Paint.Style.STROKE
                pathPaint.color = textColor
                // fill 0 strokes and -1 fills and strokes. Any other value fills, and 2 and 3 also
                // replace the text colour.
                if (fill != 0) {
                    pathPaint.style = if (fill == -1) Paint.Style.FILL_AND_STROKE else Paint.Style.FILL
                    if (fill == 2) {
                        pathPaint.color = Color.parseColor("#FFFF00")
                    } else if (fill == 3) {
                        pathPaint.color = Color.parseColor("#AAAAAA")
                    }
                }
                // This comes after the colour because setting a colour also replaces the alpha. 37
                // of 255 leaves about 15% opacity.
                if (underline) {
                    pathPaint.alpha = 37
                }
                // save and restore keep the rotation from reaching later drawing on this canvas.
                if (rotation != 0f) {
                    canvas.save()
                    canvas.rotate(rotation, cx * unit + xBase, cy * unit + yBase)
                    canvas.drawPath(pathObj, pathPaint)
                    canvas.restore()
                } else {
                    canvas.drawPath(pathObj, pathPaint)
                }
            }
        }
    }

    fun drawInnerText(canvas: Canvas, i: Int, xMark: Float) {
        // Only the first five alternatives have slots. A higher i or a shorter list draws nothing.
        if (i >= this.altCandidates.size || i >= 5) return
        // Any exception leaves this label undrawn and is not passed on.
        try {
            val bounds = Rect()
            textPaint.textSize = keyHeight / 5
            textPaint.color = if (autoRepeatCount == 0) textColor else accentTextColor

            // A leading '+' underlines the label and is still drawn. Any '=' strikes the label
            // through and is removed, and '.' is shown as a middle dot.
            val hasPlus = altCandidates[i].startsWith("+")
            val hasEqual = altCandidates[i].contains("=")
            var str = altCandidates[i].replace(".", "·")
            str = str.replace("=", "")

            // allCaps capitalises every letter, while a long press or auto-shift capitalises only
            // the first.
            if (allCaps) {
                str = mapToUpperCase(str)
            } else if (str.isNotEmpty() && (isLongPress || autoShift)) {
                str = mapToUpperCase(str.substring(0, 1)) + str.substring(1)
            }

            textPaint.getTextBounds(str, 0, str.length, bounds)
            val maxWidth = keyWidth - padding * 2
            // Shrinks the label to fit. For example, keyHeight 100 gives size 20, and text 150 px
            // wide in a 100 px slot drops to about 13.3.
            if (bounds.width().toFloat() > maxWidth) {
                textPaint.textSize = keyHeight / 5 * (maxWidth / bounds.width().toFloat())
            }
            // ascent is negative, so subtracting this half-height centres the text vertically on
            // the target line.
            val f = (textPaint.ascent() + textPaint.descent()) / 2.0f
            if (hasEqual) {
                textPaint.isStrikeThruText = true
            } else if (hasPlus) {
                textPaint.isUnderlineText = true
            }
            var offset = 0f
            // Inner slot i matches path index i + 10. When any finger's path passes it, the label
            // moves down and right by padding.
            if (!hideHint) {
                for (finger in pointers.values) {
                    if (finger.path.contains(i + 10)) { offset = padding; break }
                }
            }
            canvas.drawText(
                str,
                (keyWidth * i + padding + (keyWidth / 2.0f)) + xMark + offset,
                (keyHeight * 4 + padding - (keyHeight / 6) - f) + offset,
                textPaint)
            // textPaint is shared, so the decoration is turned off before the next label.
            if (hasEqual) {
                textPaint.isStrikeThruText = false
            } else if (hasPlus) {
                textPaint.isUnderlineText = false
            }
        } catch (e: Exception) {
        }
    }

    fun drawOuterText(canvas: Canvas, i: Int, xMark: Float) {
        // Only the first five candidates have slots.
        if (i >= this.candidates.size || i >= 5) return
        try {
            val bounds = Rect()
            textPaint.textSize = keyHeight / 5
            textPaint.color = if (autoRepeatCount == 0) textColor else accentTextColor

            var str = candidates[i].replace(".", "·")
            if (allCaps) {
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
                    // Outer slot i matches path index i.
                    if (finger.path.contains(i)) { offset = padding; break }
                }
            }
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
        if (hidePath) return
        // Fingers with an encoder or a plain touch get no trail; drawFingerDot draws the encoder
        // ones.
        if (finger.encoder != null || finger.touch) return
        fingerLinePaint.color = colorPath
        fingerLinePaint.strokeWidth = keyHeight / 8
        val path = Path()
        // path must hold at least one index, or this throws. Index n sits at column n % 5 and row
        // n / 5. For example, 7 is column 2, row 1, and its centre is drawn at 2.5 key widths
        // across and 2.5 key heights down, because rows start one key down.
        var idx0 = finger.path[0]
        val pXMove = idx0 % 5.0f
        val pYMove = (idx0 / 5).toFloat()
        var lastX = (pXMove + 0.5f) * keyWidth + padding + xMark + 0f
        var lastY = (pYMove + 1.5f) * keyHeight + padding + 0f
        path.moveTo(lastX, lastY)
        // The first stroke runs from the first key's centre half a key toward the second key. A
        // difference of 1 means the next key is to the left, and 5 means it is one row up.
        if (finger.path.size > 1) {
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

        val length = finger.path.size
        if (1 < length) {
            var i = 1
            // Each pass looks at the previous key (idx0), the current key (idxI) and the next one
            // (idxINext, -100 when there is none). Going straight on adds a full key, a turn draws
            // a quarter curve that ends half a key toward the next key, and a reversal goes out
            // half a key and back. The last key ends at its centre and stops the loop.
            l@ while (true) {
                val j = i + 1
                val idxI = finger.path[i]
                val idxINext = if (i < finger.path.size - 1) finger.path[i + 1] else -100
                // A step to anything other than a direct neighbour ends the trail here.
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
                // Slide the window on by one key. The loop ends once the current key is the last
                // in the path.
                if (j >= length) break@l
                else { idx0 = idxI; i = j }
            }
        }

        canvas.drawPath(path, fingerLinePaint)
    }
}
