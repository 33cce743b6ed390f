package app.bridge

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.View
import kotlin.math.abs

class KeyboardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

	lateinit var eventListener: ValueListener
	val density = Resources.getSystem().displayMetrics.density
	val padding = 2 * density
	
    var pointers: MutableMap<Int, FingerPosition> = HashMap()
	var modifierStates: Map<String, Boolean> = LinkedHashMap()
	var keyStates: Map<Int, Boolean> = LinkedHashMap()
	var hideDict: List<String> = emptyList()
	val candidates = ArrayList<String>()
	val altCandidates = ArrayList<String>()
	
	var dragging    = false
	var isFullWidth = false
	var enterAction = 0
	var bold	  	= false
	
	var doubleTap	 = false
	var arrowsOn	 = false
	var hideCorrect  = false
	
	var keyWidth   = 0f
	var keyHeight  = 0f
	var offsetX    = 0f
	var gapRight   = 0f
	var slide	   = 0
	var viewWidth  = 0
	
	/**
	 * Handles a finger lifting off the keyboard: reads the gesture path and sends the matching
	 * key or macro to the listener.
	 */
	fun onPointerUp(pointerId: Int) {
        // Returns quietly when the pointer is unknown, so a repeated lift for the same id sends
        // nothing.
        val pos = pointers[pointerId] ?: return
        // The snapshot is taken before the long press is cancelled and the pointer is dropped from
        // the map; everything below reads fp.
        val fp = pos.copy()
        cancelLongPress(pos)
        pointers.remove(pointerId)
        val path = fp.path
        // The path must hold at least the starting key, or this throws.
        val index = path[0]
        var cw = ""
        val button = LayoutRegistry.layout.buttons[index]
        val pathSize = path.size
        if (1 < pathSize) {
            var previousIndex = index
            for (i in 1..<pathSize) {
			
                val curIndex = path[i]
                val diff = previousIndex - curIndex
                previousIndex = curIndex
				// Keys sit in rows of five, so a step of 5 is one row up and 1 is one key left.
				// For example, path 7, 2, 3 gives "t" then "r", which is "tr". Steps with no entry
				// add nothing.
				cw += when (diff) {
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
        // Macros are looked up only for gestures of two or more letters, so a single step never
        // reaches them.
        if (cw.length > 1 && button.macros.containsKey(cw)) {
            val value = button.macros[cw]!!
            // Macro values shorter than three characters are sent with an "m:" prefix.
            eventListener.onFlagChanged(if (value.length < 3) "m:$value" else value, null)
        } else {
            if (doubleTap && path.size > 1) {
                val index2 = path[1]
                // Paths can hold indices off the grid, such as -3 from a top-row swipe up, so each
                // lookup is bounded to 0..14.
                if (index2 in 0..14) {
                    val button2 = LayoutRegistry.layout.buttons[index2]
                    val pair = when (cw) {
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
                    // Both values must be present. The pair is sent as two events and returns
                    // early, skipping feedback.
                    if (pair.first != "" && pair.second != "") {
                        eventListener.onFlagChanged(pair.first, null)
                        eventListener.onFlagChanged(pair.second, null)
                        return
                    }
                }
            }
            val diffX = fp.endX - fp.startX
            val diffY = fp.endY - fp.startY
            // The sound toggle key never plays feedback. Other keys play it only for a plain tap
            // or when the touch flag is set.
            if (
				button.left != "<SoundOn>" &&
				button.right != "<SoundOff>" &&
                (pathSize == 1 || fp.touch)
            ) {
                playFeedback()
            }
            if (pathSize == 1) {
                // The movement threshold is slide twelfths of a key. With keyWidth 120 and slide
                // 3, moving up to 30 px still counts as a tap.
                if (!(abs(diffX) > (keyWidth / 12) * slide) && !(abs(diffY) > (keyHeight / 12) * slide)) {
                    if (button.center != null) {
                        // Repeating the index gives a step of 0, which selects the center value
                        // below.
                        path.add(index)
                    } else {
                        val moved = fp.offsetX + fp.endX - padding - offsetX
                        val adjusted =
                            if (dragging && fp.endX > viewWidth / 2)
                                (fp.offsetX + fp.endX - padding - gapRight) % keyWidth
                            else
                                moved % keyWidth

                        // A key with no center resolves a tap by which half it ended in. With
                        // keyWidth 100 and adjusted 30, it takes index - 1 and so sends the left
                        // value.
                        path.add(if (adjusted < keyWidth / 2) index - 1 else index + 1)
                    }
                } else {
                    // a swipe within one key picks the neighbour in its main direction
                    val direction = if (abs(diffY) > abs(diffX)) {
                        // Screen y grows downward, so a negative diffY is an upward swipe to index
                        // - 5, which is the top value.
                        if (diffY < 0f) index - 5 else index + 5
                    } else if (diffX < 0f) index - 1 else index + 1
                    path.add(direction)
					invalidate()
                }
            }
            if (path.size == 2) {
                val next = path.last()
                // Swiping down from the bottom row (10..14) picks altCandidates[index - 10].
                // Swiping up from the top row picks candidates[index].
                if (index > 9 && index - next == -5) {
                    handleDictEntry(altCandidates, index - 10, false) 
                } else if (index < 5 && index - next == 5) {
                    if (hideDict.contains(LayoutRegistry.layoutId) && button.topBottom == "<HideDict>") {
                        eventListener.onFlagChanged("<HideDict>", null)
                    }
					handleDictEntry(candidates,index, true)
                } else {
                    val diff = index - next
                    var str = when (diff) {
                        -5 -> button.bottom ?: (button.center ?: "")
                        5  -> button.top ?: (button.center ?: "")
                        1  -> button.left ?: (button.center ?: button.bottom ?: button.top ?: "")
                       -1  -> button.right ?: (button.center ?: button.bottom ?: button.top ?: "")
						0  -> button.center ?: ""
                        else -> ""
                    }
					
					if(!hideCorrect) {
	                    // Unless hideCorrect is set, a left swipe that starts more than a fifth of
	                    // a key to the right takes the right neighbour's left value, and the
	                    // mirror case takes the left neighbour's right value.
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
					
                    // Touch-navigation tokens are sent only for a step of 0; any move clears them.
                    if (
                        index != next &&
						(str in arrayOf("<TouchNav>", "<TouchUp>", "<TouchDown>", "<TouchLeft>", "<TouchRight>", "<TouchHomeEnd>", "<TouchPage>"))
                    ) {
                        str = ""
                    }
                    if (str != "") {
                        eventListener.onFlagChanged(str, null)
                        // After a single character or space from a tap or one-key horizontal step,
                        // a secondary or known layout returns to its main layout. The layout key
                        // must exist in the chosen map, or the !! throws.
                        if ((str.length == 1 || str == "<Space>") &&
                            abs(diff) in arrayOf(0, 1) &&
                            (LayoutRegistry.isSecondaryLayout || LayoutRegistry.isKnownLayout) &&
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
                val index2 = path[1]
                val index3 = path[2]
                val previousIndex2 = path[pathSize - 2]
                val previousIndex3 = path[pathSize - 1]
                // Two-row swipes off the top or bottom row select dictionary candidates, the same
                // way one-row swipes do above.
                if (index > 9 && index - previousIndex3 == -10) {
                    handleDictEntry(altCandidates, index - 10, false)
                } else if (index < 5 && index - previousIndex3 == 10) {
                    if (hideDict.contains(LayoutRegistry.layoutId) && button.topBottom == "<HideDict>") {
                        eventListener.onFlagChanged("<HideDict>", null)
                    }
                    handleDictEntry(candidates,index, true)
                } else {
                    var str = ""
                    val diffCur = index - index2
					// Out and back over one neighbour, such as 7, 8, 7. Since the end key is the
					// start key and both steps mirror each other, the same side value is sent
					// twice.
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
					
                    if (path.size > 2) {
                        val diffFirst = index - index2
                        val diffSecond = index2 - index3
						
						// Each entry is the pair of the first two step sizes. mapOf keeps this
						// order, and the order decides which match wins.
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
							    value?.let { u2.g_2.D(it, "<AutoSp>", false, 2) } == true
							
							fun hasAutoSpReverse(value: String?): Boolean =
							    value?.let { u2.g_2.A(it, "<AutoSp>", false, 2) } == true
                            // the first entry matching either direction decides
                            val shouldInsertSpace =
                                when {
                                    // A forward match inserts a space only when the gesture
                                    // repeated (countRepeat > 0).
                                    diff[0] == diffFirst && diff[1] == diffSecond &&
                                        when (key) {
                                            "tl" -> hasAutoSpForward(button.topLeft)
                                            "tr" -> hasAutoSpForward(button.topRight)
                                            "bl" -> hasAutoSpForward(button.bottomLeft)
                                            "br" -> hasAutoSpForward(button.bottomRight)
                                            else -> false
                                        } -> fp.countRepeat > 0
                                    // A reverse match whose value carries <AutoSp> always yields
                                    // true, because its key test matches its own branch.
                                    diff[0] == diffSecond && diff[1] == diffFirst->
                                        when (key) {
                                            "t2" -> if (!fp.isLongEncoder && hasAutoSpReverse(button.top2)) (key == "t2" || fp.countRepeat > 0) else null
                                            "b2" -> if (!fp.isLongEncoder && hasAutoSpReverse(button.bottom2)) (key == "b2" || fp.countRepeat > 0) else null
                                            "tl" -> if (hasAutoSpReverse(button.topLeft)) (key == "tl" || fp.countRepeat > 0) else null
                                            "tr" -> if (hasAutoSpReverse(button.topRight)) (key == "tr" || fp.countRepeat > 0) else null
                                            "bl" -> if (hasAutoSpReverse(button.bottomLeft)) (key == "bl" || fp.countRepeat > 0) else null
                                            "br" -> if (hasAutoSpReverse(button.bottomRight)) (key == "br" || fp.countRepeat > 0) else null
                                            else -> null
                                        }
                                    else -> null
                                }

                            // Null means keep searching. Any Boolean, even false, ends the search.
                            if (shouldInsertSpace != null) {
                                if (shouldInsertSpace) {
                                    eventListener.onFlagChanged(" ")
                                }
                                break
                            }
                        }
                    }
                    // variant and extra apply to one multi-key gesture only. They replace the
                    // display name only while it still shows layoutKey, and are then cleared.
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
}
