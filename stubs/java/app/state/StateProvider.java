package app.state;

import android.os.Bundle;

/**
 * Stand-in for AndroidX's SavedStateRegistry.SavedStateProvider (renamed; not served here).
 */
public interface StateProvider {
    Bundle saveState();
}
