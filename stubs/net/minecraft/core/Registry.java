// Stand-in for the host game's class of the same name (the host game is not rebuilt here).
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

public class Registry<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final Map<T, Identifier> keys = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();

    public T register(final Identifier key, final T value) {
        this.ids.putIfAbsent(value, this.ids.size());
        this.keys.put(value, key);
        return value;
    }

    /**
     * The numeric id, or -1 for a value that was never registered.
     */
    public int getId(final T value) {
        return this.ids.getOrDefault(value, -1);
    }

    public Identifier getKey(final T value) {
        return this.keys.get(value);
    }

    public void bindTag(final TagKey<T> tag, final Set<T> members) {
        this.tags.put(tag, Set.copyOf(members));
    }

    public Holder<T> wrapAsHolder(final T value) {
        return tag -> this.tags.getOrDefault(tag, Set.of()).contains(value);
    }

    public interface Holder<T> {
        boolean is(TagKey<T> tag);
    }
}
