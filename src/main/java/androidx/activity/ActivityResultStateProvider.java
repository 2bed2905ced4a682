/*
 * Saves the state of an activity's result registry into a Bundle: its registered request codes and
 * keys, the keys already launched, and a copy of its pending results.
 */
package androidx.activity;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

import app.state.StateProvider;

public final class ActivityResultStateProvider implements StateProvider {
    public final ComponentActivity activity;

    /**
     * The FragmentActivity argument is stored in a ComponentActivity field.
     */
    public ActivityResultStateProvider(androidx.fragment.app.FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Bundle saveState() {
        Bundle bundle = new Bundle();
        androidx.activity.result.ActivityResultRegistry registry = this.activity.activityResultRegistry;
        HashMap<String, Integer> map = registry.keyToRc;
        // Request codes and keys are both read from the same HashMap with no change in between, so
        // the two lists iterate in matching order and index i of each describes the same
        // registration.
        bundle.putIntegerArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_RCS", new ArrayList<>(map.values()));
        bundle.putStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS", new ArrayList<>(map.keySet()));
        bundle.putStringArrayList("KEY_COMPONENT_ACTIVITY_LAUNCHED_KEYS", new ArrayList<>(registry.launchedKeys));
        // The pending results are cloned into a separate Bundle instead of being stored as the
        // registry's own instance.
        bundle.putBundle("KEY_COMPONENT_ACTIVITY_PENDING_RESULT", (Bundle) registry.pendingResults.clone());
        return bundle;
    }
}
