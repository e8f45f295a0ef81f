// Example start: does the host game's part (the host game is not rebuilt here). It creates the
// engine, spawns particles and an emitter through it, ticks it and extracts it once.
package net.minecraft.client;

import java.util.Optional;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.ParticleResources;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;
import net.minecraft.core.particles.ParticleLimit;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public class ParticleExample {
    public static void main(final String[] args) {
        ParticleType flame = register("flame");
        ParticleType spore = register("spore");
        ParticleType pickup = register("pickup");
        ParticleLimit sporeLimit = new ParticleLimit(2);

        ParticleResources resources = new ParticleResources();
        resources.register(flame, (options, level, x, y, z, xa, ya, za, random) -> new Particle(level, x, y, z));
        resources.register(spore, (options, level, x, y, z, xa, ya, za, random) -> new Particle(level, x, y, z) {
            @Override
            public Optional<ParticleLimit> getParticleLimit() {
                return Optional.of(sporeLimit);
            }
        });
        resources.register(pickup, (options, level, x, y, z, xa, ya, za, random) -> new Particle(level, x, y, z) {
            @Override
            public ParticleRenderType getGroup() {
                return ParticleRenderType.ITEM_PICKUP;
            }
        });

        ClientLevel level = new ClientLevel();
        ParticleEngine engine = new ParticleEngine(level, resources);
        level.setParticleEngine(engine);

        for (int i = 0; i < 4; i++) {
            engine.createParticle(flame, i, 64, 0, 0, 0, 0);
            engine.createParticle(spore, i, 64, 0, 0, 0, 0);
        }
        engine.createParticle(pickup, 0, 64, 0, 0, 0, 0);
        engine.createTrackingEmitter(new Entity(0, 64, 0), flame);

        for (int tick = 1; tick <= 5; tick++) {
            engine.tick();
            System.out.println("tick " + tick + ": " + engine.countParticles() + " particles");
        }

        ParticlesRenderState state = new ParticlesRenderState();
        engine.extract(state, new Frustum(), new Camera(), 0.0F);
        System.out.println("extracted " + state.groups.size() + " groups");
    }

    private static ParticleType register(final String path) {
        return BuiltInRegistries.PARTICLE_TYPE.register(Identifier.fromNamespaceAndPath("minecraft", path), new ParticleType());
    }
}
