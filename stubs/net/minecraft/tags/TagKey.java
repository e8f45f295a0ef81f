// Stand-in for the host game's class of the same name (the host game is not rebuilt here).
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

public record TagKey<T>(Identifier registry, Identifier location) {
    public static <T> TagKey<T> create(final Identifier registry, final Identifier location) {
        return new TagKey<>(registry, location);
    }
}
