// Stand-in for kotlin.collections.MapsKt under the renamed package that ConfigProvider imports;
// its A is g2.p_2.A.
package collections;

public final class MapsKt extends g2.p_2 {
}
