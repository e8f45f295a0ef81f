// Stand-in for the host game's class of the same name (the host game is not rebuilt here).
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.particle.Particle;

public class ParticlesRenderState {
    /**
     * What each group extracted, in the order the groups were added.
     */
    public final List<List<? extends Particle>> groups = new ArrayList<>();

    public void add(final List<? extends Particle> group) {
        this.groups.add(group);
    }
}
