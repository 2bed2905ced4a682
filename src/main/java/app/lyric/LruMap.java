/*
 * A LinkedHashMap kept in access order, so reads refresh an entry; removeEldestEntry evicts the
 * least recently used entry once an insert takes the size above 100.
 */
package app.lyric;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 按访问顺序的 LRU Map，最多保留 100 条。
 */
public final class LruMap extends LinkedHashMap {
    public final int mode;
    public final Object owner;

    public LruMap(Object owner, int mode) {
        super(101, 0.75f, true);
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry eldest) {
        switch (this.mode) {
            case 0:
                return this.size() > 100;
            default:
                return this.size() > 100;
        }
    }
}
