// Stand-in for the host game's class of the same name (the host game is not rebuilt here).
package net.minecraft.client.particle;

public class QuadParticleGroup extends ParticleGroup<Particle> {
    public QuadParticleGroup(final ParticleEngine engine, final ParticleRenderType type) {
        super(engine);
    }
}
