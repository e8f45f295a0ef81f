/*
 * Drives ParticleEngine end to end: each test registers fresh particle types, spawns through
 * createParticle or tracking emitters, calls tick, and checks countParticles, particle ages, flags
 * or an extracted render state. The particle_core, sodium-extra and stfu settings are process-wide
 * singletons, so tests change them in place and resetSettings restores the defaults after each
 * test. A spawned particle only joins its group on the next tick, which is why most checks follow
 * a tick.
 */
package net.minecraft.client.particle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zurrtum.create.client.infrastructure.particle.CubeParticleRenderer;
import com.zurrtum.create.client.infrastructure.particle.SteamJetParticleRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import me.flashyreese.mods.sodiumextra.client.SodiumExtraClientMod;
import me.fzzyhmstrs.particle_core.PcConfig;
import net.fabricmc.fabric.impl.client.particle.ParticleGroupRegistryImpl;
import net.fabricmc.fabric.mixin.client.particle.ParticleEngineAccessor;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;
import net.minecraft.core.particles.ParticleLimit;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stfu.config.Config;

class ParticleEngineTest {
    /**
     * Static so ids stay unique across test instances in the one shared registry: the first type
     * is test:type_1, the next test:type_2.
     */
    private static final AtomicInteger NEXT_TYPE = new AtomicInteger();
    /**
     * Both settings objects are singletons, so any change here leaks into later tests unless
     * resetSettings undoes it.
     */
    private final PcConfig.Impl config = PcConfig.INSTANCE.getImpl();
    private final SodiumExtraClientMod.ParticleSettings sodium = SodiumExtraClientMod.options().particleSettings;
    /**
     * JUnit makes a new instance per test, so each test gets its own level, resources and engine.
     */
    private final ClientLevel level = new ClientLevel();
    private final ParticleResources resources = new ParticleResources();
    private final ParticleEngine engine = new ParticleEngine(this.level, this.resources);

    @BeforeEach
    void joinLevel() {
        // ClientLevel.addParticle forwards to this engine and would dereference null without this
        // link.
        this.level.setParticleEngine(this.engine);
    }

    @AfterEach
    void resetSettings() {
        // Restores PcConfig's initial values: particles on, asynchronous ticking on, 16384 per
        // sheet.
        this.config.getDisableParticles().validateAndSet(false);
        this.config.getAsynchronousTicking().validateAndSet(true);
        this.config.getMaxParticlesPerSheet().validateAndSet(16384);
        this.config.spawnChances.clear();
        this.config.blacklistedParticles.clear();
        this.sodium.particles = true;
        this.sodium.otherMap.clear();
        Config.get().disableParticles = false;
    }

    // One test a job.

    @Test
    void trackingEmittersSpawnThroughTheLevelAndAreDroppedWhenDead() {
        ParticleType type = this.type();
        Entity entity = new Entity(1, 2, 3);
        this.engine.createTrackingEmitter(entity, type);
        this.engine.createTrackingEmitter(entity, type, 1);
        // Expected counts are 32 after the first tick, 64 after the third, and still 64 after the
        // fourth, so neither emitter adds anything by then. Particle's default lifetime of 20
        // keeps every emitted particle alive through these ticks.
        this.engine.tick();
        assertEquals("32", this.engine.countParticles());
        this.engine.tick();
        this.engine.tick();
        assertEquals("64", this.engine.countParticles());
        this.engine.tick();
        assertEquals("64", this.engine.countParticles());
    }

    @Test
    void createdParticlesJoinTheirGroupOnTheNextTick() {
        // The particle is built and returned at once but only queued, so the count stays 0 until
        // tick.
        Particle particle = this.spawn(this.type());
        assertNotNull(particle);
        assertEquals("0", this.engine.countParticles());
        this.engine.tick();
        assertEquals("1", this.engine.countParticles());
        ParticleType rejected = this.type();
        // Chance 0 always rejects: nextFloat() is never below 0, so createParticle returns null
        // and queues nothing.
        this.config.spawnChances.put(rejected, 0.0F);
        assertNull(this.spawn(rejected));
        this.engine.tick();
        assertEquals("1", this.engine.countParticles());
    }

