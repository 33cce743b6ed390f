// Stand-in for kotlin.text's startsWith, endsWith and replace under the renamed names that
// LayoutRegistry and KeyboardView call. The last argument is Kotlin's default mask; the values
// passed in the defaulted slots are already the defaults. kotlin-stdlib does the work.
package u2;

import kotlin.text.StringsKt;

public final class g_2 {
    public static boolean D(String text, String prefix, boolean ignoreCase, int mask) {
        return StringsKt.startsWith(text, prefix, ignoreCase);
    }

    public static boolean A(String text, String suffix, boolean ignoreCase, int mask) {
        return StringsKt.endsWith(text, suffix, ignoreCase);
    }

    public static String C(String text, String oldValue, String newValue, boolean ignoreCase, int mask) {
        return StringsKt.replace(text, oldValue, newValue, ignoreCase);
    }
}
