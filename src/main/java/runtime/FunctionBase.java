package runtime;

import kotlin.Function;

/**
 * A function object that can report how many parameters it takes.
 */
public interface FunctionBase<R> extends Function<R> {
    /**
     * Returns the number of parameters this function takes.
     */
    int getArity();
}
