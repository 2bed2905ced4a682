package androidx.activity;

import java.util.function.Supplier;

import kotlin.jvm.functions.Function0;

/**
 * Stand-in for AndroidX's ComponentActivity lazy initializers (renamed r_2; not served here).
 */
public final class r_2 implements Function0<Object> {
    public final Supplier<Object> body;

    public r_2(Supplier<Object> body) {
        this.body = body;
    }

    @Override
    public final Object invoke() {
        return this.body.get();
    }
}
