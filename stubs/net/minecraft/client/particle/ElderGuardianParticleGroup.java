// Stand-in for the host game's class of the same name (the host game is not rebuilt here).
package net.minecraft.client.particle;

public class ElderGuardianParticleGroup extends ParticleGroup<Particle> {
    public ElderGuardianParticleGroup(final ParticleEngine engine) {
        super(engine);
    }
}
