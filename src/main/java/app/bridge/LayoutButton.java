/*
 * Holds one key's labels and gesture macros in public mutable fields. The first constructor stores
 * every argument as given, nulls included. The second turns a bit mask into defaults and hands the
 * result to the first, so both end in the same assignments.
 */
package app.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The labels of one key, by position, and its gesture macros. A null label is not set.
 */
public final class LayoutButton {
    public String center;
    public String left;
    public String left2;
    public String right;
    public String right2;
    public String top;
    public String top2;
    public String top2Left;
    public String top2Right;
    public String topBottom;
    public String bottom;
    public String bottom2;
    public String bottom2Left;
    public String bottom2Right;
    public String topLeft;
    public String topRight;
    public String bottomLeft;
    public String bottomRight;
    public String bottomTop;
    public String longPress;
    public Map<String, String> macros;

    /**
     * Arguments go in field order. The twenty labels are all Strings, so swapping two of them
     * still compiles and moves a label to another position.
     */
    public LayoutButton(String center, String left, String left2, String right, String right2, String top,
            String top2, String top2Left, String top2Right, String topBottom, String bottom, String bottom2,
            String bottom2Left, String bottom2Right, String topLeft, String topRight, String bottomLeft,
            String bottomRight, String bottomTop, String longPress, Map<String, String> macros) {
        this.center = center;
        this.left = left;
        this.left2 = left2;
        this.right = right;
        this.right2 = right2;
        this.top = top;
        this.top2 = top2;
        this.top2Left = top2Left;
        this.top2Right = top2Right;
        this.topBottom = topBottom;
        this.bottom = bottom;
        this.bottom2 = bottom2;
        this.bottom2Left = bottom2Left;
        this.bottom2Right = bottom2Right;
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomLeft = bottomLeft;
        this.bottomRight = bottomRight;
        this.bottomTop = bottomTop;
        this.longPress = longPress;
        // The map is stored by reference, not copied, so the caller and this key share it.
        this.macros = macros;
    }

    /**
     * Each set bit of mask gives that parameter its default: null for a label, and for the 21st
     * bit a new map of the key's own, so that filling one key's macros leaves the others empty.
     */
    public LayoutButton(String center, String left, String left2, String right, String right2, String top,
            String top2, String top2Left, String top2Right, String topBottom, String bottom, String bottom2,
            String bottom2Left, String bottom2Right, String topLeft, String topRight, String bottomLeft,
            String bottomRight, String bottomTop, String longPress, Map<String, String> macros, int mask) {
        // Bit i stands for the i-th parameter, counting from zero. Mask 5 (bits 0 and 2) nulls
        // center and left2, and 1 << 20 keeps every label but replaces macros. A set bit discards
        // the passed value even when it is non-null, and bits above 20 are ignored. Since << binds
        // tighter than &, (mask & 1 << 2) means mask & 4.
        this((mask & 1) != 0 ? null : center, (mask & 1 << 1) != 0 ? null : left,
                (mask & 1 << 2) != 0 ? null : left2, (mask & 1 << 3) != 0 ? null : right,
                (mask & 1 << 4) != 0 ? null : right2, (mask & 1 << 5) != 0 ? null : top,
                (mask & 1 << 6) != 0 ? null : top2, (mask & 1 << 7) != 0 ? null : top2Left,
                (mask & 1 << 8) != 0 ? null : top2Right, (mask & 1 << 9) != 0 ? null : topBottom,
                (mask & 1 << 10) != 0 ? null : bottom, (mask & 1 << 11) != 0 ? null : bottom2,
                (mask & 1 << 12) != 0 ? null : bottom2Left, (mask & 1 << 13) != 0 ? null : bottom2Right,
                (mask & 1 << 14) != 0 ? null : topLeft, (mask & 1 << 15) != 0 ? null : topRight,
                (mask & 1 << 16) != 0 ? null : bottomLeft, (mask & 1 << 17) != 0 ? null : bottomRight,
                (mask & 1 << 18) != 0 ? null : bottomTop, (mask & 1 << 19) != 0 ? null : longPress,
                (mask & 1 << 20) != 0 ? new LinkedHashMap<>() : macros);
    }
}
