package runtime;

import reflect.KClass;

/**
 * Provides a reference to a {@link ReflectionFactory} instance.
 */
public class Reflection {
    public static final ReflectionFactory factory;

    static {
        ReflectionFactory _factory = null;
        try {
            _factory = (ReflectionFactory) ((Class) Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl")).newInstance();
        } catch (ClassCastException e2) {
        } catch (ClassNotFoundException e3) {
        } catch (InstantiationException e5) {
        } catch (IllegalAccessException e6) {
        }
        factory = _factory != null ? _factory : new ReflectionFactory();
    }

    public static final KClass[] EMPTY_K_CLASS_ARRAY = new KClass[0];
}
