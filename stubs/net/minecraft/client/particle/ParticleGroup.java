// Stand-in for the host game's class of the same name (the host game is not rebuilt here).
package net.minecraft.client.particle;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import me.fzzyhmstrs.particle_core.mixins.ParticleGroupAccessor;
import net.minecraft.ReportedException;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;

/**
 * The live particles of one render type.
 */
public abstract class ParticleGroup<T extends Particle> implements ParticleGroupAccessor {
    protected final ParticleEngine engine;
    protected final Queue<T> particles = new ArrayDeque<>();

    protected ParticleGroup(final ParticleEngine engine) {
        this.engine = engine;
    }

    public void add(final T particle) {
        this.particles.add(particle);
    }

    public boolean isEmpty() {
        return this.particles.isEmpty();
    }

    public int size() {
        return this.particles.size();
    }

    public Queue<T> getAll() {
        return this.particles;
    }

    /**
     * Ticks each particle, then removes the dead ones and lowers their limit's count.
     */
    public void tickParticles() {
        Iterator<T> iterator = this.particles.iterator();
        while (iterator.hasNext()) {
            T particle = iterator.next();
            this.tickParticle(particle);
            if (!particle.isAlive()) {
                particle.getParticleLimit().ifPresent(limit -> this.engine.updateCount(limit, -1));
                iterator.remove();
            }
        }
    }

    private void tickParticle(final Particle particle) {
        try {
            particle.tick();
        } catch (Throwable t) {
            throw new ReportedException(t);
        }
    }

    @Override
    public void callTickParticle(final Particle particle) {
        this.tickParticle(particle);
    }

    /**
     * This stub ignores the frustum, camera and partial tick and returns a copy of every live
     * particle, whereas the game's groups build render state only for particles that pass frustum
     * culling.
     */
    public List<T> extractRenderState(final Frustum frustum, final Camera camera, final float partialTick) {
        return List.copyOf(this.particles);
    }
}
