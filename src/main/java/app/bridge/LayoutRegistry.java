/*
 * Keeps the keyboard's shared layout state in static fields and provides the tables that turn key
 * tokens and characters into Android key codes, labels and composed letters. parseLayout reads a
 * text grid into a list of fifteen LayoutButtons, and merge overlays one such list on another
 * position by position. Code outside this class assigns the current layout, its key and the
 * primary, secondary and alternate maps through the setters and the public fields. The is...Layout
 * checks then compare the current layout with those maps. The getters of the nullable layout
 * fields throw until a value has been assigned, so setup must run before they are read; the kana
 * and Hangul helpers are lookups that give null or "" when a character has no entry.
 */
package app.bridge;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

/**
 * Every member is static, so all callers share one copy of the layout state below, and any change
 * made through a setter or a returned map is seen everywhere.
 */
public final class LayoutRegistry {
    /** Comma-separated names of the default layouts for the device language. */
    public static String defaultLayouts = "EN";

    /**
     * Current layout. getLayout throws UninitializedPropertyAccessException while this is null,
     * and every is...Layout check reads it through that getter.
     */
    public static LayoutButtonList layout;

    /**
     * Read through getSettings, which throws while this is still null.
     */
    public static LayoutButtonList settings;

    /**
     * Read through getNumeric, which throws while this is still null.
     */
    public static LayoutButtonList numeric;

    /**
     * Read through getPhone, which throws while this is still null.
     */
    public static LayoutButtonList phone;

    /**
     * Compared with the current layout by isFuncOrNavigation through getFunc, so it must be set
     * before that check runs.
     */
    public static LayoutButtonList func;

    /**
     * Second operand of isFuncOrNavigation; it is read only when the current layout is not equal
     * to func.
     */
    public static LayoutButtonList navigation;

    public static LayoutButtonList alternate;

    public static LayoutButtonList symbols;

    public static LayoutButtonList handwriting;

    /**
     * Read through getModificators, which throws while this is still null.
     */
    public static LayoutButtonList modificators;

    /**
     * Read through getModificatorsOnehand, which throws while this is still null.
     */
    public static LayoutButtonList modificatorsOnehand;

    /**
     * getLayoutNames returns this same list object, so anything a caller adds to it changes this
     * field's contents.
     */
    public static List<String> layoutNames = new ArrayList<>();

    /**
     * Key for finding the current layout's entries in layoutsPrimary, layoutsSecondary and
     * layoutsAlternate. When a map has no entry under this key, get returns null and the matching
     * check reports false.
     */
    public static String layoutKey = "";

    public static String displayName = "";

    public static String variant = "";

    public static String extra = "";

    /**
     * Searched by isKnownLayout. As a LinkedHashMap it iterates in insertion order, so the search
     * visits entries in the order they were put in.
     */
    public static Map<String, LayoutButtonList> layouts = new LinkedHashMap<>();

    public static String locale = "";

    public static Map<String, Map<String, String>> translations = new LinkedHashMap<>();

    public static String pending = "";

    public static String composing = "";

    public static String lastInput = "";

    /**
     * Tested first by isPrimaryOrAlternateLayout, under the same key as the other two maps.
     */
    public static Map<String, LayoutButtonList> layoutsPrimary = new LinkedHashMap<>();

    /**
     * Only isSecondaryLayout consults this map, so a layout held here counts neither as primary
     * nor as alternate.
     */
    public static Map<String, LayoutButtonList> layoutsSecondary = new LinkedHashMap<>();

    /**
     * Tested by isPrimaryOrAlternateLayout only after the primary entry has failed to match.
     */
    public static Map<String, LayoutButtonList> layoutsAlternate = new LinkedHashMap<>();

    /** Per language, letters with diacritics mapped to their plain letters. */
    public static final Map<String, Map<Character, Character>> diacriticReplacements;

    /**
     * Tokens for combined touch modifiers. keyLabel gives them the labels "C-S", "A-S" and
     * "Shift", and "<TouchShift>" also appears in touchModifierKeys.
     */
    public static final String[] touchCombinations;

    /**
     * Maps each <Mod...> token to a modifier name. The <Touch...> tokens in touchModifierKeys use
     * the same names, so both sets resolve to one vocabulary.
     */
    public static final Map<String, String> modifierKeys;

    /**
     * Both "<Touch>" and "<TouchShift>" map to "SHIFT", so a lookup from the name back to a token
     * is not unique.
     */
    public static final Map<String, String> touchModifierKeys;

    /** Accent keys mapped to the combining character codes they insert. */
    public static final Map<String, String> accentCodes;

    static {
        // A one-entry table. It is stored under "RU" in diacriticReplacements below.
        Map<Character, Character> russian = MapsKt.mapOf(new Pair<>('\u0451', '\u0435'));
        // Each key maps to a plain ASCII letter, so lookups strip the mark from one character at a
        // time. A character that is not listed gives null, and the caller has to keep the original
        // character.
        Map<Character, Character> czech = MapsKt.mapOf(new Pair<>('\u0165', 't'), new Pair<>('\u00e1', 'a'), new Pair<>('\u010f', 'd'),
                new Pair<>('\u00f3', 'o'), new Pair<>('\u010d', 'c'), new Pair<>('\u0161', 's'),
                new Pair<>('\u0148', 'n'), new Pair<>('\u00ed', 'i'), new Pair<>('\u011b', 'e'),
                new Pair<>('\u00e9', 'e'), new Pair<>('\u0159', 'r'), new Pair<>('\u017e', 'z'),
                new Pair<>('\u00fd', 'y'), new Pair<>('\u016f', 'u'), new Pair<>('\u00fa', 'u'));
        // Only "RU" and "CZ" have tables. For any other code, get returns null rather than an
        // empty map.
        diacriticReplacements = MapsKt.mapOf(new Pair<>("RU", russian), new Pair<>("CZ", czech));
        touchCombinations = new String[]{"<TouchCS>", "<TouchAS>", "<TouchShift>"};
        modifierKeys = MapsKt.mapOf(new Pair<>("<ModCtrl>", "CTRL"), new Pair<>("<ModAlt>", "ALT"),
                new Pair<>("<ModShift>", "SHIFT"), new Pair<>("<ModMeta>", "META"));
        touchModifierKeys = MapsKt.mapOf(new Pair<>("<TouchCtrl>", "CTRL"), new Pair<>("<TouchAlt>", "ALT"),
                new Pair<>("<Touch>", "SHIFT"), new Pair<>("<TouchShift>", "SHIFT"));
        // Values are the code written as bracketed text, not a char. Several tokens share a value:
        // "<AccuteGrave>" and "<AccuteHuyen>" both give "[0x0300]", and "<AccuteUmlaut>" and
        // "<AccuteYo>" both give "[0x0308]".
        accentCodes = MapsKt.mapOf(new Pair<>("<AccuteBreve>", "[0x0306]"), new Pair<>("<AccuteCedilla>", "[0x0327]"),
                new Pair<>("<AccuteUmlaut>", "[0x0308]"), new Pair<>("<AccuteAcute>", "[0x0301]"),
                new Pair<>("<AccuteGrave>", "[0x0300]"), new Pair<>("<AccuteHachek>", "[0x030C]"),
                new Pair<>("<AccuteOgonek>", "[0x0328]"), new Pair<>("<AccuteTilde>", "[0x0304]"),
                new Pair<>("<AccuteDot>", "[0x0307]"), new Pair<>("<AccuteCircumflex>", "[0x0302]"),
                new Pair<>("<AccuteHuyen>", "[0x0300]"), new Pair<>("<AccuteHoi>", "[0x0309]"),
                new Pair<>("<AccuteNga>", "[0x0303]"), new Pair<>("<AccuteSac>", "[0x0301]"),
                new Pair<>("<AccuteNang>", "[0x0323]"), new Pair<>("<AccuteYo>", "[0x0308]"),
                new Pair<>("<AccuteYi>", "[0x0304]"), new Pair<>("<AccuteYu>", "[0x0326]"),
                new Pair<>("<AccuteYt>", "[0x046c]"));
    }

