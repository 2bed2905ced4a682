package app.reflect;

import com.google.android.material.datepicker.e_2;

import java.io.Serializable;

public abstract class RenderableLambda implements Serializable {
    @Override
    public final String toString() {
        ReflectionSupport.factory.getClass();
        // Requires a subclass that implements at least one generic interface.
        String rendered = getClass().getGenericInterfaces()[0].toString();
        // Strips the 21-character prefix, so "kotlin.jvm.functions.Function1<...>" becomes
        // "Function1<...>".
        if (rendered.startsWith("kotlin.jvm.functions.")) {
            rendered = rendered.substring(21);
        }
        e_2.o(rendered, "renderLambdaToString(this)");
        return rendered;
    }
}
