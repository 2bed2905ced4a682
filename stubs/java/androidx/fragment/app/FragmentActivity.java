package androidx.fragment.app;

import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.ActivityResultStateProvider;

/**
 * Stand-in for AndroidX's FragmentActivity (not served here); no fragments are used. The result
 * registry's state is saved through ActivityResultStateProvider and restored by ComponentActivity.
 */
public class FragmentActivity extends ComponentActivity {
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("android:support:activity-result", new ActivityResultStateProvider(this).saveState());
    }
}