    /** Hiragana to katakana. */
    public static final Character toKatakana(Character character) {
        return MapsKt.mapOf(
                new Pair<>('\u3041', '\u30a1'), new Pair<>('\u3042', '\u30a2'), new Pair<>('\u3043', '\u30a3'),
                new Pair<>('\u3044', '\u30a4'), new Pair<>('\u3045', '\u30a5'), new Pair<>('\u3046', '\u30a6'),
                new Pair<>('\u3047', '\u30a7'), new Pair<>('\u3048', '\u30a8'), new Pair<>('\u3049', '\u30a9'),
                new Pair<>('\u304a', '\u30aa'), new Pair<>('\u304b', '\u30ab'), new Pair<>('\u304c', '\u30ac'),
                new Pair<>('\u304d', '\u30ad'), new Pair<>('\u304e', '\u30ae'), new Pair<>('\u304f', '\u30af'),
                new Pair<>('\u3050', '\u30b0'), new Pair<>('\u3051', '\u30b1'), new Pair<>('\u3052', '\u30b2'),
                new Pair<>('\u3053', '\u30b3'), new Pair<>('\u3054', '\u30b4'), new Pair<>('\u3055', '\u30b5'),
                new Pair<>('\u3056', '\u30b6'), new Pair<>('\u3057', '\u30b7'), new Pair<>('\u3058', '\u30b8'),
                new Pair<>('\u3059', '\u30b9'), new Pair<>('\u305a', '\u30ba'), new Pair<>('\u305b', '\u30bb'),
                new Pair<>('\u305c', '\u30bc'), new Pair<>('\u305d', '\u30bd'), new Pair<>('\u305e', '\u30be'),
                new Pair<>('\u305f', '\u30bf'), new Pair<>('\u3060', '\u30c0'), new Pair<>('\u3061', '\u30c1'),
                new Pair<>('\u3062', '\u30c2'), new Pair<>('\u3063', '\u30c3'), new Pair<>('\u3064', '\u30c4'),
                new Pair<>('\u3065', '\u30c5'), new Pair<>('\u3066', '\u30c6'), new Pair<>('\u3067', '\u30c7'),
                new Pair<>('\u3068', '\u30c8'), new Pair<>('\u3069', '\u30c9'), new Pair<>('\u306a', '\u30ca'),
                new Pair<>('\u306b', '\u30cb'), new Pair<>('\u306c', '\u30cc'), new Pair<>('\u306d', '\u30cd'),
                new Pair<>('\u306e', '\u30ce'), new Pair<>('\u306f', '\u30cf'), new Pair<>('\u3070', '\u30d0'),
                new Pair<>('\u3071', '\u30d1'), new Pair<>('\u3072', '\u30d2'), new Pair<>('\u3073', '\u30d3'),
                new Pair<>('\u3074', '\u30d4'), new Pair<>('\u3075', '\u30d5'), new Pair<>('\u3076', '\u30d6'),
                new Pair<>('\u3077', '\u30d7'), new Pair<>('\u3078', '\u30d8'), new Pair<>('\u3079', '\u30d9'),
                new Pair<>('\u307a', '\u30da'), new Pair<>('\u307b', '\u30db'), new Pair<>('\u307c', '\u30dc'),
                new Pair<>('\u307d', '\u30dd'), new Pair<>('\u307e', '\u30de'), new Pair<>('\u307f', '\u30df'),
                new Pair<>('\u3080', '\u30e0'), new Pair<>('\u3081', '\u30e1'), new Pair<>('\u3082', '\u30e2'),
                new Pair<>('\u3083', '\u30e3'), new Pair<>('\u3084', '\u30e4'), new Pair<>('\u3085', '\u30e5'),
                new Pair<>('\u3086', '\u30e6'), new Pair<>('\u3087', '\u30e7'), new Pair<>('\u3088', '\u30e8'),
                new Pair<>('\u3089', '\u30e9'), new Pair<>('\u308a', '\u30ea'), new Pair<>('\u308b', '\u30eb'),
                new Pair<>('\u308c', '\u30ec'), new Pair<>('\u308d', '\u30ed'), new Pair<>('\u308e', '\u30ee'),
                new Pair<>('\u308f', '\u30ef'), new Pair<>('\u3090', '\u30f0'), new Pair<>('\u3091', '\u30f1'),
                new Pair<>('\u3092', '\u30f2'), new Pair<>('\u3093', '\u30f3'), new Pair<>('\u3094', '\u30f4'),
                new Pair<>('\u3095', '\u30f5'), new Pair<>('\u3096', '\u30f6'), new Pair<>('\u309d', '\u30fd'),
                new Pair<>('\u309e', '\u30fe'), new Pair<>('\u309f', '\u30ff')).get(character);
    }

    /** Kana with handakuten. */
    public static final Character addHandakuten(Character character) {
        return MapsKt.mapOf(
                new Pair<>('\u306f', '\u3071'), new Pair<>('\u3072', '\u3074'), new Pair<>('\u3075', '\u3077'),
                new Pair<>('\u3078', '\u307a'), new Pair<>('\u307b', '\u307d'), new Pair<>('\u30cf', '\u30d1'),
                new Pair<>('\u30d2', '\u30d4'), new Pair<>('\u30d5', '\u30d7'), new Pair<>('\u30d8', '\u30da'),
                new Pair<>('\u30db', '\u30dd')).get(character);
    }

    /** Kana to its small form. */
    public static final Character toSmallKana(Character character) {
        return MapsKt.mapOf(
                new Pair<>('\u30a2', '\u30a1'), new Pair<>('\u30a6', '\u30a5'), new Pair<>('\u30a8', '\u30a7'),
                new Pair<>('\u30aa', '\u30a9'), new Pair<>('\u30e4', '\u30e3'), new Pair<>('\u30e6', '\u30e5'),
                new Pair<>('\u30e8', '\u30e7'), new Pair<>('\u30ef', '\u30ee'), new Pair<>('\u30a4', '\u30a3'),
                new Pair<>('\u30c4', '\u30c3'), new Pair<>('\u3042', '\u3041'), new Pair<>('\u3044', '\u3043'),
                new Pair<>('\u3046', '\u3045'), new Pair<>('\u3048', '\u3047'), new Pair<>('\u304a', '\u3049'),
                new Pair<>('\u3064', '\u3063'), new Pair<>('\u3084', '\u3083'), new Pair<>('\u3086', '\u3085'),
                new Pair<>('\u3088', '\u3087'), new Pair<>('\u308f', '\u308e')).get(character);
    }

    /** Kana with dakuten. */
    public static final Character addDakuten(Character character) {
        return MapsKt.mapOf(
                new Pair<>('\u304b', '\u304c'), new Pair<>('\u304d', '\u304e'), new Pair<>('\u304f', '\u3050'),
                new Pair<>('\u3051', '\u3052'), new Pair<>('\u3053', '\u3054'), new Pair<>('\u3055', '\u3056'),
                new Pair<>('\u3057', '\u3058'), new Pair<>('\u3059', '\u305a'), new Pair<>('\u305b', '\u305c'),
                new Pair<>('\u305d', '\u305e'), new Pair<>('\u305f', '\u3060'), new Pair<>('\u3061', '\u3062'),
                new Pair<>('\u3064', '\u3065'), new Pair<>('\u3066', '\u3067'), new Pair<>('\u3068', '\u3069'),
                new Pair<>('\u306f', '\u3070'), new Pair<>('\u3072', '\u3073'), new Pair<>('\u3075', '\u3076'),
                new Pair<>('\u3078', '\u3079'), new Pair<>('\u307b', '\u307c'), new Pair<>('\u309d', '\u309e'),
                new Pair<>('\u30ab', '\u30ac'), new Pair<>('\u30ad', '\u30ae'), new Pair<>('\u30af', '\u30b0'),
                new Pair<>('\u30b1', '\u30b2'), new Pair<>('\u30b3', '\u30b4'), new Pair<>('\u30b5', '\u30b6'),
                new Pair<>('\u30b7', '\u30b8'), new Pair<>('\u30b9', '\u30ba'), new Pair<>('\u30bb', '\u30bc'),
                new Pair<>('\u30bd', '\u30be'), new Pair<>('\u30bf', '\u30c0'), new Pair<>('\u30c1', '\u30c2'),
                new Pair<>('\u30c4', '\u30c5'), new Pair<>('\u30c6', '\u30c7'), new Pair<>('\u30c8', '\u30c9'),
                new Pair<>('\u30cf', '\u30d0'), new Pair<>('\u30d2', '\u30d3'), new Pair<>('\u30d5', '\u30d6'),
                new Pair<>('\u30d8', '\u30d9'), new Pair<>('\u30db', '\u30dc'), new Pair<>('\u30a6', '\u30f4'),
                new Pair<>('\u30ef', '\u30f7'), new Pair<>('\u30f0', '\u30f8'), new Pair<>('\u30f1', '\u30f9'),
                new Pair<>('\u30f2', '\u30fa'), new Pair<>('\u30fd', '\u30fe'), new Pair<>('\u3033', '\u3034'),
                new Pair<>('\u3031', '\u3032')).get(character);
    }

