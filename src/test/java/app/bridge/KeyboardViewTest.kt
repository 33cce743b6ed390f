/*
 * Drives a real KeyboardView under Robolectric. Each test writes settings through ConfStore,
 * builds and measures the view, then feeds it synthetic MotionEvents placed from the view's own
 * padding, keyWidth and keyHeight, and compares what a Recorder collects. Key indices count a
 * five-column grid from the top-left, so key 12 is the middle of the third row. The long-press
 * test advances the main looper so the view's timer can fire between touches.
 */
package app.bridge

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.VibrationEffect
import android.os.vibrator.StepSegment
import android.view.MotionEvent
import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVibrator
import java.time.Duration
import kotlin.math.sqrt

/** The amplitude of the last one-shot vibration, as Robolectric's vibrator recorded it. */
fun lastVibrationAmplitude() = (ShadowVibrator::class.java.getDeclaredField("vibrationEffectSegments")
    .apply { isAccessible = true }.get(null) as List<*>).filterIsInstance<StepSegment>().last().amplitude

/** Records what the view sends, as "F:" onFlagChanged, "V:" onValueChanged and "R:" onValueRemoved. */
class Recorder : ValueListener {
    /**
     * Filled in call order, so assertions compare whole sequences; events() empties it.
     */
    val events = mutableListOf<String>()
    /**
     * A null flag adds nothing, so a tap records "F:q", while onFlagChanged("<Del>", false)
     * records "F:<Del>:false".
     */
    override fun onFlagChanged(value: String, flag: Boolean?) { events += "F:$value" + (flag?.let { ":$it" } ?: "") }
    override fun onValueChanged(value: String, flag: Boolean?) { events += "V:$value" + (flag?.let { ":$it" } ?: "") }
    override fun onValueRemoved(value: String) { events += "R:$value" }
}