    @Test
    void particlesBeyondTheirLimitAreDroppedUntilOthersDie() {
        ParticleLimit limit = new ParticleLimit(2);
        ParticleType type = this.type(lvl -> new Probe(lvl, ParticleRenderType.SINGLE_QUADS, 1, limit));
        for (int i = 0; i < 3; i++) {
            this.spawn(type);
        }
        // The third spawn exceeds the limit of 2 and is dropped.
        this.engine.tick();
        assertEquals("2", this.engine.countParticles());
        // Particles are not ticked on the tick that adds them; this tick ages them to 1, their
        // lifetime, and removes them.
        this.engine.tick();
        assertEquals("0", this.engine.countParticles());
        for (int i = 0; i < 3; i++) {
            this.spawn(type);
        }
        // Two of three join again, so removal gave their places in the limit back.
        this.engine.tick();
        assertEquals("2", this.engine.countParticles());
    }

    @Test
    void largeGroupsTickOffThreadAndAreFinalized() {
        Set<Thread> threads = ConcurrentHashMap.newKeySet();
        ParticleLimit limit = new ParticleLimit(4);
        ParticleType type = this.type(lvl -> new Probe(lvl, ParticleRenderType.SINGLE_QUADS, 2, limit) {
            @Override
            public void tick() {
                // Ticks may run on several threads at once, hence the concurrent set.
                threads.add(Thread.currentThread());
                super.tick();
            }
        });
        // With the per-sheet setting at 10, these four particles are expected to tick off the test
        // thread.
        this.config.getMaxParticlesPerSheet().validateAndSet(10);
        for (int i = 0; i < 4; i++) {
            this.spawn(type);
        }
        this.engine.tick();
        this.engine.tick();
        // The particles join, then reach age 1, then age 2, which hits lifetime 2 and removes all
        // four.
        this.engine.tick();
        assertEquals("0", this.engine.countParticles());
        this.spawn(type);
        this.engine.tick();
        // The limit of 4 accepts again, so the removed particles freed their places.
        assertEquals("1", this.engine.countParticles());
        assertFalse(threads.contains(Thread.currentThread()));
        assertTrue(this.config.getAsynchronousTicking().get());
    }

    @Test
    void groupsAreBuiltByRenderType() {
        // Host types map to host group classes, and a registered type returns its factory's very
        // instance. The two sheets get their own classes, and any other type falls back to
        // QuadParticleGroup.
        assertInstanceOf(ItemPickupParticleGroup.class, this.engine.createParticleGroup(ParticleRenderType.ITEM_PICKUP));
        assertInstanceOf(ElderGuardianParticleGroup.class, this.engine.createParticleGroup(ParticleRenderType.ELDER_GUARDIANS));
        assertInstanceOf(NoRenderParticleGroup.class, this.engine.createParticleGroup(ParticleRenderType.NO_RENDER));
        ParticleRenderType registered = new ParticleRenderType("test:registered");
        ParticleGroup<?> fromFactory = new NoRenderParticleGroup(this.engine);
        ParticleGroupRegistryImpl.INSTANCE.register(registered, engine -> fromFactory);
        assertSame(fromFactory, this.engine.createParticleGroup(registered));
        assertInstanceOf(SteamJetParticleRenderer.class, this.engine.createParticleGroup(SteamJetParticleRenderer.SHEET));
        assertInstanceOf(CubeParticleRenderer.class, this.engine.createParticleGroup(CubeParticleRenderer.SHEET));
        assertInstanceOf(QuadParticleGroup.class, this.engine.createParticleGroup(new ParticleRenderType("test:other")));
    }

