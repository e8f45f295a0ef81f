// Stand-in for the host game's class of the same name (the host game is not rebuilt here).
package net.minecraft.client.particle;

public class ItemPickupParticleGroup extends ParticleGroup<Particle> {
    public ItemPickupParticleGroup(final ParticleEngine engine) {
        super(engine);
    }
}
