// Stand-in for the host game's class of the same name (the host game is not rebuilt here).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;

/**
 * Each tick while alive, spawns particles around the entity through the level.
 */
public class TrackingEmitter extends Particle {
    private static final int PER_TICK = 16;
    private final Entity entity;
    private final ParticleOptions options;

    public TrackingEmitter(final ClientLevel level, final Entity entity, final ParticleOptions options) {
        this(level, entity, options, 3);
    }

    public TrackingEmitter(final ClientLevel level, final Entity entity, final ParticleOptions options, final int lifeTime) {
        super(level, entity.getX(), entity.getY(), entity.getZ());
        this.entity = entity;
        this.options = options;
        this.lifetime = lifeTime;
    }

    @Override
    public void tick() {
        for (int i = 0; i < PER_TICK; i++) {
            double xa = this.random.nextDouble() * 2.0 - 1.0;
            double ya = this.random.nextDouble() * 2.0 - 1.0;
            double za = this.random.nextDouble() * 2.0 - 1.0;
            this.level.addParticle(this.options, this.entity.getX() + xa / 4.0, this.entity.getY() + ya / 4.0, this.entity.getZ() + za / 4.0, xa, ya + 0.2, za);
        }
        super.tick();
    }
}
