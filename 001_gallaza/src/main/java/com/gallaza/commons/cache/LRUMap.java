/*
 * Caps a map's size by evicting the least recently accessed entry.
 */
package com.gallaza.commons.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 最多保留 max 项的 Map，超出时丢弃最久未访问的项
 */
public class LRUMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final int max;

    public LRUMap(int max) {
        // Access order moves an entry to the end on get or put, so the head is the least recently
        // used.
        super(16, 0.75f, true);
        this.max = max;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Checked after each insertion; once size exceeds max, the head is dropped.
        return size() > max;
    }

}
