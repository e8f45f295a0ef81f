package net.fabricmc.fabric.mixin.client.particle;

import java.util.List;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;

public interface ParticleEngineAccessor {
    /**
     * The live RENDER_ORDER list; types added to it are extracted too.
     */
    static List<ParticleRenderType> getParticleRenderTypes() {
        return ParticleEngine.getParticleRenderTypes();
    }
}