    /** Android key code of an arrow key. */
    public static final Integer arrowKeyCode(String str) {
        // Plain and <Touch...> tokens give the same codes. pageKeyCode accepts the same plain
        // tokens but returns different codes: "<Left>" gives KEYCODE_DPAD_LEFT here and
        // KEYCODE_MOVE_HOME there. An unknown token gives null, and unboxing that null to int
        // throws a NullPointerException.
        return MapsKt.mapOf(new Pair<>("<Down>", KeyEvent.KEYCODE_DPAD_DOWN),
                new Pair<>("<Up>", KeyEvent.KEYCODE_DPAD_UP), new Pair<>("<Left>", KeyEvent.KEYCODE_DPAD_LEFT),
                new Pair<>("<Right>", KeyEvent.KEYCODE_DPAD_RIGHT),
                new Pair<>("<TouchDown>", KeyEvent.KEYCODE_DPAD_DOWN),
                new Pair<>("<TouchUp>", KeyEvent.KEYCODE_DPAD_UP),
                new Pair<>("<TouchLeft>", KeyEvent.KEYCODE_DPAD_LEFT),
                new Pair<>("<TouchRight>", KeyEvent.KEYCODE_DPAD_RIGHT)).get(str);
    }

    /** Short label of a special key, or "" when it has none. */
    public static final String keyLabel(String key) {
        // Tokens that are not keys of this table, such as "<Down>" or "<NumLock>", fall through to
        // the empty string below.
        String str = MapsKt.mapOf(new Pair<>("<PrintScreen>", "PS"), new Pair<>("<PauseBreak>", "PB"),
                new Pair<>("<F01>", "F1"), new Pair<>("<F02>", "F2"), new Pair<>("<F03>", "F3"),
                new Pair<>("<F04>", "F4"), new Pair<>("<F05>", "F5"), new Pair<>("<F06>", "F6"),
                new Pair<>("<F07>", "F7"), new Pair<>("<F08>", "F8"), new Pair<>("<F09>", "F9"),
                new Pair<>("<F10>", "F10"), new Pair<>("<F11>", "F11"), new Pair<>("<F12>", "F12"),
                new Pair<>("<Esc>", "Esc"), new Pair<>("<Func>", "Fn"), new Pair<>("<ScrollLock>", "SL"),
                new Pair<>("<CapsLock>", "CL"), new Pair<>("<ModCtrl>", "Ctrl"), new Pair<>("<ModAlt>", "Alt"),
                new Pair<>("<ModShift>", "Shift"), new Pair<>("<ModMeta>", "Meta"),
                new Pair<>("<TouchCtrl>", "Ctrl"), new Pair<>("<TouchAlt>", "Alt"),
                new Pair<>("<TouchShift>", "Shift"), new Pair<>("<TouchCS>", "C-S"),
                new Pair<>("<TouchAS>", "A-S")).get(key);
        // Turns a missing label into "", so callers never get null: "<F01>" gives "F1",
        // "<TouchCS>" gives "C-S" and "<Home>" gives "".
        return str == null ? "" : str;
    }

    /** Android key code of a page or home/end key. */
    public static final Integer pageKeyCode(String str) {
        // Follows the same null rule as arrowKeyCode. "<Up>" gives KEYCODE_PAGE_UP and "<Right>"
        // gives KEYCODE_MOVE_END, whereas the touch tokens name their target directly, as in
        // "<TouchEnd>".
        return MapsKt.mapOf(new Pair<>("<Down>", KeyEvent.KEYCODE_PAGE_DOWN),
                new Pair<>("<Up>", KeyEvent.KEYCODE_PAGE_UP), new Pair<>("<Left>", KeyEvent.KEYCODE_MOVE_HOME),
                new Pair<>("<Right>", KeyEvent.KEYCODE_MOVE_END),
                new Pair<>("<TouchPageDown>", KeyEvent.KEYCODE_PAGE_DOWN),
                new Pair<>("<TouchPageUp>", KeyEvent.KEYCODE_PAGE_UP),
                new Pair<>("<TouchHome>", KeyEvent.KEYCODE_MOVE_HOME),
                new Pair<>("<TouchEnd>", KeyEvent.KEYCODE_MOVE_END)).get(str);
    }

    /**
     * Merges two layouts key by key: a set value of the first wins, "<Blank>" clears it,
     * otherwise the value of the second is taken.
     */
    public static final LayoutButtonList merge(LayoutButtonList base, LayoutButtonList lbl) {
        // Starts empty and grows by one for each base button, so the result has exactly
        // base.buttons.length keys, whatever length lbl has.
        LayoutButton[] buttons = new LayoutButton[0];
        LayoutButton[] baseButtons = base.buttons;
        // Walks base's buttons by index and reads lbl's button at the same index. lbl therefore
        // needs at least as many buttons, or the access throws ArrayIndexOutOfBoundsException.
        for (int index = 0; index < baseButtons.length; index++) {
            LayoutButton btn = baseButtons[index];
            LayoutButton btn2 = lbl.buttons[index];
            // Each position follows one rule. "<Blank>" in base gives null, an explicit empty slot
            // that lbl cannot refill; null in base takes lbl's value; anything else keeps base's.
            // So base center "a" over lbl "b" gives "a", base null gives "b", and base "<Blank>"
            // gives null.
            String center = Intrinsics.areEqual(btn.center, "<Blank>") ? null : Intrinsics.areEqual(btn.center, null) ? btn2.center : btn.center;
            String left = Intrinsics.areEqual(btn.left, "<Blank>") ? null : Intrinsics.areEqual(btn.left, null) ? btn2.left : btn.left;
            // left2 adds one condition. When base leaves left2 null but sets left, the result is
            // null instead of lbl's left2, so base's own left label is not paired with a second
            // letter from the other layout. For example, base left "q" with left2 null over lbl
            // left2 "w" gives left2 null.
            String left2 = Intrinsics.areEqual(btn.left2, "<Blank>") ? null : Intrinsics.areEqual(btn.left2, null) ? btn.left != null ? null : btn2.left2 : btn.left2;
            String right = Intrinsics.areEqual(btn.right, "<Blank>") ? null : Intrinsics.areEqual(btn.right, null) ? btn2.right : btn.right;
            // Same rule as left2, tied to base's right: a base that sets right but not right2
            // keeps right2 null.
            String right2 = Intrinsics.areEqual(btn.right2, "<Blank>") ? null : Intrinsics.areEqual(btn.right2, null) ? btn.right != null ? null : btn2.right2 : btn.right2;
            String top = Intrinsics.areEqual(btn.top, "<Blank>") ? null : Intrinsics.areEqual(btn.top, null) ? btn2.top : btn.top;
            String top2 = Intrinsics.areEqual(btn.top2, "<Blank>") ? null : Intrinsics.areEqual(btn.top2, null) ? btn2.top2 : btn.top2;
            String top2Left = Intrinsics.areEqual(btn.top2Left, "<Blank>") ? null : Intrinsics.areEqual(btn.top2Left, null) ? btn2.top2Left : btn.top2Left;
            String top2Right = Intrinsics.areEqual(btn.top2Right, "<Blank>") ? null : Intrinsics.areEqual(btn.top2Right, null) ? btn2.top2Right : btn.top2Right;
            String topBottom = Intrinsics.areEqual(btn.topBottom, "<Blank>") ? null : Intrinsics.areEqual(btn.topBottom, null) ? btn2.topBottom : btn.topBottom;
            String bottom = Intrinsics.areEqual(btn.bottom, "<Blank>") ? null : Intrinsics.areEqual(btn.bottom, null) ? btn2.bottom : btn.bottom;
            String bottom2 = Intrinsics.areEqual(btn.bottom2, "<Blank>") ? null : Intrinsics.areEqual(btn.bottom2, null) ? btn2.bottom2 : btn.bottom2;
            String bottom2Left = Intrinsics.areEqual(btn.bottom2Left, "<Blank>") ? null : Intrinsics.areEqual(btn.bottom2Left, null) ? btn2.bottom2Left : btn.bottom2Left;
            String bottom2Right = Intrinsics.areEqual(btn.bottom2Right, "<Blank>") ? null : Intrinsics.areEqual(btn.bottom2Right, null) ? btn2.bottom2Right : btn.bottom2Right;
            String topLeft = Intrinsics.areEqual(btn.topLeft, "<Blank>") ? null : Intrinsics.areEqual(btn.topLeft, null) ? btn2.topLeft : btn.topLeft;
            String topRight = Intrinsics.areEqual(btn.topRight, "<Blank>") ? null : Intrinsics.areEqual(btn.topRight, null) ? btn2.topRight : btn.topRight;
            String bottomLeft = Intrinsics.areEqual(btn.bottomLeft, "<Blank>") ? null : Intrinsics.areEqual(btn.bottomLeft, null) ? btn2.bottomLeft : btn.bottomLeft;
            String bottomRight = Intrinsics.areEqual(btn.bottomRight, "<Blank>") ? null : Intrinsics.areEqual(btn.bottomRight, null) ? btn2.bottomRight : btn.bottomRight;
            String bottomTop = Intrinsics.areEqual(btn.bottomTop, "<Blank>") ? null : Intrinsics.areEqual(btn.bottomTop, null) ? btn2.bottomTop : btn.bottomTop;
            String longPress = Intrinsics.areEqual(btn.longPress, "<Blank>") ? null : Intrinsics.areEqual(btn.longPress, null) ? btn2.longPress : btn.longPress;
            // Macros are not merged entry by entry. Base's whole map wins if it has at least one
            // entry; otherwise lbl's map is passed to the new button.
            Map<String, String> map = btn.macros.size() > 0 ? btn.macros : btn2.macros;
            // A new LayoutButton is built for every index, so the buttons of base and lbl are not
            // changed here.
            LayoutButton merged = new LayoutButton(center, left, left2, right, right2, top, top2, top2Left, top2Right,
                    topBottom, bottom, bottom2, bottom2Left, bottom2Right, topLeft, topRight, bottomLeft, bottomRight,
                    bottomTop, longPress, map);
            int length = buttons.length;
            // Arrays.copyOf with length + 1 reallocates the array on every pass, and the new last
            // slot then takes the merged button, keeping base's order.
            buttons = Arrays.copyOf(buttons, length + 1);
            buttons[length] = merged;
        }
        return new LayoutButtonList(buttons);
    }

