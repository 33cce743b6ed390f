// Stand-in for kotlin.Pair under the renamed package that ConfigProvider imports; the same
// thing as f2.Pair.
package core;

public final class Pair<A, B> extends f2.Pair<A, B> {
    public Pair(A first, B second) {
        super(first, second);
    }
}
