// Stand-in for the host game's class of the same name (the host game is not rebuilt here).
package net.minecraft.client.particle;

import java.util.Optional;

import me.fzzyhmstrs.particle_core.interfaces.FrustumBlacklisted;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleLimit;
import net.minecraft.util.RandomSource;

/**
 * Lives for lifetime ticks, then is no longer alive.
 */
public class Particle implements FrustumBlacklisted {
    protected final ClientLevel level;
    protected final RandomSource random = RandomSource.create();
    protected double x;
    protected double y;
    protected double z;
    protected int age;
    protected int lifetime = 20;
    private boolean removed;
    /**
     * Set by particle_core: the particle is never culled by the frustum.
     */
    boolean blacklisted;

    public Particle(final ClientLevel level, final double x, final double y, final double z) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void tick() {
        if (++this.age >= this.lifetime) {
            this.remove();
        }
    }

    public void remove() {
        this.removed = true;
    }

    public boolean isAlive() {
        return !this.removed;
    }

    public ParticleRenderType getGroup() {
        return ParticleRenderType.SINGLE_QUADS;
    }

    public Optional<ParticleLimit> getParticleLimit() {
        return Optional.empty();
    }

    @Override
    public void particle_core_setBlacklisted() {
        this.blacklisted = true;
    }
}