/** A layout for gestures: key 7 has four sides, key 8 is a two-letter cell, key 12 has codes and macros. */
const val TEST_LAYOUT = "T: Test\n|a|b|c|d|e|\n||||||\n|||1 2 3|||\n|f|g|p q r|ab cd|x y|\n|||4 5 6|||\n" +
    "|||7 8 9|||\n|h|v w x|s t u  t2:T2 tb:TB bt:BT lp:LP t2l:TL2 rrl:MAC lr:mc|j|k|\n"

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class KeyboardViewTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val recorder = Recorder()
    private var time = 0L

    /**
     * Settings are written before the view is constructed, and the tests read them off the view
     * right after. UNSPECIFIED specs let the view pick its own size, 400 by 264 px under this
     * class's config.
     */
    private fun view(vararg settings: Pair<String, String>): KeyboardView {
        for ((name, value) in settings) ConfStore.setConfValue(context, name, value)
        return KeyboardView(context).apply {
            eventListener = recorder
            measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        }
    }

    /**
     * Layouts T with TEST_LAYOUT as the Editor text puts the single test layout in use; extra
     * settings are written after these two.
     */
    private fun testView(vararg settings: Pair<String, String>) =
        view("Layouts" to "T", "Editor" to TEST_LAYOUT, *settings)

    /**
     * The column is key % 5, so key 12 gives padding + 2.5 keyWidth, and dx = -0.3 moves 0.3 key
     * widths left of that centre.
     */
    private fun KeyboardView.x(key: Int, dx: Float = 0f) = padding + (key % 5 + 0.5f + dx) * keyWidth
    /**
     * One key height is added above row floorDiv(key, 5). Key 12 lands at keyHeight + padding +
     * 2.5 keyHeight, and key 17 falls one row below the third.
     */
    private fun KeyboardView.y(key: Int, dy: Float = 0f) = keyHeight + padding + (Math.floorDiv(key, 5) + 0.5f + dy) * keyHeight

    private fun KeyboardView.touch(action: Int, x: Float, y: Float) {
        val event = MotionEvent.obtain(0, time++, action, x, y, 0)
        onTouchEvent(event)
        event.recycle()
    }

    /** Presses key, moves by the given key fractions or to the given keys' centres, and lifts. */
    private fun KeyboardView.swipe(key: Int, vararg to: Any) {
        touch(MotionEvent.ACTION_DOWN, x(key), y(key))
        var (lastX, lastY) = x(key) to y(key)
        for (step in to) {
            // An Int step jumps to that key's centre. A Pair moves by key fractions from the
            // starting key, never from the previous step.
            if (step is Int) { lastX = x(step); lastY = y(step) }
            else { val (dx, dy) = step as Pair<*, *>; lastX = x(key, dx as Float); lastY = y(key, dy as Float) }
            touch(MotionEvent.ACTION_MOVE, lastX, lastY)
        }
        touch(MotionEvent.ACTION_UP, lastX, lastY)
    }

    /** Moves around the corner between keys 1, 2, 6 and 7, at half a key height from it. */
    private fun KeyboardView.corner(sx: Int, sy: Int) {
        // With both offsets equal to d, the point lies keyHeight / 2 from the corner, the
        // bottom-right of key 1. So (1, 1) lands in key 7, (1, -1) in key 2, (-1, -1) in key 1 and
        // (-1, 1) in key 6.
        val d = keyHeight / 2 / sqrt(2f)
        touch(MotionEvent.ACTION_MOVE, padding + 2 * keyWidth + sx * d, padding + 2 * keyHeight + sy * d)
    }

    private fun events(): List<String> = recorder.events.toList().also { recorder.events.clear() }

    @Test
    fun settingsAndThemeColoursComeFromTheProvider() {
        val view = view("Theme" to "NIGHT", "Colors" to "btndark: #445566\n[com.example]\nbgdark: #11223380",
            "Bold" to "1", "Slide" to "5")
        assertEquals("NIGHT", view.theme)
        assertTrue(view.bold)
        assertEquals(5, view.slide)
        assertEquals(Color.parseColor("#445566"), view.btnColor)
        // No package section applies yet, so the night background is #333333; only btndark was
        // set.
        assertEquals(Color.parseColor("#333333"), view.colorBackground)
        view.appPackage = "com.example.chat"
        view.loadThemeColors()
        // With appPackage "com.example.chat" the [com.example] section applies, and its #11223380
        // becomes ARGB #80112233, the last pair moving to the front as alpha.
        assertEquals(Color.parseColor("#80112233"), view.colorBackground)
        assertEquals(Color.parseColor("#CCFFFFFF"), view.textColor)
        view.theme = "LIGHT"
        view.loadThemeColors()
        assertEquals(Color.parseColor("#F8FFFFFF"), view.btnColor)
        assertEquals(Color.parseColor("#FFCCCCCC"), view.colorBackground)
        // A packageKey is made once and stored
        assertEquals(view.packageKey, ConfStore.getConfValue(context, "PackageKey", ""))
        assertEquals(11, view.packageKey.length)
    }

    @Test
    fun measuresJoinedSplitSmallAndCapped() {
        val joined = view()
        // 400 minus 4 leaves 396 px, which over five columns is 79.2; four rows of 65 px plus 4
        // give the measured 264.
        assertEquals(79.2f, joined.keyWidth, 0.01f)
        assertEquals(65f, joined.keyHeight, 0.01f)
        assertFalse(joined.keyboardSplit)
        assertEquals(400, joined.measuredWidth)
        assertEquals(264, joined.measuredHeight)
        val split = view("Split" to "2")
        assertTrue(split.keyboardSplit)
        assertEquals(396f / 7, split.keyWidth, 0.01f)
        assertEquals(396f / 7, split.keyHeight, 0.01f)
        val small = view("Split" to "1", "Full" to "2", "Offset" to "12")
        assertEquals(264 + 79, small.measuredHeight)
        val capped = view("CellMax" to "50", "RowMax" to "40")
        assertEquals(50f, capped.keyWidth, 0.01f)
        assertEquals(40f, capped.keyHeight, 0.01f)
        val limited = view()
        limited.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST))
        assertEquals(300, limited.measuredWidth)
        assertEquals(200, limited.measuredHeight)
        // Under a 200 px height limit, the 196 px left after 4 go to three rows, 196 / 3 each.
        assertEquals(196f / 3, limited.keyHeight, 0.01f)
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp-mdpi")
    fun landscapeSplitsByDefaultAndSizesFromTheHeight() {
        val wide = view()
        assertTrue(wide.keyboardSplit)
        // A third of the height, capped at CellMax
        assertEquals(80f, wide.keyWidth, 0.01f)
        assertEquals(396f / 7, wide.keyHeight, 0.01f)
        // WideSplit is the landscape name of Split, so 1 here joins the halves that landscape
        // splits by default.
        val joined = view("WideSplit" to "1")
        assertFalse(joined.keyboardSplit)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun drawsLayoutHintsTrailsAndCandidates() {
        for (split in listOf("1", "2")) {
            val view = testView("Split" to split, "Pro" to "1")
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            view.candidates.addAll(listOf("hello", "help."))
            view.altCandidates.addAll(listOf("+old", "x=y", "way"))
            view.touch(MotionEvent.ACTION_DOWN, view.x(8, -0.3f), view.y(8))
            view.touch(MotionEvent.ACTION_MOVE, view.x(8, -0.45f), view.y(8))
            view.touch(MotionEvent.ACTION_DOWN, view.x(12), view.y(12))
            // Adds keys 7, 2 and 1 to the last pointer's path and sets its encoder, so the draw
            // covers a multi-key trail.
            view.pointers.values.last().path.addAll(listOf(7, 2, 1))
            view.pointers.values.last().encoder = 1
            val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            assertEquals(view.colorBackground, bitmap.getPixel(1, view.measuredHeight - 1))
        }
        val view = testView()
        val canvas = Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888))
        // Draws every icon in iconPaths once, so an icon whose path cannot be drawn fails the
        // test.
        for (icon in view.iconPaths.keys) view.drawSymbolPath(canvas, icon, 20f, 20f, true)
    }

    @Test
    fun tapsAndOneStepSwipesSendTheKeysValues() {
        val view = testView("Vibrate" to "20")
        view.swipe(7)
        assertEquals(VibrationEffect.DEFAULT_AMPLITUDE.toFloat(), lastVibrationAmplitude())
        view.swipe(7, -0.3f to 0f)
        view.swipe(7, 0.3f to 0f)
        view.swipe(7, 0f to -0.3f)
        view.swipe(7, 0f to 0.3f)
        // Ending on key 8 counts as a swipe right from key 7 and records r, not key 8's value.
        view.swipe(7, 8)
        assertEquals(listOf("F:q", "F:p", "F:r", "F:2", "F:5", "F:r"), events())
        // The two halves of a two-letter cell, by tap and by a two-key swipe
        view.swipe(8, -0.25f to 0f)
        view.swipe(8, 0.25f to 0f)
        view.swipe(8, 7, 6)
        view.swipe(8, 9, 10)
        assertEquals(listOf("F:a", "F:d", "F:b", "F:c"), events())
    }

    @Test
    fun twoStepCornerAndLoopGestures() {
        val view = testView()
        view.swipe(12, 11, 10)
        view.swipe(12, 7, 2)
        view.swipe(12, 11, 6)
        view.swipe(12, 7, 8)
        view.swipe(12, 13, 8)
        // Corner gestures come through onValueChanged with the turn as flag: true for 12, 11, 6
        // and for 12, 7, 8, and false for 12, 13, 8.
        assertEquals(listOf("F:s", "F:T2", "V:7:true", "V:9:true", "V:9:false"), events())
        // Up twice and round the corner repeats top2Left each quarter turn; turning back undoes one
        view.touch(MotionEvent.ACTION_DOWN, view.x(12), view.y(12))
        // The six moves visit keys 7, 2, 1 and 6 round the corner, then turn back through 1 and 2.
        view.corner(1, 1)
        view.corner(1, -1)
        view.corner(-1, -1)
        view.corner(-1, 1)
        view.corner(-1, -1)
        view.corner(1, -1)
        view.touch(MotionEvent.ACTION_UP, view.x(2), view.y(2))
        assertEquals(listOf("V:TL2", "V:TL2", "V:<Bsp>", "V:<Bsp>", "V:<Bsp>"), events())
    }

    @Test
    fun backAndForthMacrosAndDoubleTapPairs() {
        val view = testView()
        view.swipe(12, 7, 12)
        view.swipe(12, 17, 12)
        view.swipe(12, 13, 12)
        view.swipe(12, 13, 12, 13)
        view.swipe(12, 13, 14, 13)
        view.swipe(12, 11, 12)
        assertEquals(listOf("V:TB", "V:BT", "F:u", "F:u", "V:u", "V:u", "V:u", "F:u", "F:MAC", "F:m:mc"), events())
        view.doubleTap = true
        view.swipe(12, 11, 10)
        view.swipe(12, 11, 10, 11)
        assertEquals(listOf("F:s", "F:v", "F:s", "F:v"), events())
    }

    @Test
    fun swipesOffTheTopAndBottomRowsPickCandidates() {
        val view = testView()
        view.candidates.addAll(listOf("hello", "help"))
        view.altCandidates.addAll(listOf("way", "+old", "x=y"))
        // Key 1 off the top row picks candidates[1], "help": a word delete, then "m:help", and
        // dictSpace asks for a space before the next word.
        view.swipe(1, 0f to -0.4f)
        assertTrue(view.dictSpace)
        // Off the bottom row, keys 10, 11 and 12 pick altCandidates[0], [1] and [2]. "+old" is
        // removed as "R:old", "x=y" goes as a value, and "way" is picked like a candidate.
        view.swipe(11, 0f to 0.4f)
        view.swipe(12, 0f to 0.4f)
        view.swipe(10, 0f to 0.4f)
        assertEquals(listOf("F:<Del>:false", "F:m:help", "R:old", "V:x=y", "F:<Del>:false", "F:m:way"), events())
    }

    @Test
    fun longPresses() {
        val view = testView()
        val looper = shadowOf(Looper.getMainLooper())
        // An lp: value is sent by the timer and the lift sends nothing
        view.touch(MotionEvent.ACTION_DOWN, view.x(12), view.y(12))
        // Idling the main looper 700 ms lets the pending long-press timer run before the lift.
        looper.idleFor(Duration.ofMillis(700))
        view.touch(MotionEvent.ACTION_UP, view.x(12), view.y(12))
        // The second letter of the half of a two-letter cell
        view.touch(MotionEvent.ACTION_DOWN, view.x(8, 0.25f), view.y(8))
        looper.idleFor(Duration.ofMillis(700))
        view.touch(MotionEvent.ACTION_UP, view.x(8, 0.25f), view.y(8))
        assertEquals(listOf("F:LP", "F:c"), events())
        // A plain letter turns shift on while held, and the lift sends it
        view.touch(MotionEvent.ACTION_DOWN, view.x(7), view.y(7))
        looper.idleFor(Duration.ofMillis(700))
        // The lift still records plain "F:q"; upper case comes later, when KeyboardService.commit
        // sees isLongPress.
        assertTrue(view.isLongPress)
        view.touch(MotionEvent.ACTION_UP, view.x(7), view.y(7))
        assertEquals(listOf("F:q"), events())
        // Resting mid-swipe drops the swipe
        view.touch(MotionEvent.ACTION_DOWN, view.x(7), view.y(7))
        view.touch(MotionEvent.ACTION_MOVE, view.x(8), view.y(8))
        // Enough idle time for the timer re-armed after the move to key 8 to run and drop the
        // pointer.
        looper.idleFor(Duration.ofMillis(1400))
        view.touch(MotionEvent.ACTION_UP, view.x(8), view.y(8))
        assertEquals(emptyList<String>(), events())
    }

    @Test
    fun loadLayoutsBuildsListedLayoutsFromEditorOrBuiltIns() {
        // XX and the unlisted OTHER do not load. EN is not in the Editor text, so it comes from
        // the built-ins, where key 1's centre is "e".
        val view = view("Layouts" to "EN,XX,T", "Editor" to "# notes\n\n$TEST_LAYOUT\nOTHER: x\n|z||||\n")
        assertEquals(listOf("EN", "T"), LayoutRegistry.layoutNames)
        assertEquals("EN", LayoutRegistry.layoutKey)
        assertEquals("EN", LayoutRegistry.displayName)
        assertEquals(LayoutRegistry.layoutsPrimary["EN"], LayoutRegistry.layout)
        assertEquals("e", LayoutRegistry.layout.buttons[1].center)
        // Alternate and secondary variants of T are built too: the alternate puts <ModAlt> on key
        // 0's bottom and <Space> with s on key 12.
        val alternate = LayoutRegistry.layoutsAlternate["T"]!!.buttons
        assertEquals("<ModAlt>", alternate[0].bottom)
        assertEquals(listOf("<Space>", "s"), listOf(alternate[12].center, alternate[12].left))
        assertNull(LayoutRegistry.layoutsSecondary["T"]!!.buttons[12].center)
        LayoutRegistry.layoutKey = "T"
        view.loadLayouts(true)
        assertEquals("T", LayoutRegistry.layoutKey)
        view.layoutsStr = "XX,T"
        // With false, the layoutsStr set just above is what is loaded: only T remains, and EN is
        // gone from LayoutRegistry.layouts.
        view.loadLayouts(false)
        assertEquals(listOf("T"), LayoutRegistry.layoutNames)
        assertNull(LayoutRegistry.layouts["EN"])
    }
}