    /**
     * Parses a text layout into 15 keys. The first line is a title, the next lines are rows of cells
     * separated by "|". A cell holds space-separated labels, followed by optional "position:value" entries.
     * With more than 8 rows each key spans three rows (top, main, bottom).
     */
    public static final LayoutButtonList parseLayout(String layout, boolean secondPart) {
        // Fifteen empty buttons, one per key. The loops below fill them in place: indexes 0-4, 5-9
        // and 10-14 are the three bands of five columns.
        LayoutButton[] buttons = {new LayoutButton(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, 2097151),
                new LayoutButton(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, 2097151),
                new LayoutButton(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, 2097151),
                new LayoutButton(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, 2097151),
                new LayoutButton(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, 2097151),
                new LayoutButton(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, 2097151),
                new LayoutButton(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, 2097151),
                new LayoutButton(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, 2097151),
                new LayoutButton(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, 2097151),
                new LayoutButton(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, 2097151),
                new LayoutButton(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, 2097151),
                new LayoutButton(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, 2097151),
                new LayoutButton(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, 2097151),
                new LayoutButton(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, 2097151),
                new LayoutButton(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, 2097151)};
        List lines = StringsKt.split(layout, new String[]{"\n"}, false, 0);
        int size = lines.size();
        // Counts the lines after the title that start with "|", stopping at the first other line.
        int rowCount = 2;
        for (int index = 1; index < size; index++) {
            String line = (String) lines.get(index);
            int start = 0;
            // Skips leading whitespace by hand, so an indented "|" line still counts as a table
            // row.
            while (start < line.length() && CharsKt.isWhitespace(line.charAt(start))) {
                start++;
            }
            CharSequence trimmed = line.subSequence(start, line.length());
            if (!StringsKt.startsWith(trimmed.toString(), "|", false)) {
                // Stops at the first line that does not start with "|" after its leading
                // whitespace, so bar lines after a gap are not counted.
                break;
            }
            rowCount++;
        }
        boolean threeRowKeys = rowCount > 8;
        int row;
        if (threeRowKeys && secondPart) {
            row = -7;
        } else if (secondPart) {
            row = -3;
        } else {
            row = 0;
        }
        // Each line advances row whether or not it is parsed. Lines are parsed only for rows 1-3,
        // or rows 1-7 with three-row keys, and those lines are not checked to start with "|".
        for (String line : (List<String>) lines) {
            if (row > 0 && (threeRowKeys && row < 8 || !threeRowKeys && row < 4)) {
                int column = 0;
                // The split on '|' leaves the text before the first bar as column 0, which is
                // skipped. Only columns 1-5 map to keys, and cells after the fifth bar are
                // ignored.
                for (String cell : StringsKt.split(line, new char[]{'|'}, false, 0)) {
                    if (column > 0 && column <= 5) {
                        int keyIndex = column - 1;
                        boolean mainRow;
                        boolean bottomRow;
                        boolean topRow;
                        // With three-row keys, rows 1-2 fill keys 0-4, rows 3-5 fill keys 5-9 and
                        // rows 6-7 fill keys 10-14. For example, row 5 passes row > 2 but not row
                        // > 5, so column 3 lands on key 7 as its bottom row. The first band has no
                        // top row and the last band has no bottom row.
                        if (threeRowKeys) {
                            if (row > 2) {
                                keyIndex += 5;
                            }
                            if (row > 5) {
                                keyIndex += 5;
                            }
                            mainRow = row == 1 || row == 4 || row == 7;
                            bottomRow = row == 2 || row == 5;
                            topRow = row == 3 || row == 6;
                        } else {
                            // In the one-row format, rows 1, 2 and 3 map straight to keys 0-4, 5-9
                            // and 10-14, and every cell is treated as a main row.
                            if (row > 1) {
                                keyIndex += 5;
                            }
                            if (row > 2) {
                                keyIndex += 5;
                            }
                            mainRow = true;
                            bottomRow = false;
                            topRow = false;
                        }
                        LayoutButton button = buttons[keyIndex];
                        // "<Vert>" becomes "|" only after the bar split, so it puts a literal bar
                        // into a label. The split on single spaces keeps empty parts from padding:
                        // "| a |" gives the cell " a " and the parts "", "a", "", which the
                        // three-part branch reads as center "a".
                        List parts = StringsKt.split(StringsKt.replace(cell, "<Vert>", "|", false), new String[]{" "}, false, 0);
                        // On a main row, one part is the center, two parts are left and right, and
                        // three or more are left, center and right. Empty parts leave earlier
                        // values alone.
                        if (mainRow) {
                            if (parts.size() == 1 && !Intrinsics.areEqual(parts.get(0), "")) {
                                button.center = (String) parts.get(0);
                            } else if (parts.size() == 2) {
                                if (!Intrinsics.areEqual(parts.get(0), "")) {
                                    button.left = (String) parts.get(0);
                                }
                                // A two-letter left label is split into left and left2.
                                if (button.left != null && button.left.length() == 2) {
                                    // left2 has to be taken before left is cut down to its first
                                    // char. For example, "ab" gives left "a" and left2 "b".
                                    button.left2 = button.left.substring(1);
                                    button.left = button.left.substring(0, 1);
                                }
                                if (!Intrinsics.areEqual(parts.get(1), "")) {
                                    button.right = (String) parts.get(1);
                                }
                                // A two-letter right label is split into right2 and right.
                                if (((String) parts.get(1)).length() == 2) {
                                    // right2 is computed before right is shortened. It takes the
                                    // first char while right keeps the second, the reverse of
                                    // left: "xy" gives right2 "x" and right "y".
                                    button.right2 = button.right == null ? null : button.right.substring(0, 1);
                                    button.right = button.right != null ? button.right.substring(1) : null;
                                }
                            } else if (parts.size() >= 3) {
                                if (!Intrinsics.areEqual(parts.get(0), "")) {
                                    button.left = (String) parts.get(0);
                                }
                                if (button.left != null && button.left.length() == 2) {
                                    button.left2 = button.left.substring(1);
                                    button.left = button.left.substring(0, 1);
                                }
                                if (!Intrinsics.areEqual(parts.get(1), "")) {
                                    button.center = (String) parts.get(1);
                                }
                                if (!Intrinsics.areEqual(parts.get(2), "")) {
                                    button.right = (String) parts.get(2);
                                }
                                if (((String) parts.get(2)).length() == 2) {
                                    button.right2 = button.right == null ? null : button.right.substring(0, 1);
                                    button.right = button.right != null ? button.right.substring(1) : null;
                                }
                            }
                        } else if (bottomRow) {
                            if (parts.size() == 1) {
                                if (!Intrinsics.areEqual(parts.get(0), "")) {
                                    button.bottom = (String) parts.get(0);
                                }
                            } else if (parts.size() == 2) {
                                if (!Intrinsics.areEqual(parts.get(0), "")) {
                                    button.bottomLeft = (String) parts.get(0);
                                }
                                if (!Intrinsics.areEqual(parts.get(1), "")) {
                                    button.bottomRight = (String) parts.get(1);
                                }
                            } else if (parts.size() > 2) {
                                if (!Intrinsics.areEqual(parts.get(0), "")) {
                                    button.bottomLeft = (String) parts.get(0);
                                }
                                if (!Intrinsics.areEqual(parts.get(1), "")) {
                                    button.bottom = (String) parts.get(1);
                                }
                                if (!Intrinsics.areEqual(parts.get(2), "")) {
                                    button.bottomRight = (String) parts.get(2);
                                }
                            }
                        } else if (topRow) {
                            if (parts.size() == 1) {
                                if (!Intrinsics.areEqual(parts.get(0), "")) {
                                    button.top = (String) parts.get(0);
                                }
                            } else if (parts.size() == 2) {
                                if (!Intrinsics.areEqual(parts.get(0), "")) {
                                    button.topLeft = (String) parts.get(0);
                                }
                                if (!Intrinsics.areEqual(parts.get(1), "")) {
                                    button.topRight = (String) parts.get(1);
                                }
                            } else if (parts.size() > 2) {
                                if (!Intrinsics.areEqual(parts.get(0), "")) {
                                    button.topLeft = (String) parts.get(0);
                                }
                                if (!Intrinsics.areEqual(parts.get(1), "")) {
                                    button.top = (String) parts.get(1);
                                }
                                if (!Intrinsics.areEqual(parts.get(2), "")) {
                                    button.topRight = (String) parts.get(2);
                                }
                            }
                        }
                        // Entries from the fourth on are "position:value"; unknown positions become macros.
                        for (int partIndex = 3; partIndex < parts.size(); partIndex++) {
                            // Splits at the first colon only, so "lp:a:b" gives the key "lp" and
                            // the value "a:b". Parts with no colon are ignored.
                            int colon = StringsKt.indexOf((CharSequence) parts.get(partIndex), ":", 0, false);
                            if (colon >= 0) {
                                String key = ((String) parts.get(partIndex)).substring(0, colon);
                                String value = ((String) parts.get(partIndex)).substring(colon + 1);
                                // An empty value leaves the field unchanged, so "c:" cannot clear
                                // a label. Because these entries run after the positional parts,
                                // "c:x" replaces a center set earlier in the same cell.
                                if (!Intrinsics.areEqual(value, "")) {
                                    switch (key) {
                                        case "b":
                                            button.bottom = value;
                                            break;
                                        case "c":
                                            button.center = value;
                                            break;
                                        case "l":
                                            button.left = value;
                                            break;
                                        case "r":
                                            button.right = value;
                                            break;
                                        case "t":
                                            button.top = value;
                                            break;
                                        case "b2":
                                            button.bottom2 = value;
                                            break;
                                        case "bl":
                                            button.bottomLeft = value;
                                            break;
                                        case "br":
                                            button.bottomRight = value;
                                            break;
                                        case "bt":
                                            button.bottomTop = value;
                                            break;
                                        case "l2":
                                            button.left2 = value;
                                            break;
                                        case "lp":
                                            button.longPress = value;
                                            break;
                                        case "r2":
                                            button.right2 = value;
                                            break;
                                        case "t2":
                                            button.top2 = value;
                                            break;
                                        case "tb":
                                            button.topBottom = value;
                                            break;
                                        case "tl":
                                            button.topLeft = value;
                                            break;
                                        case "tr":
                                            button.topRight = value;
                                            break;
                                        case "b2l":
                                            button.bottom2Left = value;
                                            break;
                                        case "b2r":
                                            button.bottom2Right = value;
                                            break;
                                        case "t2l":
                                            button.top2Left = value;
                                            break;
                                        case "t2r":
                                            button.top2Right = value;
                                            break;
                                        default:
                                            // Any other key, for example "m1:text", is stored in
                                            // the button's macros under "m1". A repeated key keeps
                                            // the last value.
                                            button.macros.put(key, value);
                                            break;
                                    }
                                }
                            }
                        }
                    }
                    // column counts every split piece, including column 0 and any pieces past the
                    // fifth bar, so the key index stays aligned with the bar count.
                    column++;
                }
            }
            row++;
        }
        // The buttons were filled in place, so this wraps the same fifteen objects. Keys that no
        // cell mentions stay as they were created above.
        return new LayoutButtonList(buttons);
    }

