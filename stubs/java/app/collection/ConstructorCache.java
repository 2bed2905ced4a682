package app.collection;

import java.util.HashMap;

/**
 * Stand-in for AndroidX's SimpleArrayMap (renamed app.collection.ConstructorCache; not served
 * here): a plain map.
 */
public class ConstructorCache extends HashMap<Object, Object> {
}
