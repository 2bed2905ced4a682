package androidx.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

/**
 * Stand-in for AndroidX's androidx.activity.ComponentActivity (not served here); a plain Activity
 * with the activity-result registry (activityResultRegistry) working through startActivityForResult.
 */
public class ComponentActivity extends Activity {
    public final androidx.activity.result.ActivityResultRegistry activityResultRegistry = new androidx.activity.result.ActivityResultRegistry(this);

    /**
     * Unlike AndroidX, registration is not tied to a lifecycle, so a pending result reaches the
     * callback during this call rather than once the activity is started.
     */
    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        return this.activityResultRegistry.register("activity_rq#" + this.activityResultRegistry.nextLocalId(), contract, callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.activityResultRegistry.restore(savedInstanceState.getBundle("android:support:activity-result"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!this.activityResultRegistry.dispatchResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
