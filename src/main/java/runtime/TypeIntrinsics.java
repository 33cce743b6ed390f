/*
 * Checks that an object is a function of a given arity before it is used as one, returning it
 * unchanged or throwing a ClassCastException that names the expected function type.
 */
package runtime;

import functions.Function0;
import functions.Function1;
import functions.Function2;
import functions.Function3;
import functions.Function4;
import functions.Function5;
import functions.Function6;
import functions.Function7;
import functions.Function8;
import functions.Function9;
import functions.Function10;
import functions.Function11;
import functions.Function12;
import functions.Function13;
import functions.Function14;
import functions.Function15;
import functions.Function16;
import functions.Function17;
import functions.Function18;
import functions.Function19;
import functions.Function20;
import functions.Function21;
import functions.Function22;

import jvm.Intrinsics;

import kotlin.Function;

public class TypeIntrinsics {
    /**
     * Null passes through without checks. Any other object passes only if it is a Function and its
     * computed arity equals the requested one; for a Lambda built with arity 2, a request for 2
     * returns it, while a request for 1 throws with the text "<class> cannot be cast to
     * kotlin.jvm.functions.Function1".
     */
    public static Object castToFunction(Object obj, int arity) {
        if (obj != null) {
            int objectArity;
            if (obj instanceof Function) {
                // FunctionBase is asked first, so its own getArity wins over any FunctionN
                // interface it also implements; otherwise the first matching interface from
                // Function0 upward gives the arity, so an object implementing both Function1 and
                // Function3 counts as 1.
                if (obj instanceof FunctionBase) {
                    objectArity = ((FunctionBase) obj).getArity();
                } else if (obj instanceof Function0) {
                    objectArity = 0;
                } else if (obj instanceof Function1) {
                    objectArity = 1;
                } else if (obj instanceof Function2) {
                    objectArity = 2;
                } else if (obj instanceof Function3) {
                    objectArity = 3;
                } else if (obj instanceof Function4) {
                    objectArity = 4;
                } else if (obj instanceof Function5) {
                    objectArity = 5;
                } else if (obj instanceof Function6) {
                    objectArity = 6;
                } else if (obj instanceof Function7) {
                    objectArity = 7;
                } else if (obj instanceof Function8) {
                    objectArity = 8;
                } else if (obj instanceof Function9) {
                    objectArity = 9;
                } else if (obj instanceof Function10) {
                    objectArity = 10;
                } else if (obj instanceof Function11) {
                    objectArity = 11;
                } else if (obj instanceof Function12) {
                    objectArity = 12;
                } else if (obj instanceof Function13) {
                    objectArity = 13;
                } else if (obj instanceof Function14) {
                    objectArity = 14;
                } else if (obj instanceof Function15) {
                    objectArity = 15;
                } else if (obj instanceof Function16) {
                    objectArity = 16;
                } else if (obj instanceof Function17) {
                    objectArity = 17;
                } else if (obj instanceof Function18) {
                    objectArity = 18;
                } else if (obj instanceof Function19) {
                    objectArity = 19;
                } else if (obj instanceof Function20) {
                    objectArity = 20;
                } else if (obj instanceof Function21) {
                    objectArity = 21;
                } else if (obj instanceof Function22) {
                    objectArity = 22;
                } else {
                    // A Function that implements none of the listed interfaces gets -1.
                    objectArity = -1;
                }
            } else {
                objectArity = -1;
            }
            // The instanceof test is repeated so that objects that are not functions fail even
            // when the requested arity is -1.
            if (!(obj instanceof Function) || objectArity != arity) {
                String className = obj.getClass().getName();
                String notFunctionName = "kotlin.jvm.functions.Function" + arity;
                ClassCastException exception = new ClassCastException(className + " cannot be cast to " + notFunctionName);
                // The exception's stack trace is handed, with this class's name, to
                // sanitizeStackTrace before the throw.
                Intrinsics.sanitizeStackTrace(exception, TypeIntrinsics.class.getName());
                throw exception;
            }
        }
        return obj;
    }
}
