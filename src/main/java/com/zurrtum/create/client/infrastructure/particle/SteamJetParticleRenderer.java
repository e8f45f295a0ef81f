/*
 * Declares the create:steam_jet render type and the particle group the engine builds for it. The
 * group adds nothing to ParticleGroup beyond its constructor.
 */
package com.zurrtum.create.client.infrastructure.particle;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleGroup;
import net.minecraft.client.particle.ParticleRenderType;

/**
 * The particle group for Create's steam_jet sheet.
 */
public class SteamJetParticleRenderer extends ParticleGroup<Particle> {
    public static final ParticleRenderType SHEET = new ParticleRenderType("create:steam_jet");

    public SteamJetParticleRenderer(final ParticleEngine engine) {
        super(engine);
    }
}
