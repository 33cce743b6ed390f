/*
 * Checks the LayoutRegistry object from several sides: how parseLayout reads layout text into
 * buttons, how merge layers one layout over another, and its key-code, label, mapping, kana and
 * jamo tables. It also checks how default layouts are chosen from the device locale, and the
 * predicates that compare the current layout with the registered ones. LayoutRegistry keeps its
 * maps, func, navigation and defaultLayouts as shared state, so any test can leave values behind.
 * The @After method puts them back before the next test runs.
 */
package app.bridge

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.assertThrows
import org.junit.Test
import java.util.Locale

class LayoutRegistryTest {
    /**
     * JUnit builds a fresh instance of the class for each test, so this holds the locale as it was
     * just before that test started.
     */
    private val savedLocale = Locale.getDefault()

    /**
     * Registry fields live in one object for the whole run, so without this reset a layout stored
     * or a locale set by one test would leak into the tests after it.
     */
    @After
    fun restore() {
        Locale.setDefault(savedLocale)
        LayoutRegistry.defaultLayouts = "EN"
        LayoutRegistry.layouts.clear()
        LayoutRegistry.layoutsPrimary.clear()
        LayoutRegistry.layoutsSecondary.clear()
        LayoutRegistry.layoutsAlternate.clear()
        LayoutRegistry.func = null
        LayoutRegistry.navigation = null
    }

    @Test
    fun oneLineRowsGiveCentreSidesSecondLettersEntriesAndMacros() {
        // The text starts with a title line, followed by rows whose five cells sit between pipes,
        // so three one-line rows give 15 buttons, numbered row by row. Within a cell, one token is
        // the centre, two are left and right, and three add the centre between them. Two
        // two-letter tokens fill left, left2, right2 and right.
        val keys = LayoutRegistry.parseLayout(
            "T\n|a|b c|d e f|gh ij|<Vert>|\n|x  y  c:Q t2:.<AutoSp> up:macro|||||\n||||| k |\n", false).buttons
        assertEquals(15, keys.size)
        assertEquals("a", keys[0].center)
        assertEquals(listOf("b", "c"), listOf(keys[1].left, keys[1].right))
        assertEquals(listOf("d", "e", "f"), listOf(keys[2].left, keys[2].center, keys[2].right))
        assertEquals(listOf("g", "h", "i", "j"), listOf(keys[3].left, keys[3].left2, keys[3].right2, keys[3].right))
        // <Vert> stands for a pipe, since a literal pipe would split the cell.
        assertEquals("|", keys[4].center)
        // "c:" overrides the centre parsed from the same cell; unknown codes become macros
        assertEquals(listOf("x", "Q", ".<AutoSp>"), listOf(keys[5].left, keys[5].center, keys[5].top2))
        assertEquals(mapOf("up" to "macro"), keys[5].macros)
        // Macros belong to their own cell only, so the next button gets none.
        assertEquals(emptyMap<String, String>(), keys[6].macros)
        // The sixth field of the last line is its fifth cell; the padding spaces around k are
        // trimmed and it lands on button 14.
        assertEquals("k", keys[14].center)
    }

    @Test
    fun threeLineRowsFeedTopMainAndBottomAndTheSecondPartFollowsTheFirst() {
        // Seven lines make one part: row 1 main and bottom, row 2 top, main and bottom, then row 3
        // top and main. The second argument of parseLayout picks the seven lines that follow
        // instead.
        val first = "|a||||\n|b1 b2 b3||||\n|t||||\n|c|||| \n|bb||||\n|tl tr||||\n|z||||\n"
        val second = "|A||||\n||||| \n|T||||\n||||| \n||||| \n||||| \n|Z||||\n"
        val keys = LayoutRegistry.parseLayout("T\n$first", false).buttons
        // Three tokens on a bottom line fill bottomLeft, bottom and bottomRight, while two tokens
        // on a top line fill topLeft and topRight.
        assertEquals(listOf("a", "b1", "b2", "b3"), listOf(keys[0].center, keys[0].bottomLeft, keys[0].bottom, keys[0].bottomRight))
        assertEquals(listOf("t", "c", "bb"), listOf(keys[5].top, keys[5].center, keys[5].bottom))
        assertEquals(listOf("tl", "tr", "z"), listOf(keys[10].topLeft, keys[10].topRight, keys[10].center))
        val both = "T\n$first$second"
        // With false only the first part is read, even when a second part follows it.
        assertEquals("a", LayoutRegistry.parseLayout(both, false).buttons[0].center)
        val keys2 = LayoutRegistry.parseLayout(both, true).buttons
        assertEquals(listOf("A", "T", "Z"), listOf(keys2[0].center, keys2[5].top, keys2[10].center))
    }

