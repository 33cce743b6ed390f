package app.bridge

import android.content.res.Resources
import android.os.Handler
import android.view.View
import kotlin.math.abs
import kotlin.math.sqrt

class KeyboardView : View {

    lateinit var eventListener: ValueListener
    var keyWidth = 0f
    var offsetX = 0f
    var keyHeight = 0f
    var gapRight = 0f
    var dragging = false
    var isFullWidth = false
    var enterAction = 0
    var hideHint = false
    var hidePath = false
    val density = Resources.getSystem().displayMetrics.density
    val padding = 2 * density
    var keyFlags: MutableMap<String, Boolean> = LinkedHashMap()
    var indexFlags: MutableMap<Int, Boolean>
    var toggled = false
    var slide = 0
    var longTap = 0L
    var viewWidth = 0
    var pointers: MutableMap<Int, FingerPosition>
    val touchHandler: Handler

    // Tracks a moving pointer: turns its path over the keys into touch key events for the listener.
    fun onPointerMoved(x: Float, y: Float, pointerId: Int) {
        val finger = pointers[pointerId] ?: return
        // The end point is kept relative to the finger's own offset, so shifting the offset in
        // encoder mode also moves the key the finger is read as being on.
        finger.endX = x - finger.offsetX
        finger.endY = y - finger.offsetY
        // A move off every key is dropped entirely, including the encoder update.
        val keyIndex = keyIndexAt(finger.endX, finger.endY) ?: return

        // Edge slide.
        finger.encoder?.let { enc ->
            var theCx = padding + keyWidth * ((enc % 5) + 1) + finger.offsetX + offsetX
            // On the right half while dragging, the centre shifts by gapRight in place of offsetX.
            if (dragging && x > viewWidth / 2) theCx += gapRight - offsetX
            val theCy = padding + keyHeight * (2 + enc / 5) + finger.offsetY
            val distX = x - theCx
            val distY = y - theCy
            // distFact is the pointer's distance in units of half a key height. At exactly 1 the
            // offsets stay put; farther out, the centre is pulled toward the pointer, and closer
            // in it is pushed away.
            var distFact = sqrt(distY * distY + distX * distX) / (keyHeight / 2f)
            finger.offsetX += distX * (distFact - 1)
            finger.offsetY += distY * (distFact - 1)
            // Dividing by distFact always gives a vector of length keyHeight / 2 pointing from the
            // centre to the pointer.
            finger.encoderX = distX / distFact
            finger.encoderY = distY / distFact
        }
        // Swipe hint logic.
        if (finger.path.last() != keyIndex) {
            // A pending long press is restarted with twice the delay on each key change, but only
            // outside touch mode.
            if (finger.runnable != null) {
                touchHandler.removeCallbacks(finger.runnable!!)
                finger.runnable = null
                if (!finger.touch) {
                    finger.runnable = DeferredCall(this, pointerId, 0)
                    touchHandler.postDelayed(finger.runnable!!, longTap * 2)
                }
            }
            if (finger.touch) {
                // Touch mode: report the touch modifier keys passed over.
                val eP = finger.path.last()
                val navKeys = listOf("<Touch>", "<TouchAlt>", "<TouchCtrl>",
                    "<TouchShift>", "<TouchAS>", "<TouchCS>")
                // Only indices 0..14 are looked up in the layout. A touch modifier key reports
                // once when left and once when entered.
                if (eP in 0..14) {
                    val kr = LayoutRegistry.currentLayout().keys()[eP]
                    if (kr.center != null && kr.center!! in navKeys) {
                        eventListener.onValueChanged(kr.center!!)
                    }
                }
                if (keyIndex in 0..14) {
                    val kr = LayoutRegistry.currentLayout().keys()[keyIndex]
                    if (kr.center != null && kr.center!! in navKeys) {
                        eventListener.onValueChanged(kr.center!!)
                    }
                    invalidate()
                }
                // In touch mode the path only grows, and no swipe shape is matched.
                finger.path.add(keyIndex)
                playFeedback()
                return
            }
            // Skipped keys are filled in so later shape checks see only steps of 1 or 5. A
            // diagonal step (4 or 6) or a two-row jump (10) first inserts the key one row toward
            // the target. For example, 2 to 8 records 2, 7, 8.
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
            // The first key never gives feedback here; only later steps do.
            if (finger.path.size > 1) playFeedback()

            // Navigation gesture recognition.
            if (finger.path.size == 2) {
                val first = finger.path[0]; val second = finger.path[1]
                val kr = LayoutRegistry.currentLayout().keys()[first]
                val navDirs = arrayOf("<TouchNav>", "<TouchUp>", "<TouchDown>",
                    "<TouchLeft>", "<TouchRight>")
                when {
                    kr.center in navDirs -> {
                        eventListener.onValueChanged(when (first - second) {
                            +1 -> "<TouchLeft>"
                            -1 -> "<TouchRight>"
                            -5 -> "<TouchDown>"
                            +5 -> "<TouchUp>"
                            else -> ""
                        })
                    }
                    kr.center == "<TouchHomeEnd>" -> {
                        // Left and up give Home, right and down give End.
                        eventListener.onValueChanged(when (first - second) {
                            +1 -> "<TouchHome>"
                            -1 -> "<TouchEnd>"
                            -5 -> "<TouchEnd>"
                            +5 -> "<TouchHome>"
                            else -> ""
                        })
                    }
                    kr.center == "<TouchPage>" -> {
                        // Only a move down gives PageDown; every other direction gives PageUp.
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
                    val kr = LayoutRegistry.currentLayout().keys()[path0]
                    // The diagonal from path1 to path[3] picks the corner hint. For example, +6
                    // means path[3] lies up-left of path1.
                    when (path1 - ePath3) {
                        +6 -> hint = kr.topLeft ?: ""
                        +4 -> hint = kr.topRight ?: ""
                        -4 -> hint = kr.bottomLeft ?: ""
                        -6 -> hint = kr.bottomRight ?: ""
                    }
                    if (hint != "") finger.longEncoder = true
                    if (hint != "") {
                        hint = hint.replace("<AutoSp>", "")
                        // A trailing <Space> is dropped unless the hint also starts with one.
                        // replace removes every <Space>, not just the last.
                        if (!hint.startsWith("<Space>") && hint.endsWith("<Space>")) {
                            hint = hint.replace("<Space>", "")
                        }
                    }
                    val path2c = finger.path[finger.path.size - 3]
                    // A repeat fires only when the key two steps back is diagonal to the current
                    // one, which happens once per quarter turn of steady circling.
                    if (abs(path2c - path3) !in listOf(4, 6)) return
                    // The smallest of the four corner keys is the one the encoder centre above is
                    // computed from.
                    if (finger.path.size > 5) finger.encoder = listOf(path1, path2, ePath3, path1 + ePath3 - path2).minOrNull()
                    // Each forward quarter turn raises countRepeat. While it is positive, a
                    // matching step undoes one repeat instead of emitting the hint.
                    if (matchesPath(path1, path2, ePath3, path2b, path3)) {
                        hint = when {
                            finger.countRepeat > 0 && hint == "<WordLeft>" -> "<WordRight>"
                            finger.countRepeat > 0 && hint == "<WordRight>" -> "<WordLeft>"
                            finger.countRepeat > 0 && hint.endsWith("<Left>") -> {
                                eventListener.onValueChanged("<Right>", true)
                                // This sends <Right>, then removes the hint's text less the six
                                // characters of "<Left>". For example, "()<Left>" gives two <Bsp>.
                                for (i in 0 until hint.length - 6) eventListener.onValueChanged("<Bsp>", null)
                                finger.countRepeat--; ""
                            }
                            finger.countRepeat > 0 -> {
                                // One <Bsp> per character of the hint, so "ab" sends two.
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
                    if (abs(path0 - path1) in listOf(1, 5) &&
                        abs(path0 - path2) in listOf(4, 6) &&
                        path3 in listOf(path0, path1, path2, path0 + path2 - path1)) {
                        cancelLongPress(finger)
                        // Corner swipe gestures.
                        var hint = ""; var turn: Boolean? = null
                        if ((abs(path0 - path2) == 4 || abs(path0 - path2) == 6))
                            // turn is true when the first leg goes left or the second goes right.
                            // For example, 7→6→1 and 7→2→3 give true, and 7→8→3 gives false.
                            turn = path0 - path1 == 1 || path1 - path2 == -1

                        // Navigation gesture detection.
                        val kr = LayoutRegistry.currentLayout().keys()[path0]
                        hint = when {
                            kr.center in listOf("<TouchNav>", "<TouchUp>", "<TouchDown>",
                                "<TouchLeft>", "<TouchRight>") -> when (path0 - path1) {
                                1 -> "<TouchLeft>"
                                -1 -> "<TouchRight>"
                                5 -> "<TouchUp>"
                                -5 -> "<TouchDown>"
                                else -> ""
                            }
                            kr.center == "<TouchHomeEnd>" -> when (path0 - path1) {
                                1 -> "<TouchHome>"
                                -1 -> "<TouchEnd>"
                                5 -> "<TouchHome>"
                                -5 -> "<TouchEnd>"
                                else -> ""
                            }
                            kr.center == "<TouchPage>" -> when (path0 - path1) {
                                1 -> "<TouchPageUp>"
                                -1 -> "<TouchPageUp>"
                                5 -> "<TouchPageUp>"
                                -5 -> "<TouchPageDown>"
                                else -> ""
                            }
                            else -> when (path0 - path2) {
                                4 -> kr.cornerTopRight ?: kr.top ?: kr.center ?: ""
                                6 -> kr.cornerTopLeft ?: kr.top ?: kr.center ?: ""
                                -4 -> kr.cornerBottomLeft ?: kr.bottom ?: kr.center ?: ""
                                -6 -> kr.cornerBottomRight ?: kr.bottom ?: kr.center ?: ""
                                else -> ""
                            }
                        }
                        if (hint.contains("<AutoSp>")) hint = hint.replace("<AutoSp>", "")

                        val path1b = finger.path[finger.path.size - 3]
                        // The same quarter-turn check as for the loop gates repeats of corner
                        // swipes.
                        if (abs(path1b - path3) !in listOf(4, 6)) return
                        if (finger.path.size > 4) finger.encoder = listOf(path0, path1, path2, path0 + path2 - path1).minOrNull()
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
                                finger.countRepeat > 0 && hint == "<Tab>" && !LayoutRegistry.isSpecialLayout() -> { turn = true; finger.countRepeat--; "<Undo>" }
                                // <Del> clears every pending repeat at once, unlike <Tab>, which
                                // undoes one.
                                finger.countRepeat > 0 && hint == "<Del>" -> { turn = true; finger.countRepeat = 0; "<Undo>" }
                                // Multi-character hints are re-sent with the turn flag flipped.
                                finger.countRepeat > 0 && hint.length > 2 -> { turn = turn?.not(); hint }
                                finger.countRepeat > 0 -> { finger.countRepeat--; "<Bsp>" }
                                else -> ""
                            }
                            finger.isReverse = true
                        } else { finger.countRepeat++ }
                        hint = when {
                            // Language and phone variants apply only to the first corner, at path
                            // size 3.
                            hint == "<Lang>" && finger.path.size == 3 -> if (turn == true) "<LangEnd>" else "<LangStart>"
                            hint == "<Num>" && finger.path.size == 3 && turn == false && LayoutRegistry.isPrimaryLayout() -> "<Phone>"
                            // Switching to touch mode restarts the path at the current key, so
                            // later moves take the touch branch.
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
                        val kr = LayoutRegistry.currentLayout().keys()[path0]
                        val navDirs = arrayOf("<TouchNav>", "<TouchUp>", "<TouchDown>",
                            "<TouchLeft>", "<TouchRight>")
                        if (kr.center in navDirs) {
                            eventListener.onValueChanged(when (path0 - path1) {
                                +1 -> "<TouchLeft>"
                                -1 -> "<TouchRight>"
                                5 -> "<TouchUp>"
                                -5 -> "<TouchDown>"
                                else -> ""
                            })
                        } else if (kr.center == "<TouchHomeEnd>") {
                            eventListener.onValueChanged(when (path0 - path1) {
                                1 -> "<TouchHome>"
                                -1 -> "<TouchEnd>"
                                5 -> "<TouchHome>"
                                -5 -> "<TouchEnd>"
                                else -> ""
                            })
                        } else if (kr.center == "<TouchPage>") {
                            eventListener.onValueChanged(when (path0 - path1) {
                                1 -> "<TouchPageUp>"
                                -1 -> "<TouchPageUp>"
                                5 -> "<TouchPageUp>"
                                -5 -> "<TouchPageDown>"
                                else -> ""
                            })
                        } else if (finger.path.size == 3 && path0 == path3) {
                            val hint = when {
                                // An exact down-and-back or up-and-back prefers bottomTop or
                                // topBottom and then ends the pointer.
                                path1 - path0 == 5 -> kr.bottomTop ?: ""
                                path1 - path0 == -5 -> kr.topBottom ?: ""
                                else -> ""
                            }
                            if (hint != "") {
                                eventListener.onValueChanged(hint)
                                // Dropping the pointer makes every later move return early at the
                                // lookup of pointers.
                                pointers.remove(pointerId)
                            } else {
                                val value = when {
                                    path1 - path0 == 5 -> kr.bottom ?: kr.center ?: ""
                                    path1 - path0 == -5 -> kr.top ?: kr.center ?: ""
                                    else -> ""
                                }
                                // The value is normally sent twice. <Enter> is sent once when
                                // enterAction is 2, 3 or 4.
                                eventListener.onValueChanged(value)
                                if (value != "<Enter>" || enterAction !in listOf(3, 2, 4)) {
                                    eventListener.onValueChanged(value)
                                }
                            }
                        } else if (finger.path.size > 3) {
                            val d = path1 - path0
                            val value = when {
                                d == 5 -> kr.bottom ?: kr.center ?: ""
                                d == -5 -> kr.top ?: kr.center ?: ""
                                else -> ""
                            }
                            eventListener.onValueChanged(value)
                            // A four-key path that came back to path1 sends the value a second
                            // time.
                            if (finger.path.size == 4 && path1 == path3 && path0 != path2) {
                                eventListener.onValueChanged(value)
                            }
                        }
                    } else if (abs(path0 - path1) == 1 && abs(path1 - path2) == 1 &&
                        (path3 == path0 && path2b == path1 || path2b == path0 && path3 == path1) &&
                        finger.encoder == null) {
                        // Horizontal back-and-forth swipe.
                        cancelLongPress(finger)
                        val kr = LayoutRegistry.currentLayout().keys()[path0]
                        if (kr.center !in listOf("<TouchNav>", "<TouchUp>", "<TouchDown>",
                                "<TouchLeft>", "<TouchRight>")) {
                            if (kr.center == "<TouchHomeEnd>") {
                                eventListener.onValueChanged(when (path0 - path1) {
                                    +1 -> "<TouchHome>"
                                    -1 -> "<TouchEnd>"
                                    5 -> "<TouchHome>"
                                    -5 -> "<TouchEnd>"
                                    else -> ""
                                })
                            } else if (kr.center == "<TouchPage>") {
                                eventListener.onValueChanged(when (path0 - path1) {
                                    1 -> "<TouchPageUp>"
                                    -1 -> "<TouchPageUp>"
                                    5 -> "<TouchPageUp>"
                                    -5 -> "<TouchPageDown>"
                                    else -> ""
                                })
                            } else if (finger.path.size > 3) {
                                val next = when (path0 - path1) {
                                    -1 -> kr.right ?: kr.center ?: ""
                                    +1 -> kr.left ?: kr.center ?: ""
                                    else -> ""
                                }
                                eventListener.onValueChanged(next)
                                // A four-key horizontal bounce sends the value three times in all.
                                if (finger.path.size == 4) {
                                    eventListener.onValueChanged(next)
                                    eventListener.onValueChanged(next)
                                }
                            }
                        } else {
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
                // The dominant axis wins, and a tie counts as horizontal. ±2 marks horizontal and
                // ±5 vertical.
                if (abs(finger.endX - finger.startX) >= abs(finger.endY - finger.startY)) {
                    finger.hintPos = if (finger.endX - finger.startX > 0) 2 else -2
                } else {
                    finger.hintPos = if (finger.endY - finger.startY > 0) 5 else -5
                }
                invalidate()
                return
            }
            // Without an encoder, staying on the same key needs no redraw.
            if (finger.encoder == null) return
        }
        invalidate()
    }

}
