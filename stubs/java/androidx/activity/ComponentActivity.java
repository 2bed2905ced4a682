package androidx.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

/**
 * Stand-in for AndroidX's androidx.activity.ComponentActivity (not served here); a plain Activity
 * with the activity-result registry (field k) working through startActivityForResult.
 */
public class ComponentActivity extends Activity {
    public final androidx.activity.result.g_2 k = new androidx.activity.result.g_2(this);

    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        return this.k.register("activity_rq#" + this.k.nextLocalId(), contract, callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.k.restore(savedInstanceState.getBundle("android:support:activity-result"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!this.k.dispatchResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
