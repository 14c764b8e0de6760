/*
 * Caches values through soft references in an access-ordered map capped at maxSize entries. Each
 * put first drains the reference queue and drops the keys of entries whose values the garbage
 * collector has cleared. Each get drops a key whose value is already cleared and returns null for
 * it.
 */
package com.rsa.cryptoj.cms;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class SoftCache
{
    private final Map         cache;
    private final ReferenceQueue staleRefs = new ReferenceQueue();
    private final int         maxSize;

    public SoftCache(int maxSize)
    {
        this.maxSize = maxSize;
        // With access order on, each get or put moves the entry to the end, so the eldest is the
        // least recently used; with maxSize 2, a third distinct put evicts the older untouched
        // key.
        cache = new LinkedHashMap(16, 0.75F, true)
        {
            @Override
            protected boolean removeEldestEntry(java.util.Map.Entry eldest)
            {
                return size() > SoftCache.this.maxSize;
            }
        };
    }

    public void put(Object key, Object value)
    {
        SoftEntry ref;
        // The queue yields entries whose referents were collected; each entry carries its key so
        // it can be removed here.
        while ((ref = (SoftEntry)staleRefs.poll()) != null) 
            cache.remove(ref.key);
        SoftEntry entry = new SoftEntry(key, value, staleRefs);
        cache.put(key, entry);
    }

    public Object get(Object key)
    {
        Object value = null;
        SoftEntry ref = (SoftEntry)cache.get(key);
        if(ref != null)
        {
            value = ref.get();
            if(value == null)
                cache.remove(key);
        }
        return value;
    }

    private class SoftEntry extends SoftReference
    {
        private final Object key;

        SoftEntry(Object key, Object value, ReferenceQueue staleRefs)
        {
            super(value, staleRefs);
            this.key = key;
        }
    }
}
