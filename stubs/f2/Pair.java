// Stand-in for kotlin.Pair under the renamed package that LayoutRegistry imports; no registry
// serves this name. It holds a kotlin.Pair, which does the work.
package f2;

public class Pair<A, B> {
    public final kotlin.Pair<A, B> pair;

    public Pair(A first, B second) {
        pair = new kotlin.Pair<>(first, second);
    }
}
