package cache;

import java.util.HashMap;

/**
 * Keeps every entry in a {@link java.util.HashMap} for direct lookup; an entry
 * leaves the map when it is evicted.
 */
public final class HashMapCache extends AbstractCache {

    /**
     * Raw map keyed by the lookup object; values are expected to be CacheEntry instances.
     */
    public final HashMap cache = new HashMap();

    @Override
    public final CacheEntry lookup(Object obj) {
        // A missing key returns null.
        return (CacheEntry)cache.get(obj);
    }

    @Override
    public final Object evict(Object obj) {
        // Runs before removal, so the entry is still in the map while super.evict runs.
        Object res = super.evict(obj);
        cache.remove(obj);
        return res;
    }
}