    @Test
    fun mergeBlanksInheritsAndPairsSecondLettersOnlyWithTheirOwnSide() {
        // one() wraps a single cell into a layout whose first button is that cell. merge lays the
        // first layout over the second: a value that is set wins, and an empty one inherits from
        // below.
        fun one(cell: String) = LayoutRegistry.parseLayout("T\n|$cell||||\n|||||\n|||||\n", false)
        val base = one("<Blank>  p  x:1")
        val under = one("ab c de  x:2 y:3")
        val merged = LayoutRegistry.merge(base, under).buttons[0]
        // A blanked left keeps neither side's left2; a set right keeps the other's right2 out
        assertEquals(listOf(null, null, "c", "p", null), listOf(merged.left, merged.left2, merged.center, merged.right, merged.right2))
        // The upper layout's macros replace the lower ones as a whole rather than being joined key
        // by key. With none above, the lower map comes through unchanged.
        assertEquals(mapOf("x" to "1"), merged.macros)
        val inherited = LayoutRegistry.merge(one(""), under).buttons[0]
        assertEquals(listOf("a", "b", "e", "d"), listOf(inherited.left, inherited.left2, inherited.right, inherited.right2))
        assertEquals(mapOf("x" to "2", "y" to "3"), inherited.macros)
    }

    @Test
    fun keyCodeAndLabelTables() {
        // Each table answers one family of tokens, and the same <Up> yields different codes from
        // the arrow table and the page table. A token from another family, such as <Enter> for
        // arrowKeyCode, gives null, and keyLabel gives it an empty label.
        assertEquals(19, LayoutRegistry.arrowKeyCode("<Up>"))
        assertEquals(22, LayoutRegistry.arrowKeyCode("<TouchRight>"))
        assertEquals(92, LayoutRegistry.pageKeyCode("<Up>"))
        assertEquals(123, LayoutRegistry.pageKeyCode("<TouchEnd>"))
        assertEquals(135, LayoutRegistry.functionKeyCode("<F05>"))
        assertEquals(143, LayoutRegistry.functionKeyCode("<NumLock>"))
        assertEquals(149, LayoutRegistry.numpadKeyCode('5'))
        assertEquals(45, LayoutRegistry.charKeyCode('\u0439'))
        assertEquals(8, LayoutRegistry.charKeyCode('!'))
        assertNull(LayoutRegistry.charKeyCode('Q'))
        assertNull(LayoutRegistry.arrowKeyCode("<Enter>"))
        assertEquals("F1", LayoutRegistry.keyLabel("<F01>"))
        assertEquals("C-S", LayoutRegistry.keyLabel("<TouchCS>"))
        assertEquals("", LayoutRegistry.keyLabel("<Enter>"))
        assertEquals("SHIFT", LayoutRegistry.modifierKeys["<ModShift>"])
        assertEquals("CTRL", LayoutRegistry.touchModifierKeys["<TouchCtrl>"])
        assertEquals("SHIFT", LayoutRegistry.touchModifierKeys["<TouchShift>"])
        assertEquals("[0x0301]", LayoutRegistry.accentCodes["<AccuteSac>"])
    }

    @Test
    fun pwRuMapsCyrillicToLatinKeysKeepingCase() {
        // The lowercase letter maps to a lowercase Latin key and its capital to the capital key. A
        // character that is already Latin, like x, comes back unchanged.
        assertEquals("q", LayoutRegistry.mapKeyForLayout("PW_RU", '\u0439'))
        assertEquals("Q", LayoutRegistry.mapKeyForLayout("PW_RU", '\u0419'))
        assertEquals("{", LayoutRegistry.mapKeyForLayout("PW_RU", '\u0425'))
        assertEquals("x", LayoutRegistry.mapKeyForLayout("PW_RU", 'x'))
        // Only a layout with a mapping table may be asked; EN has none, and the call throws
        // NullPointerException.
        assertThrows(NullPointerException::class.java) { LayoutRegistry.mapKeyForLayout("EN", 'a') }
    }

