/*
 * Wraps a Java class as a declaration container whose identity is the wrapped class alone.
 */
package runtime;

import kotlin.jvm.internal.Intrinsics;

public final class ClassReference implements ClassBasedContainer {
    public final Class<?> jClass;

    @Override
    public Class<?> getJClass() {
        return jClass;
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hashCode use only jClass, so references built with different module names
        // for the same class compare equal and hash alike.
        return other instanceof ClassReference && Intrinsics.areEqual(jClass, ((ClassReference) other).jClass);
    }

    @Override
    public int hashCode() {
        return jClass.hashCode();
    }

    @Override
    public String toString() {
        // Kotlin reflection is not available, so only the Java class is described
        return jClass.toString() + " (Kotlin reflection is not available)";
    }

    /**
     * Both arguments must be non-null; only jClass is kept.
     */
    public ClassReference(Class<?> jClass, String moduleName) {
        Intrinsics.checkNotNullParameter(jClass, "jClass");
        Intrinsics.checkNotNullParameter(moduleName, "moduleName");
        this.jClass = jClass;
    }
}
