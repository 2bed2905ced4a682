package androidx.activity;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

import app.state.StateProvider;

public final class f_2 implements StateProvider {
    public final ComponentActivity a;

    public f_2(androidx.fragment.app.u_2 activity) {
        this.a = activity;
    }

    @Override
    public final Bundle saveState() {
        ComponentActivity componentActivity = this.a;
        Bundle bundle = new Bundle();
        androidx.activity.result.g_2 registry = componentActivity.k;
        HashMap<String, Integer> map = registry.b;
        // Codes and keys come from values() and keySet() of the same unchanged HashMap. These
        // iterate in matching order, so index i pairs a key with its code.
        bundle.putIntegerArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_RCS", new ArrayList<>(map.values()));
        bundle.putStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS", new ArrayList<>(map.keySet()));
        bundle.putStringArrayList("KEY_COMPONENT_ACTIVITY_LAUNCHED_KEYS", new ArrayList<>(registry.d));
        // A shallow clone, so later additions to or removals from the registry's pending results
        // do not change the saved bundle.
        bundle.putBundle("KEY_COMPONENT_ACTIVITY_PENDING_RESULT", (Bundle) registry.g.clone());
        return bundle;
    }
}
