package androidx.activity.result;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stand-in for AndroidX's ActivityResultRegistry (renamed g_2; not served here): keys map to
 * request codes (b), launched keys (d), results that came without a callback (g).
 */
public final class g_2 {
    public final Activity activity;
    public final HashMap<Integer, String> a = new HashMap<>();
    public final HashMap<String, Integer> b = new HashMap<>();
    public final HashMap<String, Object[]> c = new HashMap<>();
    public final ArrayList<String> d = new ArrayList<>();
    public final Bundle g = new Bundle();
    public int localId;

    public g_2(Activity activity) {
        this.activity = activity;
    }

    public final int nextLocalId() {
        return this.localId++;
    }

    public final <I, O> ActivityResultLauncher<I> register(String key, ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        Integer code = this.b.get(key);
        if (code == null) {
            // Request codes stay in the lower 16 bits, as startActivityForResult requires.
            code = 0x10000 - 1 - this.b.size();
            this.b.put(key, code);
            this.a.put(code, key);
        }
        this.c.put(key, new Object[]{contract, callback});
        if (this.g.containsKey(key)) {
            ActivityResult pending = this.g.getParcelable(key);
            this.g.remove(key);
            if (pending != null) {
                callback.onActivityResult(contract.parseResult(pending.getResultCode(), pending.getData()));
            }
        }
        final int requestCode = code;
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                d.add(key);
                try {
                    activity.startActivityForResult(contract.createIntent(activity, input), requestCode);
                } catch (RuntimeException e) {
                    d.remove(key);
                    throw e;
                }
            }

            @Override
            public void unregister() {
                c.remove(key);
            }
        };
    }

    @SuppressWarnings("unchecked")
    public final boolean dispatchResult(int requestCode, int resultCode, Intent data) {
        String key = this.a.get(requestCode);
        if (key == null) {
            return false;
        }
        this.d.remove(key);
        Object[] entry = this.c.get(key);
        if (entry != null) {
            ActivityResultContract<Object, Object> contract = (ActivityResultContract<Object, Object>) entry[0];
            ((ActivityResultCallback<Object>) entry[1]).onActivityResult(contract.parseResult(resultCode, data));
        } else {
            this.g.putParcelable(key, new ActivityResult(resultCode, data));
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
                this.b.put(keys.get(i), codes.get(i));
                this.a.put(codes.get(i), keys.get(i));
            }
        }
        ArrayList<String> launched = state.getStringArrayList("KEY_COMPONENT_ACTIVITY_LAUNCHED_KEYS");
        if (launched != null) {
            this.d.addAll(launched);
        }
        Bundle pending = state.getBundle("KEY_COMPONENT_ACTIVITY_PENDING_RESULT");
        if (pending != null) {
            this.g.putAll(pending);
        }
    }
}
