package androidx.fragment.app;

import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.f_2;

/**
 * Stand-in for AndroidX's FragmentActivity (renamed u_2; not served here); no fragments are used.
 * The result registry's state is saved through f_2 and restored by ComponentActivity.
 */
public class u_2 extends ComponentActivity {
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("android:support:activity-result", new f_2(this).saveState());
    }
}
