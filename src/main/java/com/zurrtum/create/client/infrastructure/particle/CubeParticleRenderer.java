/*
 * Declares the create:cube render type and the particle group the engine builds for it. The group
 * only passes its engine on to ParticleGroup.
 */
package com.zurrtum.create.client.infrastructure.particle;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleGroup;
import net.minecraft.client.particle.ParticleRenderType;

/**
 * The particle group for Create's cube sheet.
 */
public class CubeParticleRenderer extends ParticleGroup<Particle> {
    public static final ParticleRenderType SHEET = new ParticleRenderType("create:cube");

    public CubeParticleRenderer(final ParticleEngine engine) {
        super(engine);
    }
}
