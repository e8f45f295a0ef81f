package me.fzzyhmstrs.particle_core.interfaces;

import java.util.List;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleGroup;

/**
 * One particle's off-thread tick; failure means it must be ticked again on the calling thread.
 */
public record TickResult(boolean failure, Particle particle) {
    public record Results(List<TickResult> results, ParticleGroup<?> originalCollection) {
    }
}
