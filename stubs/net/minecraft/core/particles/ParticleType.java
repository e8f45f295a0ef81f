// Stand-in for the host game's class of the same name (the host game is not rebuilt here).
// A type without extra data is its own options.
package net.minecraft.core.particles;

public class ParticleType implements ParticleOptions {
    @Override
    public ParticleType getType() {
        return this;
    }
}
