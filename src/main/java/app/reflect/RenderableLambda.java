/*
 * Renders a lambda object as text from its first generic interface, dropping the Kotlin function
 * package prefix.
 */
package app.reflect;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public abstract class RenderableLambda implements Serializable {
    @Override
    public final String toString() {
        ReflectionSupport.factory.getClass();
        String rendered = getClass().getGenericInterfaces()[0].toString();
        if (rendered.startsWith("kotlin.jvm.functions.")) {
            // 21 is the length of "kotlin.jvm.functions.", so
            // "kotlin.jvm.functions.Function1<...>" becomes "Function1<...>".
            rendered = rendered.substring(21);
        }
        Intrinsics.checkNotNullExpressionValue(rendered, "renderLambdaToString(this)");
        return rendered;
    }
}
