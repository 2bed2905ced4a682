package androidx.activity.result;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stand-in for AndroidX's ActivityResultRegistry (not served here): keys map to request codes
 * and back, launched keys, results that came without a callback.
 */
public final class ActivityResultRegistry {
    public final Activity activity;
    public final HashMap<Integer, String> rcToKey = new HashMap<>();
    public final HashMap<String, Integer> keyToRc = new HashMap<>();
    public final HashMap<String, Object[]> keyToCallback = new HashMap<>();
    public final ArrayList<String> launchedKeys = new ArrayList<>();
    public final Bundle pendingResults = new Bundle();
    public int localId;

    public ActivityResultRegistry(Activity activity) {
        this.activity = activity;
    }

    public final int nextLocalId() {
        return this.localId++;
    }

    public final <I, O> ActivityResultLauncher<I> register(String key, ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        Integer code = this.keyToRc.get(key);
        // AndroidX picks a random unused request code at or above 0x10000, while this stub counts
        // down from 0xFFFF by the number of keys registered.
        if (code == null) {
            // Request codes stay in the lower 16 bits, as startActivityForResult requires.
            code = 0x10000 - 1 - this.keyToRc.size();
            this.keyToRc.put(key, code);
            this.rcToKey.put(code, key);
        }
        this.keyToCallback.put(key, new Object[]{contract, callback});
        if (this.pendingResults.containsKey(key)) {
            ActivityResult pending = this.pendingResults.getParcelable(key);
            this.pendingResults.remove(key);
            if (pending != null) {
                callback.onActivityResult(contract.parseResult(pending.getResultCode(), pending.getData()));
            }
        }
        final int requestCode = code;
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                // AndroidX first asks the contract for a synchronous result, which can skip
                // starting the activity; this stub always starts it.
                launchedKeys.add(key);
                try {
                    activity.startActivityForResult(contract.createIntent(activity, input), requestCode);
                } catch (RuntimeException e) {
                    launchedKeys.remove(key);
                    throw e;
                }
            }

            @Override
            public void unregister() {
                // AndroidX also drops the key's request code when it was not launched, along with
                // any pending result; here only the callback goes, so a later result is kept as
                // pending.
                keyToCallback.remove(key);
            }
        };
    }

    @SuppressWarnings("unchecked")
    public final boolean dispatchResult(int requestCode, int resultCode, Intent data) {
        String key = this.rcToKey.get(requestCode);
        if (key == null) {
            return false;
        }
        // AndroidX hands the result to the callback only for a key it launched; this stub hands it
        // over whenever a callback is registered.
        this.launchedKeys.remove(key);
        Object[] entry = this.keyToCallback.get(key);
        if (entry != null) {
            ActivityResultContract<Object, Object> contract = (ActivityResultContract<Object, Object>) entry[0];
            ((ActivityResultCallback<Object>) entry[1]).onActivityResult(contract.parseResult(resultCode, data));
        } else {
            this.pendingResults.putParcelable(key, new ActivityResult(resultCode, data));
        }
        return true;
    }

    public final void restore(Bundle state) {
        if (state == null) {
            return;
        }
        ArrayList<Integer> codes = state.getIntegerArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_RCS");
        ArrayList<String> keys = state.getStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS");
        if (codes != null && keys != null) {
            for (int i = 0; i < keys.size() && i < codes.size(); i++) {
                this.keyToRc.put(keys.get(i), codes.get(i));
                this.rcToKey.put(codes.get(i), keys.get(i));
            }
        }
        ArrayList<String> launched = state.getStringArrayList("KEY_COMPONENT_ACTIVITY_LAUNCHED_KEYS");
        if (launched != null) {
            this.launchedKeys.addAll(launched);
        }
        Bundle pending = state.getBundle("KEY_COMPONENT_ACTIVITY_PENDING_RESULT");
        if (pending != null) {
            this.pendingResults.putAll(pending);
        }
    }
}