    @Test
    void extractHandsNonEmptyGroupsOverInRenderOrder() {
        ParticleRenderType added = new ParticleRenderType("test:added");
        List<ParticleRenderType> renderOrder = ParticleEngineAccessor.getParticleRenderTypes();
        // This is the live order list; the finally block takes the type out again so later tests
        // see the usual order.
        renderOrder.add(added);
        try {
            Particle addedParticle = this.spawn(this.type(lvl -> new Probe(lvl, added, 20, null)));
            Particle pickup = this.spawn(this.type(lvl -> new Probe(lvl, ParticleRenderType.ITEM_PICKUP, 20, null)));
            Particle quad = this.spawn(this.type());
            Particle cube = this.spawn(this.type(lvl -> new Probe(lvl, CubeParticleRenderer.SHEET, 20, null)));
            // Lifetime 1: this particle joins on the first tick and is removed on the second,
            // leaving its group empty before extract.
            this.spawn(this.type(lvl -> new Probe(lvl, ParticleRenderType.ELDER_GUARDIANS, 1, null)));
            // Not in the order list, so its group is never extracted.
            this.spawn(this.type(lvl -> new Probe(lvl, new ParticleRenderType("test:unlisted"), 20, null)));
            this.engine.tick();
            this.engine.tick();
            ParticlesRenderState state = new ParticlesRenderState();
            this.engine.extract(state, new Frustum(), new Camera(), 0.0F);
            // Only listed, non-empty groups appear, in list order: single quads, item pickup, the
            // cube sheet, then the type appended above.
            assertEquals(List.of(List.of(quad), List.of(pickup), List.of(cube), List.of(addedParticle)), state.groups);
        } finally {
            renderOrder.remove(added);
        }
    }

    @Test
    void setLevelDiscardsParticlesPendingAddsEmittersAndLimitCounts() {
        ParticleLimit limit = new ParticleLimit(1);
        ParticleType limited = this.type(lvl -> new Probe(lvl, ParticleRenderType.SINGLE_QUADS, 20, limit));
        // Lifetime 20, so this particle stays alive and holds the single place in its limit until
        // the level changes.
        this.spawn(limited);
        this.engine.tick();
        this.spawn(this.type());
        // A queued particle and an emitter, neither yet in a group.
        this.engine.createTrackingEmitter(new Entity(0, 0, 0), this.type());
        ClientLevel next = new ClientLevel();
        this.engine.setLevel(next);
        assertEquals("0", this.engine.countParticles());
        // This tick adds nothing, so the queue and the emitter were discarded as well.
        this.engine.tick();
        assertEquals("0", this.engine.countParticles());
        // The limit of 1 accepts again, so its count was reset, and the particle is built in the
        // new level.
        assertSame(next, this.spawn(limited).level);
        this.engine.tick();
        assertEquals("1", this.engine.countParticles());
    }

    @Test
    void particleCoreBuildsSafelySharesTheFrustumAndRenewsTheLightCache() {
        ParticleType type = this.type();
        this.config.getDisableParticles().validateAndSet(true);
        // createSafe still builds a particle with particle_core's disable setting on, but the tick
        // that follows adds nothing.
        assertNotNull(this.engine.particle_core_createSafe(type, 0, 0, 0, 0, 0, 0));
        this.engine.tick();
        assertEquals("0", this.engine.countParticles());
        Frustum frustum = new Frustum();
        this.engine.particle_core_setFrustum(frustum);
        // A second engine reads back the frustum set on the first, so the frustum is not held per
        // engine.
        assertSame(frustum, new ParticleEngine(this.level, this.resources).particle_core_getFrustum());
        ConcurrentHashMap<Object, Object> cache = this.engine.particle_core_getCache();
        cache.put("light", 15);
        // Each tick replaces the light cache with a new, empty map.
        this.engine.tick();
        assertNotSame(cache, this.engine.particle_core_getCache());
        assertTrue(this.engine.particle_core_getCache().isEmpty());
    }

