package uyun.ant.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Thread safe blocking map that support get-blocking before put. get takes the value out, so the
 * next get of that key waits for the next put.
 */
public class BlockingMap<K, V> {

    private final Map<K, V> innerMap = Collections.synchronizedMap(new HashMap<>());
    private final Map<K, Object> locks = Collections.synchronizedMap(new HashMap<>());
    /**
     * Marks keys put and not yet taken, so get can tell "not yet put" from a stored null.
     */
    private final Map<K, Boolean> flags = Collections.synchronizedMap(new HashMap<>());

    public int size() {
        return innerMap.size();
    }

    public V get(K key) {
        synchronized (getLock(key)) {
            try {
                // before any put, get() is suspended; the flag is checked again after each wake-up.
                while (!flags.containsKey(key)) {
                    getLock(key).wait();
                }
            } catch (InterruptedException e) {
                // The interrupt is kept for the caller and nothing is taken.
                Thread.currentThread().interrupt();
                throw new RuntimeException("get interrupted", e);
            }
            flags.remove(key);
            return innerMap.remove(key);
        }
    }

    public V put(K key, V value) {
        synchronized (getLock(key)) {
            innerMap.put(key, value);
            // Notifying before setting the flag still works, because woken readers cannot get the
            // lock until put leaves this block.
            getLock(key).notifyAll();
            flags.put(key, true);
            return value;
        }


    }

    private Object getLock(K key) {// TODO IMPORTANT : current lock que will also increase infinitely.
        // One lock object per key, made on first get or put and never removed.
        return locks.computeIfAbsent(key, k -> new Object());
    }
}
