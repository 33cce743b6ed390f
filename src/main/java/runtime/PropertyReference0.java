/*
 * A property reference with no parameters whose reflected form is itself, so its toString falls
 * back to the "Kotlin reflection is not available" text.
 */
package runtime;

import functions.Function0;

import reflect.KCallable;

public class PropertyReference0 extends PropertyReference implements Function0 {
    public PropertyReference0(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, flags);
    }

    @Override
    public KCallable computeReflected() {
        Reflection.factory.getClass();
        return this;
    }
}
