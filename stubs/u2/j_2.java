// Stand-in for kotlin.text's split and indexOf under the renamed names that LayoutRegistry calls.
// The last argument is Kotlin's default mask; the values passed in the defaulted slots are
// already the defaults. kotlin-stdlib does the work.
package u2;

import java.util.List;

import kotlin.text.StringsKt;

public class j_2 {
    public static List<String> Q(CharSequence text, String[] delimiters, boolean ignoreCase, int limit, int mask) {
        return StringsKt.split(text, delimiters, ignoreCase, limit);
    }

    public static List<String> P(CharSequence text, char[] delimiters, boolean ignoreCase, int limit, int mask) {
        return StringsKt.split(text, delimiters, ignoreCase, limit);
    }

    public static int K(CharSequence text, String string, int startIndex, boolean ignoreCase, int mask) {
        return StringsKt.indexOf(text, string, startIndex, ignoreCase);
    }
}