    /** Latin key for a character typed in the given layout; the character itself when it has no mapping. */
    public static final String mapKeyForLayout(String layout, char c) {
        // Table for a single layout, mapping characters of that layout to the Latin-keyboard
        // character on the same key. It includes punctuation as well, for example '.' to '/' and
        // ',' to '?'.
        Map keys = MapsKt.mapOf(new Pair<>('\u0451', '`'), new Pair<>('\u0401', '~'),
                new Pair<>('"', '@'), new Pair<>('\u2116', '#'), new Pair<>(';', '$'),
                new Pair<>(':', '^'), new Pair<>('?', '&'), new Pair<>('/', '\\'),
                new Pair<>('\\', '|'), new Pair<>('\u0439', 'q'), new Pair<>('\u0446', 'w'),
                new Pair<>('\u0443', 'e'), new Pair<>('\u043a', 'r'), new Pair<>('\u0435', 't'),
                new Pair<>('\u043d', 'y'), new Pair<>('\u0433', 'u'), new Pair<>('\u0448', 'i'),
                new Pair<>('\u0449', 'o'), new Pair<>('\u0437', 'p'), new Pair<>('\u0445', '['),
                new Pair<>('\u0425', '{'), new Pair<>('\u044a', ']'), new Pair<>('\u042a', '}'),
                new Pair<>('\u0444', 'a'), new Pair<>('\u044b', 's'), new Pair<>('\u0432', 'd'),
                new Pair<>('\u0430', 'f'), new Pair<>('\u043f', 'g'), new Pair<>('\u0440', 'h'),
                new Pair<>('\u043e', 'j'), new Pair<>('\u043b', 'k'), new Pair<>('\u0434', 'l'),
                new Pair<>('\u0436', ';'), new Pair<>('\u0416', ':'), new Pair<>('\u044d', '\''),
                new Pair<>('\u042d', '"'), new Pair<>('\u044f', 'z'), new Pair<>('\u0447', 'x'),
                new Pair<>('\u0441', 'c'), new Pair<>('\u043c', 'v'), new Pair<>('\u0438', 'b'),
                new Pair<>('\u0442', 'n'), new Pair<>('\u044c', 'm'), new Pair<>('\u0431', ','),
                new Pair<>('\u0411', '<'), new Pair<>('\u044e', '.'), new Pair<>('\u042e', '>'),
                new Pair<>('.', '/'), new Pair<>(',', '?'));
        // "PW_RU" is the only layout key. Any other layout makes get return null, and checkNotNull
        // then throws a NullPointerException.
        Map layoutKeys = MapsKt.mapOf(new Pair<>("PW_RU", keys));
        Map keyMap = (Map) layoutKeys.get(layout);
        Intrinsics.checkNotNull(keyMap);
        // The exact character is tried first, so an upper-case character with its own entry is
        // mapped here without any case handling.
        Character key = (Character) keyMap.get(c);
        String valueOf = String.valueOf(c);
        if (key != null) {
            valueOf = key.toString();
        } else {
            // Otherwise the lower-case form is tried. The layout is looked up again and gives the
            // same table as before.
            Map keyMap2 = (Map) layoutKeys.get(layout);
            Intrinsics.checkNotNull(keyMap2);
            Character key2 = (Character) keyMap2.get(Character.toLowerCase(c));
            if (key2 != null) {
                // If the character was not lower case, the mapped key is upper-cased: a capital
                // whose lower-case form maps to 'q' gives "Q". Upper-casing a non-letter such as
                // '[' leaves it unchanged.
                valueOf = c != Character.toLowerCase(c) ? String.valueOf(Character.toUpperCase(key2.charValue()))
                        : key2.toString();
            }
        }
        // Falls back to the character itself, so a digit '5', which has no entry, is returned as
        // "5".
        return valueOf;
    }

