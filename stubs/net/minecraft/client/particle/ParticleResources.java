// Stand-in for the host game's class of the same name (the host game is not rebuilt here).
package net.minecraft.client.particle;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Providers keyed by their particle type's registry id.
 */
public class ParticleResources {
    private final Int2ObjectMap<ParticleProvider<?>> providers = new Int2ObjectOpenHashMap<>();

    public <T extends ParticleOptions> void register(final ParticleType type, final ParticleProvider<T> provider) {
        this.providers.put(BuiltInRegistries.PARTICLE_TYPE.getId(type), provider);
    }

    public Int2ObjectMap<ParticleProvider<?>> getProviders() {
        return this.providers;
    }
}
