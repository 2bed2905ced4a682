/*
 * Wraps a Java Class as a value whose equality and hash follow the wrapped class, so two wrappers
 * of the same class are equal and hash alike.
 */
package app.reflect;

import kotlin.jvm.internal.Intrinsics;

public final class ClassReference implements AdbTaskRunner {
    public final Class jClass;

    public ClassReference(Class jClass) {
        // A null class is rejected here, which lets hashCode and toString use the field without a
        // null check.
        Intrinsics.checkNotNullParameter(jClass, "jClass");
        this.jClass = jClass;
    }

    @Override
    public final Class getJClass() {
        return this.jClass;
    }

    @Override
    public final boolean equals(Object obj) {
        return (obj instanceof ClassReference) && Intrinsics.areEqual(this.jClass, ((ClassReference) obj).jClass);
    }

    @Override
    public final int hashCode() {
        return this.jClass.hashCode();
    }

    @Override
    public final String toString() {
        return this.jClass.toString() + " (Kotlin reflection is not available)";
    }
}
