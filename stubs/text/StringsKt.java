// Stand-in for kotlin.text.StringsKt under the renamed package that ConfigProvider imports; its
// Q is u2.j_2.Q.
package text;

public final class StringsKt extends u2.j_2 {
}