    /** Android key code of a numpad character. */
    public static final Integer numpadKeyCode(char c) {
        // Only digits and the characters . * / - + are keys. The char is boxed for the lookup, and
        // any other char, such as ',', gives null.
        return MapsKt.mapOf(new Pair<>('1', KeyEvent.KEYCODE_NUMPAD_1), new Pair<>('2', KeyEvent.KEYCODE_NUMPAD_2),
                new Pair<>('3', KeyEvent.KEYCODE_NUMPAD_3), new Pair<>('4', KeyEvent.KEYCODE_NUMPAD_4),
                new Pair<>('5', KeyEvent.KEYCODE_NUMPAD_5), new Pair<>('6', KeyEvent.KEYCODE_NUMPAD_6),
                new Pair<>('7', KeyEvent.KEYCODE_NUMPAD_7), new Pair<>('8', KeyEvent.KEYCODE_NUMPAD_8),
                new Pair<>('9', KeyEvent.KEYCODE_NUMPAD_9), new Pair<>('0', KeyEvent.KEYCODE_NUMPAD_0),
                new Pair<>('.', KeyEvent.KEYCODE_NUMPAD_DOT), new Pair<>('*', KeyEvent.KEYCODE_NUMPAD_MULTIPLY),
                new Pair<>('/', KeyEvent.KEYCODE_NUMPAD_DIVIDE), new Pair<>('-', KeyEvent.KEYCODE_NUMPAD_SUBTRACT),
                new Pair<>('+', KeyEvent.KEYCODE_NUMPAD_ADD)).get(c);
    }

    /** Android key code of a function or lock key. */
    public static final Integer functionKeyCode(String str) {
        // "<F01>" to "<F12>" use two-digit numbers, so "<F1>" gives null. The lock, break and
        // print-screen tokens share this table, and any other token gives null.
        return MapsKt.mapOf(new Pair<>("<F01>", KeyEvent.KEYCODE_F1), new Pair<>("<F02>", KeyEvent.KEYCODE_F2),
                new Pair<>("<F03>", KeyEvent.KEYCODE_F3), new Pair<>("<F04>", KeyEvent.KEYCODE_F4),
                new Pair<>("<F05>", KeyEvent.KEYCODE_F5), new Pair<>("<F06>", KeyEvent.KEYCODE_F6),
                new Pair<>("<F07>", KeyEvent.KEYCODE_F7), new Pair<>("<F08>", KeyEvent.KEYCODE_F8),
                new Pair<>("<F09>", KeyEvent.KEYCODE_F9), new Pair<>("<F10>", KeyEvent.KEYCODE_F10),
                new Pair<>("<F11>", KeyEvent.KEYCODE_F11), new Pair<>("<F12>", KeyEvent.KEYCODE_F12),
                new Pair<>("<PauseBreak>", KeyEvent.KEYCODE_BREAK),
                new Pair<>("<ScrollLock>", KeyEvent.KEYCODE_SCROLL_LOCK),
                new Pair<>("<CapsLock>", KeyEvent.KEYCODE_CAPS_LOCK),
                new Pair<>("<NumLock>", KeyEvent.KEYCODE_NUM_LOCK),
                new Pair<>("<PrintScreen>", KeyEvent.KEYCODE_SYSRQ)).get(str);
    }

    /** Android key code of the key that types the character on a Latin or Russian keyboard. */
    public static final Integer charKeyCode(char c) {
        // Shifted and unshifted characters share one code, as '1' and '!' both give KEYCODE_1. So do the
        // Latin and Cyrillic letters of the same key. Shift state has to be sent separately, and
        // uppercase letters are not listed and give null.
        return MapsKt.mapOf(new Pair<>('`', KeyEvent.KEYCODE_GRAVE), new Pair<>('~', KeyEvent.KEYCODE_GRAVE),
                new Pair<>('\u0451', KeyEvent.KEYCODE_GRAVE), new Pair<>('1', KeyEvent.KEYCODE_1),
                new Pair<>('!', KeyEvent.KEYCODE_1), new Pair<>('2', KeyEvent.KEYCODE_2),
                new Pair<>('@', KeyEvent.KEYCODE_2), new Pair<>('3', KeyEvent.KEYCODE_3),
                new Pair<>('#', KeyEvent.KEYCODE_3), new Pair<>('\u2116', KeyEvent.KEYCODE_3),
                new Pair<>('4', KeyEvent.KEYCODE_4), new Pair<>('$', KeyEvent.KEYCODE_4),
                new Pair<>('5', KeyEvent.KEYCODE_5), new Pair<>('%', KeyEvent.KEYCODE_5),
                new Pair<>('6', KeyEvent.KEYCODE_6), new Pair<>('^', KeyEvent.KEYCODE_6),
                new Pair<>('7', KeyEvent.KEYCODE_7), new Pair<>('&', KeyEvent.KEYCODE_7),
                new Pair<>('8', KeyEvent.KEYCODE_8), new Pair<>('*', KeyEvent.KEYCODE_8),
                new Pair<>('9', KeyEvent.KEYCODE_9), new Pair<>('(', KeyEvent.KEYCODE_9),
                new Pair<>('0', KeyEvent.KEYCODE_0), new Pair<>(')', KeyEvent.KEYCODE_0),
                new Pair<>('-', KeyEvent.KEYCODE_MINUS), new Pair<>('_', KeyEvent.KEYCODE_MINUS),
                new Pair<>('=', KeyEvent.KEYCODE_EQUALS), new Pair<>('+', KeyEvent.KEYCODE_EQUALS),
                new Pair<>('q', KeyEvent.KEYCODE_Q), new Pair<>('\u0439', KeyEvent.KEYCODE_Q),
                new Pair<>('w', KeyEvent.KEYCODE_W), new Pair<>('\u0446', KeyEvent.KEYCODE_W),
                new Pair<>('e', KeyEvent.KEYCODE_E), new Pair<>('\u0443', KeyEvent.KEYCODE_E),
                new Pair<>('r', KeyEvent.KEYCODE_R), new Pair<>('\u043a', KeyEvent.KEYCODE_R),
                new Pair<>('t', KeyEvent.KEYCODE_T), new Pair<>('\u0435', KeyEvent.KEYCODE_T),
                new Pair<>('y', KeyEvent.KEYCODE_Y), new Pair<>('\u043d', KeyEvent.KEYCODE_Y),
                new Pair<>('u', KeyEvent.KEYCODE_U), new Pair<>('\u0433', KeyEvent.KEYCODE_U),
                new Pair<>('i', KeyEvent.KEYCODE_I), new Pair<>('\u0448', KeyEvent.KEYCODE_I),
                new Pair<>('o', KeyEvent.KEYCODE_O), new Pair<>('\u0449', KeyEvent.KEYCODE_O),
                new Pair<>('p', KeyEvent.KEYCODE_P), new Pair<>('\u0437', KeyEvent.KEYCODE_P),
                new Pair<>('[', KeyEvent.KEYCODE_LEFT_BRACKET), new Pair<>('{', KeyEvent.KEYCODE_LEFT_BRACKET),
                new Pair<>('\u0445', KeyEvent.KEYCODE_LEFT_BRACKET), new Pair<>(']', KeyEvent.KEYCODE_RIGHT_BRACKET),
                new Pair<>('}', KeyEvent.KEYCODE_RIGHT_BRACKET), new Pair<>('\u044a', KeyEvent.KEYCODE_RIGHT_BRACKET),
                new Pair<>('a', KeyEvent.KEYCODE_A), new Pair<>('\u0444', KeyEvent.KEYCODE_A),
                new Pair<>('s', KeyEvent.KEYCODE_S), new Pair<>('\u044b', KeyEvent.KEYCODE_S),
                new Pair<>('d', KeyEvent.KEYCODE_D), new Pair<>('\u0432', KeyEvent.KEYCODE_D),
                new Pair<>('f', KeyEvent.KEYCODE_F), new Pair<>('\u0430', KeyEvent.KEYCODE_F),
                new Pair<>('g', KeyEvent.KEYCODE_G), new Pair<>('\u043f', KeyEvent.KEYCODE_G),
                new Pair<>('h', KeyEvent.KEYCODE_H), new Pair<>('\u0440', KeyEvent.KEYCODE_H),
                new Pair<>('j', KeyEvent.KEYCODE_J), new Pair<>('\u043e', KeyEvent.KEYCODE_J),
                new Pair<>('k', KeyEvent.KEYCODE_K), new Pair<>('\u043b', KeyEvent.KEYCODE_K),
                new Pair<>('l', KeyEvent.KEYCODE_L), new Pair<>('\u0434', KeyEvent.KEYCODE_L),
                new Pair<>(';', KeyEvent.KEYCODE_SEMICOLON), new Pair<>(':', KeyEvent.KEYCODE_SEMICOLON),
                new Pair<>('\u0436', KeyEvent.KEYCODE_SEMICOLON), new Pair<>('\'', KeyEvent.KEYCODE_APOSTROPHE),
                new Pair<>('"', KeyEvent.KEYCODE_APOSTROPHE), new Pair<>('\u044d', KeyEvent.KEYCODE_APOSTROPHE),
                new Pair<>('z', KeyEvent.KEYCODE_Z), new Pair<>('\u044f', KeyEvent.KEYCODE_Z),
                new Pair<>('x', KeyEvent.KEYCODE_X), new Pair<>('\u0447', KeyEvent.KEYCODE_X),
                new Pair<>('c', KeyEvent.KEYCODE_C), new Pair<>('\u0441', KeyEvent.KEYCODE_C),
                new Pair<>('v', KeyEvent.KEYCODE_V), new Pair<>('\u043c', KeyEvent.KEYCODE_V),
                new Pair<>('b', KeyEvent.KEYCODE_B), new Pair<>('\u0438', KeyEvent.KEYCODE_B),
                new Pair<>('n', KeyEvent.KEYCODE_N), new Pair<>('\u0442', KeyEvent.KEYCODE_N),
                new Pair<>('m', KeyEvent.KEYCODE_M), new Pair<>('\u044c', KeyEvent.KEYCODE_M),
                new Pair<>(',', KeyEvent.KEYCODE_COMMA), new Pair<>('<', KeyEvent.KEYCODE_COMMA),
                new Pair<>('\u0431', KeyEvent.KEYCODE_COMMA), new Pair<>('.', KeyEvent.KEYCODE_PERIOD),
                new Pair<>('>', KeyEvent.KEYCODE_PERIOD), new Pair<>('\u044e', KeyEvent.KEYCODE_PERIOD),
                new Pair<>('/', KeyEvent.KEYCODE_SLASH), new Pair<>('?', KeyEvent.KEYCODE_SLASH),
                new Pair<>('\\', KeyEvent.KEYCODE_BACKSLASH), new Pair<>('|', KeyEvent.KEYCODE_BACKSLASH)).get(c);
    }