    // The rules and error paths the jobs rest on.

    @Test
    void eachFilterRejectsBeforeAnythingIsBuilt() {
        AtomicInteger built = new AtomicInteger();
        // Counts factory calls; a filter that rejected only after building would leave this above
        // 0.
        ParticleType type = this.type(lvl -> {
            built.incrementAndGet();
            return new Particle(lvl, 0, 0, 0);
        });
        TagKey<ParticleType> excluded = TagKey.create(Registries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("particle_core", "excluded_particles"));

        // Each filter is switched on alone, must make createParticle return null, and is then
        // switched off.
        this.config.getDisableParticles().validateAndSet(true);
        assertNull(this.spawn(type));
        this.config.getDisableParticles().validateAndSet(false);
        BuiltInRegistries.PARTICLE_TYPE.bindTag(excluded, Set.of(type));
        assertNull(this.spawn(type));
        BuiltInRegistries.PARTICLE_TYPE.bindTag(excluded, Set.of());
        this.config.spawnChances.put(type, 0.0F);
        assertNull(this.spawn(type));
        this.config.spawnChances.clear();
        this.sodium.particles = false;
        assertNull(this.spawn(type));
        this.sodium.particles = true;
        this.sodium.otherMap.put(BuiltInRegistries.PARTICLE_TYPE.getKey(type), false);
        assertNull(this.spawn(type));
        this.sodium.otherMap.clear();
        Config.get().disableParticles = true;
        assertNull(this.spawn(type));
        Config.get().disableParticles = false;

        this.engine.tick();
        // The rejected calls neither queued a particle nor reached the factory.
        assertEquals("0", this.engine.countParticles());
        assertEquals(0, built.get());
        assertNotNull(this.spawn(type));
        // An allowed spawn leaves an entry of true for the type in sodium-extra's per-type map,
        // which was cleared just before.
        assertEquals(Boolean.TRUE, this.sodium.otherMap.get(BuiltInRegistries.PARTICLE_TYPE.getKey(type)));
    }

    @Test
    void stfuDisableFlagAlsoStopsAddTickEmittersAndExtract() {
        ParticleType type = this.type();
        Particle particle = this.spawn(type);
        // The particle joins with age 0, since joining does not tick it.
        this.engine.tick();
        Config.get().disableParticles = true;
        // With the stfu flag on, this add and the emitter leave nothing behind, extract fills no
        // groups, and tick ages nothing.
        this.engine.add(new Particle(this.level, 0, 0, 0));
        this.engine.createTrackingEmitter(new Entity(0, 0, 0), type);
        ParticlesRenderState state = new ParticlesRenderState();
        this.engine.extract(state, new Frustum(), new Camera(), 0.0F);
        this.engine.tick();
        assertTrue(state.groups.isEmpty());
        assertEquals(0, particle.age);
        Config.get().disableParticles = false;
        this.engine.tick();
        // With the flag off, one tick leaves only the first particle, now at age 1.
        assertEquals("1", this.engine.countParticles());
        assertEquals(1, particle.age);
    }

    @Test
    void blacklistedTypesMarkTheirParticles() {
        ParticleType listed = this.type();
        this.config.blacklistedParticles.add(listed);
        assertTrue(this.spawn(listed).blacklisted);
        assertFalse(this.spawn(this.type()).blacklisted);
    }

