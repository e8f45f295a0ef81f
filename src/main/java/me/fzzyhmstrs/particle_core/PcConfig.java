/*
 * Keeps particle_core's runtime settings in one shared instance, which callers reach through
 * INSTANCE.getImpl(). Each Setting holds its value in a volatile field, and the per-type
 * collections are concurrent. So a change made on one thread is seen by the threads that spawn or
 * tick particles, with no further locking.
 */
package me.fzzyhmstrs.particle_core;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.particles.ParticleType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * particle_core's settings. Every value can be changed while the game runs.
 */
public class PcConfig {
    public static final PcConfig INSTANCE = new PcConfig();
    private static final Logger LOGGER = LoggerFactory.getLogger("particle_core");
    private final Impl impl = new Impl();

    public Logger getLogger() {
        return LOGGER;
    }

    public Impl getImpl() {
        return this.impl;
    }

    public static class Setting<T> {
        private volatile T value;

        Setting(final T value) {
            this.value = value;
        }

        public T get() {
            return this.value;
        }

        public void validateAndSet(final T value) {
            this.value = value;
        }
    }

    public static class Impl {
        private final Setting<Boolean> disableParticles = new Setting<>(false);
        private final Setting<Boolean> asynchronousTicking = new Setting<>(true);
        /**
         * Default 16384; the engine test lowers it to 10 and restores it afterwards.
         */
        private final Setting<Integer> maxParticlesPerSheet = new Setting<>(16384);
        /**
         * Read only by setupParticleViewDistance, which copies it into viewDistanceInUse.
         */
        private final Setting<Integer> particleViewDistance = new Setting<>(64);
        /**
         * Per-type chance, from 0 to 1, that a particle of the type spawns; absent types always
         * spawn.
         */
        public final Map<ParticleType, Float> spawnChances = new ConcurrentHashMap<>();
        /**
         * Types whose particles are marked to skip frustum culling.
         */
        public final Set<ParticleType> blacklistedParticles = ConcurrentHashMap.newKeySet();
        private volatile int viewDistanceInUse = 64;

        public Setting<Boolean> getDisableParticles() {
            return this.disableParticles;
        }

        public Setting<Boolean> getAsynchronousTicking() {
            return this.asynchronousTicking;
        }

        public Setting<Integer> getMaxParticlesPerSheet() {
            return this.maxParticlesPerSheet;
        }

        public boolean shouldSpawnParticle(final ParticleType type) {
            Float chance = this.spawnChances.get(type);
            // nextFloat() lies in [0, 1), so a chance of 0 never spawns, 1 always does, and 0.25
            // spawns about one call in four. ThreadLocalRandom gives each calling thread its own
            // generator.
            return chance == null || ThreadLocalRandom.current().nextFloat() < chance;
        }

        public boolean shouldBlacklistParticle(final ParticleType type) {
            return this.blacklistedParticles.contains(type);
        }

        public void setupParticleViewDistance() {
            // A changed particleViewDistance takes effect only when this runs again.
            this.viewDistanceInUse = this.particleViewDistance.get();
        }
    }
}
