/*
 * Holds the identity of a callable (owner class, name, signature and receiver) and turns the owner
 * class into a package or class container; subclasses supply the reflected form through
 * computeReflected.
 */
package runtime;

import java.io.Serializable;

import reflect.KCallable;
import reflect.KDeclarationContainer;

public abstract class CallableReference implements KCallable, Serializable {
    /** Receiver used by references that are not bound to an object. */
    public static class NoReceiver implements Serializable {
        public static final NoReceiver INSTANCE = new NoReceiver();
    }

    public final Class owner;

    public final boolean isTopLevel;

    public final String name;

    public final Object receiver;

    public final String signature;

    public transient KCallable reflected;

    /**
     * The no-argument form marks the reference as unbound through the shared NoReceiver and leaves
     * owner, name and signature null.
     */
    public CallableReference() {
        this.receiver = NoReceiver.INSTANCE;
        this.owner = null;
        this.name = null;
        this.signature = null;
        this.isTopLevel = false;
    }

    public CallableReference(Object receiver, Class owner, String name, String signature, boolean isTopLevel) {
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.isTopLevel = isTopLevel;
    }

    public abstract KCallable computeReflected();

    /**
     * Returns null when there is no owner; a top-level owner becomes a PackageReference, and any
     * other owner becomes a ClassReference with an empty module name.
     */
    public KDeclarationContainer getOwner() {
        final Class owner = this.owner;
        if (owner == null) {
            return null;
        } else if (isTopLevel) {
            Reflection.factory.getClass();
            return new PackageReference(owner);
        } else {
            Reflection.factory.getClass();
            return new ClassReference(owner, "");
        }
    }

}
