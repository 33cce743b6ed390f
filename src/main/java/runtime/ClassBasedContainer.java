package runtime;

import reflect.KDeclarationContainer;

/** A common super-interface for reflection container objects that are based on JVM classes. */
public interface ClassBasedContainer extends KDeclarationContainer {
    public Class<?> getJClass();
}