    @Test
    void unsafeParticleClassesAreTickedAgainOnTheCallingThread() {
        ParticleType unsafe = this.type(ThreadBound::new);
        ParticleType safe = this.type();
        this.config.getMaxParticlesPerSheet().validateAndSet(10);
        List<Particle> spawned = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            spawned.add(this.spawn(unsafe));
            spawned.add(this.spawn(safe));
        }
        this.engine.tick();
        this.engine.tick();
        this.engine.tick();
        // Every particle joined on the first tick and was ticked on the next two. ThreadBound
        // throws before its age changes, so age 2 for all eight means each advanced exactly once
        // per tick, with any failed off-thread attempt redone on the test thread.
        for (Particle particle : spawned) {
            assertEquals(2, particle.age);
        }
        // Mixed with four safe particles, the ThreadBound failures leave asynchronous ticking on.
        assertTrue(this.config.getAsynchronousTicking().get());
    }

    @Test
    void tooManyFailuresOrAnExceptionTurnAsynchronousTickingOff() {
        this.config.getMaxParticlesPerSheet().validateAndSet(10);
        ParticleType unsafe = this.type(ThreadBound::new);
        for (int i = 0; i < 4; i++) {
            this.spawn(unsafe);
        }
        this.engine.tick();
        this.engine.tick();
        // With only ThreadBound particles, two ticks turn it off, unlike the mixed case above.
        assertFalse(this.config.getAsynchronousTicking().get());

        this.config.getAsynchronousTicking().validateAndSet(true);
        // Re-enable ticking and empty the groups so the exception case starts fresh.
        this.engine.clearParticles();
        ParticleType broken = this.type(lvl -> new Particle(lvl, 0, 0, 0) {
            @Override
            public void tick() {
                throw new IllegalStateException("broken particle");
            }
        });
        for (int i = 0; i < 4; i++) {
            this.spawn(broken);
        }
        this.engine.tick();
        this.engine.tick();
        // An exception other than the thread check also turns it off, and tick is expected not to
        // throw here.
        assertFalse(this.config.getAsynchronousTicking().get());
    }

    private ParticleType type(final Function<ClientLevel, Particle> build) {
        // Registers under a fresh test:type_N id; the provider ignores options, position, velocity
        // and random, and hands only the level to build.
        ParticleType type = BuiltInRegistries.PARTICLE_TYPE.register(Identifier.fromNamespaceAndPath("test", "type_" + NEXT_TYPE.incrementAndGet()), new ParticleType());
        this.resources.register(type, (options, lvl, x, y, z, xa, ya, za, random) -> build.apply(lvl));
        return type;
    }

    private ParticleType type() {
        // A plain particle: single-quads group, lifetime 20, no limit.
        return this.type(lvl -> new Particle(lvl, 0, 0, 0));
    }

    private Particle spawn(final ParticleType type) {
        // Spawns at the origin with zero velocity; null means a filter rejected the type.
        return this.engine.createParticle(type, 0, 0, 0, 0, 0, 0);
    }

    /**
     * A particle of the given render type, lifetime and optional limit.
     */
    private static class Probe extends Particle {
        private final ParticleRenderType group;
        private final ParticleLimit limit;

        Probe(final ClientLevel level, final ParticleRenderType group, final int lifetime, final ParticleLimit limit) {
            super(level, 0, 0, 0);
            this.group = group;
            // Set after super so it replaces Particle's default of 20.
            this.lifetime = lifetime;
            this.limit = limit;
        }

        @Override
        public ParticleRenderType getGroup() {
            return this.group;
        }

        @Override
        public Optional<ParticleLimit> getParticleLimit() {
            // A null limit gives an empty Optional, so the particle has no limit.
            return Optional.ofNullable(this.limit);
        }
    }

    /**
     * Throws the host's thread-check error when ticked off the thread that built it.
     */
    private static class ThreadBound extends Particle {
        /**
         * Set during construction, so it records the thread that ran the factory, which is the
         * test thread here.
         */
        private final Thread owner = Thread.currentThread();

        ThreadBound(final ClientLevel level) {
            super(level, 0, 0, 0);
        }

        @Override
        public void tick() {
            if (Thread.currentThread() != this.owner) {
                throw new IllegalStateException("Accessing LegacyRandomSource from multiple threads");
            }
            super.tick();
        }
    }
}
