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
    public static Object castToFunction(Object obj, int arity) {
        if (obj != null) {
            int function;
            if (obj instanceof Function) {
                if (obj instanceof FunctionBase) {
                    function = ((FunctionBase) obj).getArity();
                } else if (obj instanceof Function0) {
                    function = 0;
                } else if (obj instanceof Function1) {
                    function = 1;
                } else if (obj instanceof Function2) {
                    function = 2;
                } else if (obj instanceof Function3) {
                    function = 3;
                } else if (obj instanceof Function4) {
                    function = 4;
                } else if (obj instanceof Function5) {
                    function = 5;
                } else if (obj instanceof Function6) {
                    function = 6;
                } else if (obj instanceof Function7) {
                    function = 7;
                } else if (obj instanceof Function8) {
                    function = 8;
                } else if (obj instanceof Function9) {
                    function = 9;
                } else if (obj instanceof Function10) {
                    function = 10;
                } else if (obj instanceof Function11) {
                    function = 11;
                } else if (obj instanceof Function12) {
                    function = 12;
                } else if (obj instanceof Function13) {
                    function = 13;
                } else if (obj instanceof Function14) {
                    function = 14;
                } else if (obj instanceof Function15) {
                    function = 15;
                } else if (obj instanceof Function16) {
                    function = 16;
                } else if (obj instanceof Function17) {
                    function = 17;
                } else if (obj instanceof Function18) {
                    function = 18;
                } else if (obj instanceof Function19) {
                    function = 19;
                } else if (obj instanceof Function20) {
                    function = 20;
                } else if (obj instanceof Function21) {
                    function = 21;
                } else if (obj instanceof Function22) {
                    function = 22;
                } else {
                    function = -1;
                }
            } else {
                function = -1;
            }
            if (!(obj instanceof Function) || function != arity) {
                String className = obj.getClass().getName();
                String notFunctionName = "kotlin.jvm.functions.Function" + arity;
                ClassCastException exception = new ClassCastException(className + " cannot be cast to " + notFunctionName);
                Intrinsics.sanitizeStackTrace(exception, TypeIntrinsics.class.getName());
                throw exception;
            }
        }
        return obj;
    }
}
