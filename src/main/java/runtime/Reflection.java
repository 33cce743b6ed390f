/*
 * Picks the reflection factory once, at class load: the full implementation if it can be loaded
 * and cast, otherwise the base factory.
 */
package runtime;

import reflect.KClass;

/**
 * Provides a reference to a {@link ReflectionFactory} instance.
 */
public class Reflection {
    public static final ReflectionFactory factory;

    static {
        ReflectionFactory impl = null;
        try {
            impl = (ReflectionFactory) Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
        } catch (ClassCastException e) {
        } catch (ClassNotFoundException e) {
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }
        // Any of the four caught failures leaves impl null, so factory is never null.
        factory = impl != null ? impl : new ReflectionFactory();
    }

    public static final KClass[] EMPTY_K_CLASS_ARRAY = new KClass[0];
}
