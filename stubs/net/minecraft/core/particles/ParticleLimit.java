// Stand-in for the host game's class of the same name (the host game is not rebuilt here).
package net.minecraft.core.particles;

public class ParticleLimit {
    private final int limit;

    public ParticleLimit(final int limit) {
        this.limit = limit;
    }

    public int limit() {
        return this.limit;
    }
}