    /** Initial jamo of a Hangul consonant, or "". */
    public static final String initialJamo(Character character) {
        // Builds the table on each call. A consonant with no initial form here gives "" rather
        // than null, so callers test for the empty string.
        Character jamo = MapsKt.mapOf(new Pair<>('\u3131', '\u1100'), new Pair<>('\u3132', '\u1101'),
                new Pair<>('\u3134', '\u1102'), new Pair<>('\u3137', '\u1103'), new Pair<>('\u3138', '\u1104'),
                new Pair<>('\u3139', '\u1105'), new Pair<>('\u3141', '\u1106'), new Pair<>('\u3142', '\u1107'),
                new Pair<>('\u3143', '\u1108'), new Pair<>('\u3145', '\u1109'), new Pair<>('\u3146', '\u110a'),
                new Pair<>('\u3147', '\u110b'), new Pair<>('\u3148', '\u110c'), new Pair<>('\u3149', '\u110d'),
                new Pair<>('\u314a', '\u110e'), new Pair<>('\u314b', '\u110f'), new Pair<>('\u314c', '\u1110'),
                new Pair<>('\u314d', '\u1111'), new Pair<>('\u314e', '\u1112')).get(character);
        return jamo != null ? jamo.toString() : "";
    }

    /** Final jamo of a Hangul consonant, or "". */
    public static final String finalJamo(Character character) {
        Character jamo = MapsKt.mapOf(new Pair<>('\u3131', '\u11a8'), new Pair<>('\u3132', '\u11a9'),
                new Pair<>('\u3133', '\u11aa'), new Pair<>('\u3134', '\u11ab'), new Pair<>('\u3135', '\u11ac'),
                new Pair<>('\u3136', '\u11ad'), new Pair<>('\u3137', '\u11ae'), new Pair<>('\u3139', '\u11af'),
                new Pair<>('\u313a', '\u11b0'), new Pair<>('\u313b', '\u11b1'), new Pair<>('\u313c', '\u11b2'),
                new Pair<>('\u313d', '\u11b3'), new Pair<>('\u313e', '\u11b4'), new Pair<>('\u313f', '\u11b5'),
                new Pair<>('\u3140', '\u11b6'), new Pair<>('\u3141', '\u11b7'), new Pair<>('\u3142', '\u11b8'),
                new Pair<>('\u3144', '\u11b9'), new Pair<>('\u3145', '\u11ba'), new Pair<>('\u3146', '\u11bb'),
                new Pair<>('\u3147', '\u11bc'), new Pair<>('\u3148', '\u11bd'), new Pair<>('\u314a', '\u11be'),
                new Pair<>('\u314b', '\u11bf'), new Pair<>('\u314c', '\u11c0'), new Pair<>('\u314d', '\u11c1'),
                new Pair<>('\u314e', '\u11c2')).get(character);
        return jamo != null ? jamo.toString() : "";
    }

    /** For a consonant, the consonants it combines with and the resulting jamo. */
    public static final Map<Character, Character> combineConsonant(Character character) {
        Map finalRieul = MapsKt.mapOf(new Pair<>('\u3131', '\u11b0'), new Pair<>('\u3141', '\u11b1'),
                new Pair<>('\u3142', '\u11b2'), new Pair<>('\u3145', '\u11b3'), new Pair<>('\u314c', '\u11b4'),
                new Pair<>('\u314d', '\u11b5'), new Pair<>('\u314e', '\u11b6'));
        return MapsKt.mapOf(
                new Pair<>('\u1100', MapsKt.mapOf(new Pair<>('\u3131', '\u1101'))),
                new Pair<>('\u3131', MapsKt.mapOf(new Pair<>('\u3131', '\u1101'))),
                new Pair<>('\u1103', MapsKt.mapOf(new Pair<>('\u3137', '\u1104'))),
                new Pair<>('\u3137', MapsKt.mapOf(new Pair<>('\u3137', '\u1104'))),
                new Pair<>('\u1107', MapsKt.mapOf(new Pair<>('\u3142', '\u1108'))),
                new Pair<>('\u3142', MapsKt.mapOf(new Pair<>('\u3142', '\u1108'))),
                new Pair<>('\u1109', MapsKt.mapOf(new Pair<>('\u3145', '\u110a'))),
                new Pair<>('\u3145', MapsKt.mapOf(new Pair<>('\u3145', '\u110a'))),
                new Pair<>('\u110c', MapsKt.mapOf(new Pair<>('\u3148', '\u110d'))),
                new Pair<>('\u3148', MapsKt.mapOf(new Pair<>('\u3148', '\u110d'))),
                new Pair<>('\u11a8', MapsKt.mapOf(new Pair<>('\u3131', '\u11a9'), new Pair<>('\u3145', '\u11aa'))),
                new Pair<>('\u11ab', MapsKt.mapOf(new Pair<>('\u3148', '\u11ac'), new Pair<>('\u314e', '\u11ad'))),
                new Pair<>('\u11af', finalRieul),
                new Pair<>('\u11b8', MapsKt.mapOf(new Pair<>('\u3145', '\u11b9'))),
                new Pair<>('\u11ba', MapsKt.mapOf(new Pair<>('\u3145', '\u11bb')))).get(character);
    }

    /** Medial jamo of a Hangul vowel, or "". */
    public static final String medialJamo(Character character) {
        // Follows the same "" convention as initialJamo. Its results are the keys combineVowel
        // expects.
        Character jamo = MapsKt.mapOf(new Pair<>('\u314f', '\u1161'), new Pair<>('\u3150', '\u1162'),
                new Pair<>('\u3151', '\u1163'), new Pair<>('\u3152', '\u1164'), new Pair<>('\u3153', '\u1165'),
                new Pair<>('\u3154', '\u1166'), new Pair<>('\u3155', '\u1167'), new Pair<>('\u3156', '\u1168'),
                new Pair<>('\u3157', '\u1169'), new Pair<>('\u3158', '\u116a'), new Pair<>('\u3159', '\u116b'),
                new Pair<>('\u315a', '\u116c'), new Pair<>('\u315b', '\u116d'), new Pair<>('\u315c', '\u116e'),
                new Pair<>('\u315d', '\u116f'), new Pair<>('\u315e', '\u1170'), new Pair<>('\u315f', '\u1171'),
                new Pair<>('\u3160', '\u1172'), new Pair<>('\u3161', '\u1173'), new Pair<>('\u3162', '\u1174'),
                new Pair<>('\u3163', '\u1175')).get(character);
        return jamo != null ? jamo.toString() : "";
    }

