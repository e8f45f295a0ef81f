// Stand-in for the host game's class of the same name (the host game is not rebuilt here).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;

public class BuiltInRegistries {
    public static final Registry<ParticleType> PARTICLE_TYPE = new Registry<>();
}