    @Test
    fun kanaAndJamoLookups() {
        // The kana lookups return one char, or null when the kana has no such form. The jamo
        // lookups return strings, empty when the character does not fit that role. The combine
        // lookups return a map from the next compatibility jamo to the joined one, or null.
        assertEquals('\u30a2', LayoutRegistry.toKatakana('\u3042'))
        assertEquals('\u304c', LayoutRegistry.addDakuten('\u304b'))
        assertEquals('\u3071', LayoutRegistry.addHandakuten('\u306f'))
        assertNull(LayoutRegistry.addHandakuten('\u3070'))
        assertEquals('\u3063', LayoutRegistry.toSmallKana('\u3064'))
        assertEquals("\u1100", LayoutRegistry.initialJamo('\u3131'))
        assertEquals("\u11a8", LayoutRegistry.finalJamo('\u3131'))
        assertEquals("\u1161", LayoutRegistry.medialJamo('\u314f'))
        assertEquals("", LayoutRegistry.medialJamo('\u3131'))
        assertEquals('\u11b1', LayoutRegistry.combineConsonant('\u11af')['\u3141'])
        assertEquals('\u116a', LayoutRegistry.combineVowel('\u1169')['\u314f'])
        assertNull(LayoutRegistry.combineVowel('\u1161'))
    }

    @Test
    fun defaultLayoutsFollowTheDeviceLanguage() {
        // defaultLayouts is reset for each language so that one case's result cannot feed the
        // next. A language with no entry falls back to EN.
        for ((language, expected) in listOf("ru" to "RU,EN", "de" to "DE,LA_HLIDER", "kz" to "KZ,KZ_LAT", "xx" to "EN")) {
            LayoutRegistry.defaultLayouts = "EN"
            Locale.setDefault(Locale(language))
            LayoutRegistry.initDefaultLayouts()
            assertEquals(expected, LayoutRegistry.defaultLayouts)
        }
    }

    @Test
    fun layoutPredicates() {
        // Five separate empty layouts, told apart only by the slot each one is stored in.
        fun empty() = LayoutRegistry.parseLayout("T\n", false)
        val primary = empty(); val alternate = empty(); val secondary = empty(); val func = empty(); val accent = empty()
        LayoutRegistry.layoutKey = "EN"
        LayoutRegistry.layoutsPrimary["EN"] = primary
        LayoutRegistry.layoutsAlternate["EN"] = alternate
        LayoutRegistry.layoutsSecondary["EN"] = secondary
        LayoutRegistry.layouts["<AccuteAcute>"] = accent
        LayoutRegistry.func = func
        LayoutRegistry.navigation = empty()
        // The alternate layout counts together with the primary one, but not as secondary, known,
        // or function and navigation.
        LayoutRegistry.layout = alternate
        assertTrue(LayoutRegistry.isPrimaryOrAlternateLayout())
        assertFalse(LayoutRegistry.isSecondaryLayout() || LayoutRegistry.isKnownLayout() || LayoutRegistry.isFuncOrNavigation())
        LayoutRegistry.layout = secondary
        assertTrue(LayoutRegistry.isSecondaryLayout())
        assertFalse(LayoutRegistry.isPrimaryOrAlternateLayout())
        LayoutRegistry.layout = accent
        // An entry of the layouts map, here an accent layout, counts as known.
        assertTrue(LayoutRegistry.isKnownLayout())
        LayoutRegistry.layout = func
        assertTrue(LayoutRegistry.isFuncOrNavigation())
        LayoutRegistry.func = null
        // With func cleared the check throws instead of answering false, so func must be set
        // before this predicate runs.
        assertThrows(UninitializedPropertyAccessException::class.java) { LayoutRegistry.isFuncOrNavigation() }
    }
}
