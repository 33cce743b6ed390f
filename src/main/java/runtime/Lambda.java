/*
 * A function object that records its parameter count at construction and renders its text through
 * the shared reflection factory.
 */
package runtime;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public abstract class Lambda<R> implements FunctionBase<R>, Serializable {
    public final int arity;

    @Override
    public int getArity() {
        return arity;
    }

    public Lambda(int arity) {
        this.arity = arity;
    }

    @Override
    public String toString() {
        String s = Reflection.factory.renderLambdaToString(this);
        // A null rendering fails here.
        Intrinsics.checkNotNullExpressionValue(s, "renderLambdaToString(this)");
        return s;
    }
}
