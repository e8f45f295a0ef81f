package me.fzzyhmstrs.particle_core.mixins;

import net.minecraft.client.particle.Particle;

/**
 * Runs a particle group's single-particle tick.
 */
public interface ParticleGroupAccessor {
    void callTickParticle(Particle particle);
}
