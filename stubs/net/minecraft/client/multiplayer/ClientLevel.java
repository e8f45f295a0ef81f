// Stand-in for the host game's class of the same name (the host game is not rebuilt here).
package net.minecraft.client.multiplayer;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;

public class ClientLevel {
    private ParticleEngine particleEngine;

    /**
     * Joins the level to the engine that its addParticle calls reach.
     */
    public void setParticleEngine(final ParticleEngine particleEngine) {
        this.particleEngine = particleEngine;
    }

    public void addParticle(final ParticleOptions options, final double x, final double y, final double z, final double xa, final double ya, final double za) {
        this.particleEngine.createParticle(options, x, y, z, xa, ya, za);
    }
}
