package com.ironsource.mobilcore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map in access order that drops its least recently used entry once it holds more than its
 * capacity.
 */
class BoundedCache<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 4318920164552911724L;

    private final int capacity;

    BoundedCache(int capacity) {
        // Room for capacity + 1 entries at load factor 1.0 avoids a resize before eviction; true
        // means reads refresh an entry's age.
        super(capacity + 1, 1.0f, true);
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Runs after each put: with capacity 2, a third key evicts the least recently used.
        return size() > capacity;
    }
}
