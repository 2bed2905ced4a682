/*
 * Finds initializer classes named in a metadata Bundle and creates each one once, dependencies
 * first, inside a lazily created process-wide singleton. discoverInitializers collects the
 * matching classes, then calls initializeComponent for each. That method instantiates an
 * initializer, recursively builds its dependencies, and caches create()'s result per class in
 * initializedComponents. A set of classes in progress, shared across one discovery pass, detects
 * dependency cycles.
 */
package app.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import androidx.fragment.app.StartupException;

import com.google.android.material.datepicker.e_2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class AppInitializer {
    public static volatile AppInitializer instance;
    public static final Object lock = new Object();
    public final Context appContext;
    public final HashSet discoveredInitializers;
    public final HashMap initializedComponents;

    public AppInitializer(Context context) {
        this.appContext = context.getApplicationContext();
        this.discoveredInitializers = new HashSet();
        this.initializedComponents = new HashMap();
    }

    /**
     * Double-checked locking on the volatile field. Only the application context from the first
     * call is kept.
     */
    public static AppInitializer getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AppInitializer(context);
                }
            }
        }
        return instance;
    }

    public final void discoverInitializers(Bundle bundle) {
        // Keys whose metadata value equals this string resource are treated as initializer class
        // names.
        String string = this.appContext.getString(2131820605);
        if (bundle != null) {
            try {
                // One in-progress set serves the whole pass, so a cycle that spans several
                // discovered classes is still found.
                HashSet hashSet = new HashSet();
                // Metadata entries whose value matches the marker string name initializer classes
                for (String key : bundle.keySet()) {
                    if (string.equals(bundle.getString(key, null))) {
                        // An unknown class name raises ClassNotFoundException, which becomes a
                        // StartupException. Classes that are not Initializers are skipped.
                        Class<?> cls = Class.forName(key);
                        if (Initializer.class.isAssignableFrom(cls)) {
                            this.discoveredInitializers.add(cls);
                        }
                    }
                }
                for (Class cls2 : (HashSet<Class>) this.discoveredInitializers) {
                    initializeComponent(cls2, hashSet);
                }
            } catch (ClassNotFoundException e) {
                throw new StartupException(e);
            }
        }
    }

    /**
     * Returns the cached result when present. A class found again while still in progress signals
     * a cycle. For example, if A depends on B and B depends on A, the inner call for A throws
     * IllegalStateException, and B's catch wraps it in StartupException.
     */
    public final Object initializeComponent(Class cls, HashSet hashSet) {
        if (e_2.isTraceEnabled()) {
            Trace.beginSection(cls.getSimpleName());
        }
        try {
            if (hashSet.contains(cls)) {
                throw new IllegalStateException("Cannot initialize " + cls.getName() + ". Cycle detected.");
            }
            HashMap hashMap = this.initializedComponents;
            if (!hashMap.containsKey(cls)) {
                hashSet.add(cls);
                try {
                    Initializer initializer = (Initializer) cls.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
                    List listDependencies = initializer.dependencies();
                    if (!listDependencies.isEmpty()) {
                        for (Class cls2 : (List<Class>) listDependencies) {
                            if (!hashMap.containsKey(cls2)) {
                                initializeComponent(cls2, hashSet);
                            }
                        }
                    }
                    Object objCreate = initializer.create(this.appContext);
                    // The class leaves the in-progress set only after create() succeeds. On
                    // failure nothing is cached and the set keeps the class.
                    hashSet.remove(cls);
                    hashMap.put(cls, objCreate);
                } catch (Throwable th) {
                    throw new StartupException(th);
                }
            }
            return hashMap.get(cls);
        } finally {
            Trace.endSection();
        }
    }
}
