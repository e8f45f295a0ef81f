// Stand-in for the host game's class of the same name (the host game is not rebuilt here).
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType getType();
}
