package app.bridge

import android.content.Context
import android.content.res.Resources
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import org.selvenia.hlider.keyboard.R

class KeyboardView @JvmOverloads constructor(
    context: Context,
) : View(context) {

    /**
     * Density comes from the system resources rather than this view's context, so it follows the
     * default display metrics.
     */
    val density = Resources.getSystem().displayMetrics.density
    var listener: ValueListener? = null

    // ── Geometry ───────────────────────────────────────────────────────────────
    var keyWidth = 0f
    var keyHeight = 0f
    /**
     * Two density-independent pixels, converted to pixels; at density 2.0 this is 4px.
     */
    val padding  = 2 * density

    // ── Dual-block ─────────────────────────────────────────────────────────────
    var position = 0
    var alignLandscape = 0
    var full = 0
    var fullModeLandscape = 0 
    var slide = 0
    var longTap = 0L 

    // ── Live state ─────────────────────────────────────────────────────────────
    lateinit var pointers: MutableMap<Int, FingerPosition>
    var viewWidth   = 0
    var heightPx  = 0

    var dragging = false
    var offsetX     = 0f
    var gapRight    = 0f

    // Modifier state
    var modifierStates = mutableMapOf<String, Boolean>() // label to active
    var isFullWidth = false
    var enterAction = 0
    var bold = false
    var doubleTap = false
    var arrows : String? = null


    // ── Colors & Style ─────────────────────────────────────────────────────────
    @JvmField
    var backgroundColor  = 0
    var hideHint         = false
    lateinit var keyStates: MutableMap<Int, Boolean>
    var hideCorrect = false
    var lastTouchTime: Long   = 0L    
    val backgroundPaint: Paint
    val textPaint: TextPaint

    val bounds = RectF()

    @JvmField
    val handler: Handler

    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) return
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
                                            

        // Clamped on every draw, so values set outside 0..60 never reach the next frame.
        lastTouchTime = lastTouchTime.coerceIn(0L, 60L)
        // Out-of-range values above the limit fall back to 3
        if (slide > 6) slide = 3 else if (slide < 1) slide = 1
        // Clamped to 0..1200 ms; 0 disables the long-press timer scheduled on touch down.
        longTap = longTap.coerceIn(0L, 1200L) 
        // Swap offsets if in landscape mode
        val isLandscape = viewWidth > heightPx
        val mode = if (isLandscape) fullModeLandscape else full
        val alignment = if (isLandscape) alignLandscape else position

        backgroundPaint.color = backgroundColor
        // When not dragging this resets offsetX to 0, so the right-alignment below subtracts
        // nothing.
        offsetX = if (mode == 2 && dragging) keyWidth/2 else 0f // Dynamic offset if dragging
        bounds.set(0f, keyHeight, viewWidth.toFloat(), heightPx.toFloat())
        canvas.drawRect(bounds, backgroundPaint)
        
        if (!dragging) {
            if (!isLandscape) offsetX = 0f
            when (alignment) {
                // Example: viewWidth 1000, keyWidth 150, padding 4 gives 500 - 754/2 = 123.
                0 -> offsetX = (viewWidth / 2f - (5f * keyWidth + 2 * padding) / 2f) // Center
                2 -> offsetX = (viewWidth - (5 * keyWidth + 2 * padding)) - offsetX  // Right
            }
            for (row in 0..2) {
                for (col in 0..4) drawKey(canvas, col, row, offsetX, 0)
            }
            for (index in 0..4) {
                drawOuterText(canvas, index, offsetX)
                drawInnerText(canvas, index, offsetX)
            }
            for ((_, finger) in pointers) {
                if (finger.encoderValue != null) drawFingerDot(canvas, finger, offsetX)
                drawFingerLine(canvas, finger, offsetX)
            }
            return
        }

        // Split layout: launcher icon between the left and right blocks
        val d = VectorDrawableCompat.create(context.resources, R.drawable.ic_launcher_foreground, null)
        if (d != null) {
            // BlendModeColorFilter needs API 29; older releases fall back to the PorterDuff
            // overload.
            if (Build.VERSION.SDK_INT >= 29) {
                val l = android.graphics.BlendModeColorFilter(colorButton, android.graphics.BlendMode.SRC_IN)
                d.colorFilter = l
            } else {
                d.setColorFilter(colorButton, PorterDuff.Mode.SRC_IN)
            }
            val cx = widthPx / 2
            val cy = (rowPx * 2.5f).toInt()
            val half = (rowPx).toInt() / 2
            d.setBounds(cx - half, cy - half, cx + half, cy + half)
            d.draw(canvas)
        }

        // Left block
        for (row in 0..2) {
            // The left block covers columns 0..2 and the right block 2..4, so column 2 appears in
            // both.
            for (col in 0..2) drawKey(canvas, col, row, offsetX, 1)
        }
        for (index in 0..2) {
            drawOuterText(canvas, index, offsetX)
            drawInnerText(canvas, index, offsetX)
        }
        for ((_, finger) in pointers) {
            // Each finger belongs to one block by its start x; exactly half the width counts as
            // left.
            if (finger.startX > viewWidth / 2) continue
            val encoder = finger.encoderValue
            // Dots are shown here only for encoder values whose remainder mod 5 is 0..2; the right
            // block shows 1..4.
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
            if (finger.startX <= viewWidth / 2) continue
            val encoder = finger.encoderValue
            if (encoder != null && encoder % 5 >= 1) {
                drawFingerDot(canvas, finger, gapRight)
            }
            drawFingerLine(canvas, finger, gapRight)
        }
    }


    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val idx = event.actionIndex
                val x = event.getX(idx)
                val y = event.getY(idx)
                val pid = event.getPointerId(idx)

                // A miss from keyAt becomes -1, which the 0..14 range check rejects.
                val keyIndex = keyAt(x, y, true) ?: -1
                if (keyIndex in 0..14) {
                    // Snap the finger to the centre of the touched key
                    val snapX = if (dragging && x > viewWidth / 2) {
                        (x - padding - gapRight) % keyWidth - keyWidth / 2
                    } else {
                        (x - padding - offsetX) % keyWidth - keyWidth / 2
                    }
                    // Distance of the touch from the key centre; with keyHeight 100 and padding 4,
                    // y = 230 gives 26 - 50 = -24.
                    val snapY = (y - padding) % keyHeight - keyHeight / 2
                    // Start and end sit on the key centre, and the offset keeps the real touch
                    // point. Block is 0 when not split, 1 for left and 2 for right.
                    val finger = FingerPosition(
                        startX    = x - snapX,
                        startY    = y - snapY,
                        endX      = x - snapX,
                        endY      = y - snapY,
                        offsetX   = snapX,
                        offsetY   = snapY,
                        path      = listOf(keyIndex),
                        block     = if (dragging) (if (x > viewWidth / 2) 2 else 1) else 0,
                        null, 0, false, false, null, 0f, 0f, 0, false
                    )
                    pointers[pid] = finger
                    val placed = pointers[pid]
                    if (placed != null) {
                        val cTyped = LayoutRegistry.layout.keys[placed.path[0]].center
                        val typedHasHint = cTyped != null && !LayoutRegistry.accentNames.containsKey(cTyped)
                        // endX plus offsetX recovers the raw touch x.
                        val relX = placed.endX + placed.offsetX - padding
                        var keyX = (relX - offsetX) % keyWidth
                        if (dragging && placed.endX > viewWidth / 2) {
                            keyX = (relX - gapRight) % keyWidth
                        }
                        // Set only when the centre label is null or an accent name: +1 for the
                        // key's right half, otherwise -1.
                        if (!typedHasHint) placed.hintPos = if (keyX > keyWidth / 2) +1 else -1
                    }
                    if (keyIndex in 0..14) {
                        val key = LayoutRegistry.layout.keys[keyIndex]
                        // A "<Touch>" key in full-width mode clears SHIFT, CTRL and ALT, and
                        // marking the finger as touch skips the long-press timer.
                        if (isFullWidth && (key.center?.equals("<Touch>") ?: false)) {
                            modifierStates.remove("SHIFT")
                            modifierStates.remove("CTRL")
                            modifierStates.remove("ALT")
                            finger.touch = true
                            playFeedback()
                            invalidate()
                        } else if (!hideHint) {
                            invalidate() 
                        }
                    }
                    if (longTap > 0 && !finger.touch) {
                        val r = DeferredCall(this, pid, 1)
                        finger.runnable = r
                        // The runnable is kept on the finger so cancelLongPress can remove it.
                        handler.postDelayed(r, longTap)
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until event.pointerCount)
                    onPointerMoved(event.getX(i), event.getY(i), event.getPointerId(i))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                onPointerUp(event.getPointerId(event.actionIndex))
            }
        }
        // Returning true for every event, null included, keeps the rest of the gesture coming to
        // this view.
        return true
    }


    /**
     * A null finger cancels the pending long press of every tracked pointer.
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
}
