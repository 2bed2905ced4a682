package androidx.emoji2.text;

/**
 * R8 merged small runnables under this name; the kinds are the app's own tasks (the areas that
 * own them add their cases here).
 */
public final class k_2 implements Runnable {
    public final int a;
    public final Object b;
    public final Object c;
    public final Object d;

    public k_2(Object target, Object first, Object second, int kind) {
        this.a = kind;
        this.b = target;
        this.c = first;
        this.d = second;
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 1:
                // "我知道了" on a changed notice: the notice (hash c, text d) counts as seen.
                cn.velmetra.activity.MainActivity.saveLastNotice((String) this.c, (String) this.d);
                return;
            default:
                return;
        }
    }
}
