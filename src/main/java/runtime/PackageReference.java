package runtime;

/** A package as a declaration container; it compares and prints like the class that holds it. */
public final class PackageReference implements ClassBasedContainer {
    public final ClassReference classReference;

    public PackageReference(Class<?> jClass) {
        classReference = new ClassReference(jClass, "");
    }

    @Override
    public Class<?> getJClass() {
        return classReference.jClass;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PackageReference && classReference.equals(((PackageReference) other).classReference);
    }

    @Override
    public int hashCode() {
        return classReference.hashCode();
    }

    @Override
    public String toString() {
        return classReference.toString();
    }
}
