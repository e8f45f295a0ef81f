/*
 * Wraps an IdentityHashMap, so keys match by reference, and the common single calls lock on the
 * map object itself. Only the eight overridden methods lock. Any other call, including iteration
 * over keySet, values or entrySet, needs the caller to hold synchronized (map).
 */
package me.fzzyhmstrs.particle_core;

import java.util.IdentityHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * An identity map whose methods lock the map itself, so a caller can hold the same lock while it
 * iterates.
 */
public class SynchronizedIdentityHashMap<K, V> extends IdentityHashMap<K, V> {
    /**
     * Copies the mappings of the given map at construction.
     */
    public SynchronizedIdentityHashMap(final IdentityHashMap<K, V> map) {
        super(map);
    }

    @Override
    public synchronized int size() {
        return super.size();
    }

    @Override
    public synchronized boolean isEmpty() {
        return super.isEmpty();
    }

    @Override
    public synchronized V get(final Object key) {
        return super.get(key);
    }

    @Override
    public synchronized V put(final K key, final V value) {
        return super.put(key, value);
    }

    @Override
    public synchronized V remove(final Object key) {
        return super.remove(key);
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }

    /**
     * The mapping function, like forEach's action below, runs while the lock is held.
     */
    @Override
    public synchronized V computeIfAbsent(final K key, final Function<? super K, ? extends V> mappingFunction) {
        return super.computeIfAbsent(key, mappingFunction);
    }

    @Override
    public synchronized void forEach(final BiConsumer<? super K, ? super V> action) {
        super.forEach(action);
    }
}
