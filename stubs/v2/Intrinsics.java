// Stand-in for kotlin.jvm.internal.Intrinsics under the renamed package that LayoutRegistry
// imports; the same thing as jvm.Intrinsics, with the two members only LayoutRegistry calls.
package v2;

public final class Intrinsics extends jvm.Intrinsics {
    public static String stringPlus(String text, Object other) {
        return kotlin.jvm.internal.Intrinsics.stringPlus(text, other);
    }

    public static void throwUninitializedPropertyAccessException(String propertyName) {
        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException(propertyName);
    }
}
