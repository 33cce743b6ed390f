// Stand-in for kotlin.collections.MapsKt.mapOf(vararg pairs) under the renamed name that
// LayoutRegistry calls; kotlin-stdlib builds the map.
package g2;

import f2.Pair;

import java.util.Map;

import kotlin.collections.MapsKt;

public class p_2 {
    public static Map A(Pair... pairs) {
        kotlin.Pair[] kotlinPairs = new kotlin.Pair[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            kotlinPairs[i] = pairs[i].pair;
        }
        return MapsKt.mapOf(kotlinPairs);
    }
}
