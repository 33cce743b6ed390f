// Stand-in for kotlin.collections.MapsKt.mapOf(pair) and kotlin.text.CharsKt.isWhitespace under
// the renamed names that LayoutRegistry calls; kotlin-stdlib does the work.
package g2;

import f2.Pair;

import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.text.CharsKt;

public final class f_2 {
    public static Map o(Pair pair) {
        return MapsKt.mapOf(pair.pair);
    }

    public static boolean j(char c) {
        return CharsKt.isWhitespace(c);
    }
}
