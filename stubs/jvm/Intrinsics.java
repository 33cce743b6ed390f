// Stand-in for kotlin.jvm.internal.Intrinsics.sanitizeStackTrace, which kotlin-stdlib keeps
// package-private, under the renamed package that runtime/TypeIntrinsics imports.
package jvm;

import java.util.Arrays;

public class Intrinsics {
    /** Drops the stack frames up to the last one of the named class. */
    public static <T extends Throwable> T sanitizeStackTrace(T throwable, String classNameToDrop) {
        StackTraceElement[] stack = throwable.getStackTrace();
        int last = -1;
        for (int i = 0; i < stack.length; i++) {
            if (classNameToDrop.equals(stack[i].getClassName())) {
                last = i;
            }
        }
        throwable.setStackTrace(Arrays.copyOfRange(stack, last + 1, stack.length));
        return throwable;
    }
}
