package androidx.activity;

/**
 * R8 merged small runnables under this name; the kinds are the app's own tasks (the areas that
 * own them add their cases here).
 */
public final class j_2 implements Runnable {
    public final int a;
    public final Object b;

    public j_2(int kind, Object target) {
        this.a = kind;
        this.b = target;
    }

    @Override
    public final void run() {
        switch (this.a) {
            default:
                return;
        }
    }
}
