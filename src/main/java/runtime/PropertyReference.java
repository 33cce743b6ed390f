/*
 * A property reference whose equality, hashing and text come from its owner, name and signature;
 * the reflected form is computed lazily and cached in reflected.
 */
package runtime;

import kotlin.jvm.internal.Intrinsics;

import reflect.KCallable;
import reflect.KProperty;

public abstract class PropertyReference extends CallableReference implements KProperty {

    public PropertyReference() {
        super();
    }

    public PropertyReference(Object receiver, Class owner, String name, String signature, int flags) {
        // Bit 0 of flags marks a top-level owner: flags 3 gives true, flags 2 gives false.
        super(receiver, owner, name, signature, (flags & 1) == 1);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (other instanceof PropertyReference) {
            final PropertyReference that = (PropertyReference) other;
            return getOwner().equals(that.getOwner())
                    && name.equals(that.name)
                    && signature.equals(that.signature)
                    && Intrinsics.areEqual(receiver, that.receiver);
        } else if (other instanceof KProperty) {
            // Compared with some other kind of property, the result is that property's equals
            // applied to this reference's reflected form.
            return other.equals(reflected != null ? reflected : (reflected = computeReflected()));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // The receiver is left out here; because equals also requires matching owner, name and
        // signature, equal references still hash alike.
        return ((getOwner().hashCode() * 31 + name.hashCode()) * 31) + signature.hashCode();
    }

    @Override
    public String toString() {
        KCallable reflected = this.reflected;
        if (reflected == null) {
            reflected = computeReflected();
            this.reflected = reflected;
        }
        if (reflected != this) {
            return reflected.toString();
        } else {
            return "property " + name + " (Kotlin reflection is not available)";
        }
    }
}
