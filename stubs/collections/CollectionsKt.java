// Stand-in for kotlin.collections.CollectionsKt.joinToString under the renamed name that
// ConfigProvider calls. Each set bit of mask takes that parameter's default, as Kotlin's
// $default methods do; kotlin-stdlib joins.
package collections;

import kotlin.jvm.functions.Function1;

public final class CollectionsKt {
    public static <T> String D(Iterable<? extends T> items, CharSequence separator, CharSequence prefix,
            CharSequence postfix, int limit, CharSequence truncated,
            Function1<? super T, ? extends CharSequence> transform, int mask) {
        return kotlin.collections.CollectionsKt.joinToString(items,
                (mask & 1) != 0 ? ", " : separator,
                (mask & 2) != 0 ? "" : prefix,
                (mask & 4) != 0 ? "" : postfix,
                (mask & 8) != 0 ? -1 : limit,
                (mask & 16) != 0 ? "..." : truncated,
                (mask & 32) != 0 ? null : transform);
    }
}
