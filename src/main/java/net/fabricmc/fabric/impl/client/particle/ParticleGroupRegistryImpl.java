/*
 * Maps render types added by mods to factories that build their particle group for an engine. One
 * shared INSTANCE holds the map.
 */
package net.fabricmc.fabric.impl.client.particle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleGroup;
import net.minecraft.client.particle.ParticleRenderType;

/**
 * Factories for the particle groups of render types that mods add.
 */
public final class ParticleGroupRegistryImpl {
    public static final ParticleGroupRegistryImpl INSTANCE = new ParticleGroupRegistryImpl();
    /**
     * A concurrent map, so registering and looking up from different threads needs no lock;
     * registering a type again replaces its factory.
     */
    private final Map<ParticleRenderType, Function<ParticleEngine, ParticleGroup<?>>> factories = new ConcurrentHashMap<>();

    private ParticleGroupRegistryImpl() {
    }

    public void register(final ParticleRenderType type, final Function<ParticleEngine, ParticleGroup<?>> factory) {
        this.factories.put(type, factory);
    }

    /**
     * Returns null for a type with no registered factory.
     */
    public Function<ParticleEngine, ParticleGroup<?>> getFactory(final ParticleRenderType type) {
        return this.factories.get(type);
    }
}