    /** For a medial vowel, the vowels it combines with and the resulting jamo. */
    public static final Map<Character, Character> combineVowel(Character character) {
        Map withO = MapsKt.mapOf(new Pair<>('\u314f', '\u116a'), new Pair<>('\u3150', '\u116b'),
                new Pair<>('\u3163', '\u116c'));
        Map withU = MapsKt.mapOf(new Pair<>('\u3153', '\u116f'), new Pair<>('\u3154', '\u1170'),
                new Pair<>('\u3163', '\u1171'));
        return MapsKt.mapOf(
                new Pair<>('\u1169', withO),
                new Pair<>('\u116e', withU),
                new Pair<>('\u1173', MapsKt.mapOf(new Pair<>('\u3163', '\u1174'))),
                new Pair<>('\u1162', MapsKt.mapOf(new Pair<>('\u3150', '\u1164'))),
                new Pair<>('\u1166', MapsKt.mapOf(new Pair<>('\u3154', '\u1168')))).get(character);
    }

    /** Chooses the default layouts from the device language. */
    public static final void initDefaultLayouts() {
        // Matches the lower-case code from Locale.getLanguage() and builds layout names from its
        // upper-cased form: "ru" gives "RU,EN", "de" gives "DE,LA_HLIDER" and "uz" gives
        // "UZ,UZ_LAT".
        String language = Locale.getDefault().getLanguage();
        String upper = language.toUpperCase(Locale.ROOT);
        switch (language) {
            case "ab":
            case "am":
            case "bg":
            case "by":
            case "ge":
            case "gr":
            case "il":
            case "in":
            case "jp":
            case "kg":
            case "kr":
            case "ru":
            case "tj":
            case "ua":
                defaultLayouts = upper + ",EN";
                break;
            case "al":
            case "az":
            case "ba":
            case "cz":
            case "de":
            case "dk":
            case "ee":
            case "eo":
            case "es":
            case "fi":
            case "fr":
            case "hr":
            case "hu":
            case "ie":
            case "is":
            case "it":
            case "ku":
            case "lt":
            case "lu":
            case "lv":
            case "md":
            case "mt":
            case "nl":
            case "no":
            case "nz":
            case "oc":
            case "ph":
            case "pl":
            case "pt":
            case "ro":
            case "se":
            case "si":
            case "sk":
            case "tm":
            case "tr":
            case "vn":
            case "wa":
            case "we":
            case "za":
                defaultLayouts = upper + ",LA_HLIDER";
                break;
            case "kz":
            case "rs":
            case "uz":
                defaultLayouts = upper + "," + upper + "_LAT";
                break;
            // Any other language leaves defaultLayouts as it was: "EN", unless something assigned
            // it earlier.
            default:
                break;
        }
    }

    /**
     * Compares the current layout with each value of layouts using equals. An empty map returns
     * false without reading the layout; otherwise getLayout throws if no layout has been set.
     */
    public static final boolean isKnownLayout() {
        for (Map.Entry<String, LayoutButtonList> entry : layouts.entrySet()) {
            LayoutButtonList value = entry.getValue();
            if (Intrinsics.areEqual(getLayout(), value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up layoutKey in both maps, primary first and alternate only if the primary entry does
     * not match. A missing entry gives null, which never equals the non-null current layout, so
     * that side of the check is false.
     */
    public static final boolean isPrimaryOrAlternateLayout() {
        if (!Intrinsics.areEqual(getLayout(), layoutsPrimary.get(layoutKey))) {
            if (!Intrinsics.areEqual(getLayout(), layoutsAlternate.get(layoutKey))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Short-circuits: when the layout equals func, getNavigation is not called. An unset
     * navigation therefore throws only when the first test fails.
     */
    public static final boolean isFuncOrNavigation() {
        return Intrinsics.areEqual(getLayout(), getFunc()) || Intrinsics.areEqual(getLayout(), getNavigation());
    }

    /**
     * Uses layoutKey in the same way as isPrimaryOrAlternateLayout, and returns false when
     * layoutsSecondary has no entry for it.
     */
    public static final boolean isSecondaryLayout() {
        return Intrinsics.areEqual(getLayout(), layoutsSecondary.get(layoutKey));
    }

    /**
     * Default-argument form of parseLayout. Bit 2 of mask means secondPart was omitted and forces
     * it to false: mask 2 parses the first part whatever is passed, and mask 0 uses the argument.
     */
    public static LayoutButtonList parseLayout$default(String str, boolean secondPart, int mask) {
        return parseLayout(str, (mask & 2) != 0 ? false : secondPart);
    }

    public static final void setDisplayName(String str) {
        displayName = str;
    }

    public static final void setLayout(LayoutButtonList lay) {
        // Replaces the layout that the is...Layout checks compare, with no check that it is null
        // or belongs to any map.
        layout = lay;
    }

    public static final void setLayoutKey(String str) {
        // Changing the key changes which entries isPrimaryOrAlternateLayout and isSecondaryLayout
        // consult, even if the layout itself stays the same.
        layoutKey = str;
    }

    public static final void setVariant(String str) {
        variant = str;
    }

    public static final void setExtra(String str) {
        extra = str;
    }

    /**
     * Returns the live map, not a copy, so entries added through it are what isKnownLayout
     * searches.
     */
    public static final Map<String, LayoutButtonList> getLayouts() {
        return layouts;
    }

    /**
     * Returns the field itself, so isSecondaryLayout sees any change made through it.
     */
    public static final Map<String, LayoutButtonList> getLayoutsSecondary() {
        return layoutsSecondary;
    }

    /**
     * Returns the field itself, so callers share and modify the same nested maps.
     */
    public static final Map<String, Map<String, String>> getTranslations() {
        return translations;
    }

    /**
     * Throws UninitializedPropertyAccessException naming "func" while the field is null, and
     * otherwise returns it.
     */
    public static final LayoutButtonList getFunc() {
        if (func == null) {
            Intrinsics.throwUninitializedPropertyAccessException("func");
        }
        return func;
    }

    public static final String getDisplayName() {
        return displayName;
    }

    /**
     * Throws while layout is null. The exception message names the property "lay".
     */
    public static final LayoutButtonList getLayout() {
        if (layout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("lay");
        }
        return layout;
    }

    public static final String getLayoutKey() {
        return layoutKey;
    }

    /**
     * Returns the live map that isPrimaryOrAlternateLayout reads under layoutKey.
     */
    public static final Map<String, LayoutButtonList> getLayoutsAlternate() {
        return layoutsAlternate;
    }

    /**
     * Throws UninitializedPropertyAccessException while modificators is null.
     */
    public static final LayoutButtonList getModificators() {
        if (modificators == null) {
            Intrinsics.throwUninitializedPropertyAccessException("modificators");
        }
        return modificators;
    }

    /**
     * Throws UninitializedPropertyAccessException while modificatorsOnehand is null.
     */
    public static final LayoutButtonList getModificatorsOnehand() {
        if (modificatorsOnehand == null) {
            Intrinsics.throwUninitializedPropertyAccessException("modificatorsOnehand");
        }
        return modificatorsOnehand;
    }

    /**
     * Returns the same list object that the layoutNames field holds.
     */
    public static final List<String> getLayoutNames() {
        return layoutNames;
    }

    /**
     * Throws while navigation is null. isFuncOrNavigation reaches this only after its func test
     * has failed.
     */
    public static final LayoutButtonList getNavigation() {
        if (navigation == null) {
            Intrinsics.throwUninitializedPropertyAccessException("navigation");
        }
        return navigation;
    }

    /**
     * Throws UninitializedPropertyAccessException while numeric is null.
     */
    public static final LayoutButtonList getNumeric() {
        if (numeric == null) {
            Intrinsics.throwUninitializedPropertyAccessException("numeric");
        }
        return numeric;
    }

    /**
     * Throws UninitializedPropertyAccessException while phone is null.
     */
    public static final LayoutButtonList getPhone() {
        if (phone == null) {
            Intrinsics.throwUninitializedPropertyAccessException("phone");
        }
        return phone;
    }

    public static final String getVariant() {
        return variant;
    }

    public static final String getExtra() {
        return extra;
    }

    /**
     * Throws UninitializedPropertyAccessException while settings is null.
     */
    public static final LayoutButtonList getSettings() {
        if (settings == null) {
            Intrinsics.throwUninitializedPropertyAccessException("settings");
        }
        return settings;
    }

    /**
     * Returns the live map that isPrimaryOrAlternateLayout tests first under layoutKey.
     */
    public static final Map<String, LayoutButtonList> getLayoutsPrimary() {
        return layoutsPrimary;
    }
}
