/*
 * Keeps the client's live particles, grouped by render type, and drives their creation, their
 * per-tick update and their per-frame extraction. A new particle first passes a chain of
 * cancellable filters in createParticle. It is then built by makeParticle and queued by add, and
 * it only moves into its group at the end of tick, so the add path never touches the groups
 * themselves. tick also advances tracking emitters and can split large groups across worker
 * threads; any particle whose class proved unsafe off-thread is ticked again on the calling
 * thread. extract walks RENDER_ORDER and hands each non-empty group to the render state, and a
 * config flag can cancel ticking, adding and extraction entirely.
 */
package net.minecraft.client.particle;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperationRuntime;
import com.zurrtum.create.client.infrastructure.particle.CubeParticleRenderer;
import com.zurrtum.create.client.infrastructure.particle.SteamJetParticleRenderer;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import me.flashyreese.mods.sodiumextra.client.SodiumExtraClientMod;
import me.fzzyhmstrs.particle_core.PcConfig;
import me.fzzyhmstrs.particle_core.SynchronizedIdentityHashMap;
import me.fzzyhmstrs.particle_core.interfaces.CachedLightProvider;
import me.fzzyhmstrs.particle_core.interfaces.FrustumBlacklisted;
import me.fzzyhmstrs.particle_core.interfaces.FrustumProvider;
import me.fzzyhmstrs.particle_core.interfaces.ParticleCreator;
import me.fzzyhmstrs.particle_core.interfaces.TickResult;
import me.fzzyhmstrs.particle_core.mixins.ParticleGroupAccessor;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.impl.client.particle.ParticleGroupRegistryImpl;
import net.fabricmc.fabric.mixin.client.particle.ParticleEngineAccessor;
import net.minecraft.ReportedException;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;
import net.minecraft.core.particles.ParticleLimit;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Debug;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

import stfu.config.Config;

@Environment(EnvType.CLIENT)
@Debug(
        export = true
)
public class ParticleEngine implements ParticleEngineAccessor, CachedLightProvider, ParticleCreator, FrustumProvider {
    /**
     * Types that extract visits, in this order. The three built-in types are copied into a mutable
     * list with two extra sheets appended, and the static block copies that list again. The list
     * therefore starts with five entries and accepts later additions. Groups whose type is not in
     * this list are ticked but never extracted.
     */
    @Final
    public static List<ParticleRenderType> RENDER_ORDER = appendSpecialSheets(
            ParticleRenderType.SINGLE_QUADS,
            ParticleRenderType.ITEM_PICKUP,
            ParticleRenderType.ELDER_GUARDIANS,
            os -> {
                // Checks the argument array for the wrapped List.of call, which must hold exactly
                // three elements.
                WrapOperationRuntime.checkArgumentCount(os, 3, "[java.lang.Object, java.lang.Object, java.lang.Object]");
                return List.of(os[0], os[1], os[2]);
            });
    /**
     * Not final because setLevel replaces it, possibly with null; makeParticle passes it straight
     * to providers.
     */
    protected ClientLevel level;
    /**
     * One group per render type, created lazily in tick. The identity map is wrapped in a
     * synchronized map so asynchronous ticking can lock on it while iterating.
     */
    @Final
    private final Map<ParticleRenderType, ParticleGroup<?>> particles = setupSynchronizedParticleMap(os -> {
        WrapOperationRuntime.checkArgumentCount(os, 0, "[]");
        return Maps.newIdentityHashMap();
    });
    /**
     * Emitters advanced once per tick and dropped once they are no longer alive.
     */
    private final Queue<TrackingEmitter> trackingEmitters = Queues.newArrayDeque();
    /**
     * Particles waiting to join their groups. add fills it under the shared lock, and only the end
     * of tick drains it.
     */
    private final Queue<Particle> particlesToAdd = Queues.newArrayDeque();
    /**
     * Live count per particle limit. add raises it when a particle is queued, and
     * finalizeParticles lowers it when a dead one is removed; absent keys read as 0.
     */
    private final Object2IntOpenHashMap<ParticleLimit> trackedParticleCounts = new Object2IntOpenHashMap<>();
    /**
     * Holds the provider table that makeParticle looks up by particle type id.
     */
    public final ParticleResources resourceManager;
    private final RandomSource random = RandomSource.create();
    /**
     * Per-tick light cache exposed through particle_core_getCache. It is volatile so that other
     * threads see the fresh map after clearLightCache swaps it.
     */
    @Unique
    // @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineCachedLightMixin", priority = 1000)
    private volatile ConcurrentHashMap cachedLightMap = new ConcurrentHashMap(64, 0.75F);
    /**
     * Static, so the last frustum set through any engine instance is the one every caller gets
     * back.
     */
    @Unique
    // @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineFrustumMixin", priority = 1000)
    private static Frustum cachedFrustum;
    /**
     * Particle types carrying this tag are always rejected by excludeAndChanceParticles.
     */
    @Unique
    // @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineTypeMixin", priority = 1000)
    private final TagKey tag = TagKey.create(Registries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("particle_core", "excluded_particles"));
    /**
     * Monitor that serializes every enqueue into particlesToAdd, across all instances.
     */
    @Unique
    // @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000)
    private static final Object lock = new ParticleEngineLock();
    /**
     * Particle classes that once failed off-thread. The set is shared by all instances and
     * threads, and particles of these classes are ticked on the calling thread from then on.
     */
    @Unique
    // @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000)
    private static final Set<Class<? extends Particle>> unsafeParticles = ConcurrentHashMap.newKeySet();

    static {
        // Runs after RENDER_ORDER's initializer, so it copies the already extended five-entry list
        // into a fresh ArrayList.
        fabricClassInit(null);
    }

    public ParticleEngine(final ClientLevel level, final ParticleResources resourceManager) {
        this.level = level;
        this.resourceManager = resourceManager;
    }

    /**
     * The disable-particles flag cancels this before any emitter is built.
     */
    public void createTrackingEmitter(final Entity entity, final ParticleOptions particle) {
        CallbackInfo ci = new CallbackInfo("createTrackingEmitter", true);
        stfuAddEmitter(ci);
        if (ci.isCancelled()) {
            return;
        }
        this.trackingEmitters.add(new TrackingEmitter(this.level, entity, particle));
    }

    /**
     * Same as the two-argument form, but passes an explicit emitter lifetime.
     */
    public void createTrackingEmitter(final Entity entity, final ParticleOptions particle, final int lifeTime) {
        CallbackInfo ci = new CallbackInfo("createTrackingEmitter", true);
        stfuAddEmitter(ci);
        if (ci.isCancelled()) {
            return;
        }
        this.trackingEmitters.add(new TrackingEmitter(this.level, entity, particle, lifeTime));
    }

    /**
     * Three filters run in a fixed order: config and tag exclusion, then per-type toggles, then
     * the global disable flag. The first filter that cancels makes this return null without
     * building anything. A built particle is returned even when add drops or cancels it, so the
     * return value does not show whether the particle was queued.
     */
    public @Nullable Particle createParticle(final ParticleOptions options, final double x, final double y, final double z, final double xa, final double ya, final double za) {
        CallbackInfoReturnable ci = new CallbackInfoReturnable("createParticle", true);
        excludeAndChanceParticles(options, x, y, z, xa, ya, za, ci);
        if (ci.isCancelled()) {
            return (Particle) ci.getReturnValue();
        } else {
            CallbackInfoReturnable ci1 = new CallbackInfoReturnable("createParticle", true);
            sodiumExtraAddParticle(options, x, y, z, xa, ya, za, ci1);
            if (ci1.isCancelled()) {
                return (Particle) ci1.getReturnValue();
            } else {
                CallbackInfoReturnable ci2 = new CallbackInfoReturnable("createParticle", true);
                stfuAddParticleReturnable(options, x, y, z, xa, ya, za, ci2);
                if (ci2.isCancelled()) {
                    return (Particle) ci2.getReturnValue();
                } else {
                    // Reached only when none of the three filters cancelled. The particle is
                    // queued before the blacklist check, so that check marks a particle that is
                    // already queued.
                    Particle particle = this.makeParticle(options, x, y, z, xa, ya, za);
                    if (particle != null) {
                        this.add(particle);
                        CallbackInfoReturnable ci3 = new CallbackInfoReturnable("createParticle", false, particle);
                        setupBlacklist(options, x, y, z, xa, ya, za, ci3);
                        return particle;
                    } else {
                        CallbackInfoReturnable ci3 = new CallbackInfoReturnable("createParticle", false, null);
                        setupBlacklist(options, x, y, z, xa, ya, za, ci3);
                        return null;
                    }
                }
            }
        }
    }

    /**
     * Looks up the provider by the type's numeric registry id. A type with no provider yields
     * null, and the provider itself may also return null.
     */
    private <T extends ParticleOptions> @Nullable Particle makeParticle(final T options, final double x, final double y, final double z, final double xa, final double ya, final double za) {
        ParticleProvider<T> provider = (ParticleProvider) this.resourceManager.getProviders().get(BuiltInRegistries.PARTICLE_TYPE.getId(options.getType()));
        return provider == null ? null : provider.createParticle(options, this.level, x, y, z, xa, ya, za, this.random);
    }

    /**
     * A particle with a limit is queued only while its limit has room. Its count is raised at
     * queue time rather than when it joins a group, so several adds in one tick cannot overshoot.
     * Example: with a limit of 2 and 2 already tracked, the particle is silently dropped. A
     * particle with no limit is always queued unless the disable flag cancels.
     */
    public void add(final Particle p) {
        CallbackInfo ci = new CallbackInfo("add", true);
        stfuAddParticle(ci);
        if (ci.isCancelled()) {
            return;
        }
        Optional<ParticleLimit> limit = p.getParticleLimit();
        if (limit.isPresent()) {
            if (this.hasSpaceInParticleLimit(limit.get())) {
                // The enqueue goes through synchronizeParticleAdds, which holds the static lock so
                // concurrent callers do not interleave on the deque.
                this.synchronizeParticleAdds(this.particlesToAdd, p, os -> {
                    WrapOperationRuntime.checkArgumentCount(os, 2, "[java.util.Queue, java.lang.Object]");
                    return ((Queue) os[0]).add(os[1]);
                });
                this.updateCount(limit.get(), 1);
            }
        } else {
            this.synchronizeParticleAdds(this.particlesToAdd, p, os -> {
                WrapOperationRuntime.checkArgumentCount(os, 2, "[java.util.Queue, java.lang.Object]");
                return ((Queue) os[0]).add(os[1]);
            });
        }
    }

    /**
     * The light cache is reset before the disable check, so it is cleared every tick even while
     * particles are turned off.
     */
    public void tick() {
        this.clearLightCache(null);
        CallbackInfo ci = new CallbackInfo("tick", true);
        stfuTick(ci);
        if (ci.isCancelled()) {
            return;
        }
        // The default path ticks every group in map order. asyncParticleTicking may instead split
        // the groups between worker threads and the calling thread.
        BiConsumer<ParticleRenderType, ParticleGroup<?>> biConsumer = (type, group) -> {
            Profiler.get().push(type.name());
            group.tickParticles();
            Profiler.get().pop();
        };
        this.asyncParticleTicking(this.particles, biConsumer, os -> {
            WrapOperationRuntime.checkArgumentCount(os, 2, "[java.util.Map, java.util.function.BiConsumer]");
            ((Map) os[0]).forEach((BiConsumer) os[1]);
            return null;
        });
        if (!this.trackingEmitters.isEmpty()) {
            // Dead emitters are collected and removed after the loop, because removing from the
            // deque while iterating over it would break the iteration.
            List<TrackingEmitter> removed = Lists.newArrayList();

            for(TrackingEmitter emitter : this.trackingEmitters) {
                emitter.tick();
                if (!emitter.isAlive()) {
                    removed.add(emitter);
                }
            }

            this.trackingEmitters.removeAll(removed);
        }

        // Draining happens after the groups have ticked, so a particle added during this tick gets
        // its first tick next tick. Groups are created on first use, keyed by the particle's
        // getGroup type.
        if (!this.particlesToAdd.isEmpty()) {
            Particle particle;
            while((particle = this.particlesToAdd.poll()) != null) {
                ((ParticleGroup)this.particles.computeIfAbsent(particle.getGroup(), this::createParticleGroup)).add(particle);
            }
        }

    }

    /**
     * The three built-in types get their own group classes. Any other type first tries a
     * registered factory, then falls back to a quad group, which createSpecialRenderer may swap
     * for a sheet-specific renderer. The quad group is built before that check and is discarded
     * when a special renderer wins.
     */
    public final ParticleGroup<?> createParticleGroup(final ParticleRenderType type) {
        if (type == ParticleRenderType.ITEM_PICKUP) {
            return new ItemPickupParticleGroup(this);
        } else if (type == ParticleRenderType.ELDER_GUARDIANS) {
            return new ElderGuardianParticleGroup(this);
        } else if (type == ParticleRenderType.NO_RENDER) {
            return new NoRenderParticleGroup(this);
        } else {
            CallbackInfoReturnable ci = new CallbackInfoReturnable("createParticleGroup", true);
            this.fabricCreateParticleGroup(type, ci);
            if (ci.isCancelled()) {
                return (ParticleGroup) ci.getReturnValue();
            } else {
                QuadParticleGroup group = new QuadParticleGroup(this, type);
                CallbackInfoReturnable ci1 = new CallbackInfoReturnable("createParticleGroup", true, group);
                this.createSpecialRenderer(type, ci1);
                return ci1.isCancelled() ? (ParticleGroup) ci1.getReturnValue() : group;
            }
        }
    }

    /**
     * addTo starts a missing key at 0, so the first +1 stores 1.
     */
    protected void updateCount(final ParticleLimit limit, final int change) {
        this.trackedParticleCounts.addTo(limit, change);
    }

    /**
     * Cancelled when no group exists yet or particles are disabled. Otherwise the view-distance
     * setup runs first, and then each type in RENDER_ORDER with a non-empty group adds one entry
     * to the render state.
     */
    public void extract(final ParticlesRenderState particlesRenderState, final Frustum frustum, final Camera camera, final float partialTickTime) {
        CallbackInfo ci = new CallbackInfo("extract", true);
        stfuRenderParticles(ci);
        if (ci.isCancelled()) {
            return;
        }
        setupViewDistance(particlesRenderState, frustum, camera, partialTickTime, null);

        for(ParticleRenderType particleType : RENDER_ORDER) {
            ParticleGroup<?> particles = this.particles.get(particleType);
            if (particles != null && !particles.isEmpty()) {
                particlesRenderState.add(particles.extractRenderState(frustum, camera, partialTickTime));
            }
        }

    }

    /**
     * Switching levels discards all particles, pending adds, emitters and limit counts along with
     * the old level.
     */
    public void setLevel(final @Nullable ClientLevel level) {
        this.level = level;
        this.clearParticles();
        this.trackingEmitters.clear();
    }

    /**
     * Sums the sizes of live groups only; particles still waiting in particlesToAdd are not
     * counted.
     */
    public String countParticles() {
        return String.valueOf(this.particles.values().stream().mapToInt(ParticleGroup::size).sum());
    }

    /**
     * Example: a limit of 3 with 3 tracked returns false, and with 2 tracked returns true.
     */
    private boolean hasSpaceInParticleLimit(final ParticleLimit limit) {
        return this.trackedParticleCounts.getInt(limit) < limit.limit();
    }

    /**
     * Counts are cleared together with the particles, so every limit starts empty again.
     */
    public void clearParticles() {
        this.particles.clear();
        this.particlesToAdd.clear();
        this.trackingEmitters.clear();
        this.trackedParticleCounts.clear();
    }

    /**
     * Replaces the default quad group only for the two extra sheets. For any other type the return
     * value stays unset and the quad group is kept.
     */
    // @MixinMerged(mixin = "com.zurrtum.create.client.mixin.ParticleEngineMixin", priority = 1000)
    private void createSpecialRenderer(ParticleRenderType textureSheet, CallbackInfoReturnable<ParticleGroup<?>> cir) {
        if (textureSheet == SteamJetParticleRenderer.SHEET) {
            cir.setReturnValue(new SteamJetParticleRenderer(this));
        } else if (textureSheet == CubeParticleRenderer.SHEET) {
            cir.setReturnValue(new CubeParticleRenderer(this));
        }
    }

    /**
     * Wraps the List.of call behind RENDER_ORDER and appends the two extra sheets after the
     * built-in three, so they are extracted last.
     */
    // @MixinMerged(mixin = "com.zurrtum.create.client.mixin.ParticleEngineMixin", priority = 1000)
    private static List appendSpecialSheets(Object e1, Object e2, Object e3, Operation original) {
        List list = (List) original.call(new Object[]{e1, e2, e3});
        // List.of is immutable, so copy before appending the extra sheets
        if (!(list instanceof ArrayList)) {
            list = new ArrayList(list);
        }
        list.add(SteamJetParticleRenderer.SHEET);
        list.add(CubeParticleRenderer.SHEET);
        return list;
    }

    /**
     * Copies RENDER_ORDER into a new ArrayList, so the list exposed by the accessor can be
     * appended to.
     */
    // @MixinMerged(mixin = "net.fabricmc.fabric.mixin.client.particle.ParticleEngineMixin", priority = 1000)
    private static void fabricClassInit(CallbackInfo ci) {
        RENDER_ORDER = new ArrayList(RENDER_ORDER);
    }

    /**
     * A factory registered for the type takes precedence over the default quad group. With no
     * factory the return value stays unset and createParticleGroup continues.
     */
    // @MixinMerged(mixin = "net.fabricmc.fabric.mixin.client.particle.ParticleEngineMixin", priority = 1000)
    private void fabricCreateParticleGroup(ParticleRenderType type, CallbackInfoReturnable<ParticleGroup<?>> cir) {
        Function<ParticleEngine, ParticleGroup<?>> factory = ParticleGroupRegistryImpl.INSTANCE.getFactory(type);
        if (factory != null) {
            cir.setReturnValue(factory.apply(this));
        }

    }

    /**
     * Returns the current map. After the next clearLightCache, a reference taken here points to a
     * map the engine no longer uses.
     */
    // @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineCachedLightMixin", priority = 1000)
    public ConcurrentHashMap particle_core_getCache() {
        return this.cachedLightMap;
    }

    /**
     * Swaps in a new map instead of clearing the old one, so readers that already took the old map
     * keep it unchanged. The new initial capacity equals last tick's entry count; for example, 200
     * entries give a capacity of 200.
     */
    // @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineCachedLightMixin", priority = 1000)
    private void clearLightCache(CallbackInfo ci) {
        int size = this.cachedLightMap.size();
        this.cachedLightMap = new ConcurrentHashMap(size, 0.75F);
    }

    /**
     * Builds a particle through makeParticle without createParticle's filters and without queuing
     * it.
     */
    // @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineCreatorMixin", priority = 1000)
    public Particle particle_core_createSafe(ParticleOptions parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
        return this.particle_core_makeParticle(parameters, x, y, z, velocityX, velocityY, velocityZ);
    }

    /**
     * Writes the static frustum that all instances share.
     */
    // @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineFrustumMixin", priority = 1000)
    public void particle_core_setFrustum(Frustum frustum) {
        cachedFrustum = frustum;
    }

    // @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineFrustumMixin", priority = 1000)
    public Frustum particle_core_getFrustum() {
        return cachedFrustum;
    }

    // @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineFrustumMixin", priority = 1000)
    private void setupBlacklist(ParticleOptions parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ, CallbackInfoReturnable<Particle> cir) {
        Particle particle = cir.getReturnValue();
        if (particle != null) {
            if (PcConfig.INSTANCE.getImpl().shouldBlacklistParticle(parameters.getType())) {
                ((FrustumBlacklisted)particle).particle_core_setBlacklisted();
            }
        }

    }

    /**
     * Checks the global disable setting, then the excluded tag, then shouldSpawnParticle. Each
     * match sets a null return, which cancels the callback; later checks still run but only set
     * null again.
     */
    // @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineTypeMixin", priority = 1000)
    private void excludeAndChanceParticles(ParticleOptions parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ, CallbackInfoReturnable<Particle> cir) {
        if (PcConfig.INSTANCE.getImpl().getDisableParticles().get()) {
            cir.setReturnValue(null);
        }
        if (BuiltInRegistries.PARTICLE_TYPE.wrapAsHolder(parameters.getType()).is(this.tag)) {
            cir.setReturnValue(null);
        }
        if (!PcConfig.INSTANCE.getImpl().shouldSpawnParticle(parameters.getType())) {
            cir.setReturnValue(null);
        }
    }

    /**
     * When the global particle option is off, every particle is rejected. Otherwise a type missing
     * from otherMap is inserted as enabled, so only types stored as false are rejected.
     */
    // @MixinMerged(mixin = "me.flashyreese.mods.sodiumextra.mixin.particle.MixinParticleEngine", priority = 1000)
    public void sodiumExtraAddParticle(ParticleOptions particleOptions, double x, double y, double z, double xa, double ya, double za, CallbackInfoReturnable<Particle> cir) {
        if (SodiumExtraClientMod.options().particleSettings.particles) {
            Identifier particleTypeId = BuiltInRegistries.PARTICLE_TYPE.getKey(particleOptions.getType());
            if (!SodiumExtraClientMod.options().particleSettings.otherMap.computeIfAbsent(particleTypeId, (k) -> true)) {
                cir.setReturnValue(null);
            }
        } else {
            cir.setReturnValue(null);
        }

    }

    /**
     * An empty particles map also cancels, so extraction does no work before the first group
     * exists.
     */
    // @MixinMerged(mixin = "stfu.mixin.rendering.DisableParticles", priority = 1000)
    private void stfuRenderParticles(CallbackInfo ci) {
        if (this.particles.isEmpty() || Config.get().disableParticles) {
            ci.cancel();
        }

    }

    /**
     * While disabled, no group ticks, no emitter advances and particlesToAdd is not drained.
     */
    // @MixinMerged(mixin = "stfu.mixin.rendering.DisableParticles", priority = 1000)
    private void stfuTick(CallbackInfo ci) {
        if (Config.get().disableParticles) {
            ci.cancel();
        }

    }

    /**
     * While disabled, no emitter is created.
     */
    // @MixinMerged(mixin = "stfu.mixin.rendering.DisableParticles", priority = 1000)
    private void stfuAddEmitter(CallbackInfo ci) {
        if (Config.get().disableParticles) {
            ci.cancel();
        }

    }

    /**
     * Blocks direct calls to add as well as the calls made from createParticle.
     */
    // @MixinMerged(mixin = "stfu.mixin.rendering.DisableParticles", priority = 1000)
    private void stfuAddParticle(CallbackInfo ci) {
        if (Config.get().disableParticles) {
            ci.cancel();
        }

    }

    /**
     * Returning null here stops createParticle before makeParticle, so no particle is built at
     * all.
     */
    // @MixinMerged(mixin = "stfu.mixin.rendering.DisableParticles", priority = 1000)
    private void stfuAddParticleReturnable(ParticleOptions parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ, CallbackInfoReturnable<Particle> cir) {
        if (Config.get().disableParticles) {
            cir.setReturnValue(null);
        }

    }

    // @MixinMerged(mixin = "me.thosea.badoptimizations.mixin.MixinParticleManager", priority = 1200)
    private void badOptimizationsOnRender(CallbackInfo ci) {
        if (this.particles.isEmpty()) {
            ci.cancel();
        }

    }

    /**
     * Wraps the backing identity map when the particles field is initialized.
     */
    // @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000)
    private IdentityHashMap setupSynchronizedParticleMap(Operation original) {
        return new SynchronizedIdentityHashMap((IdentityHashMap)original.call(new Object[0]));
    }

    /**
     * Every enqueue locks the same static object, so adds from any instance or thread are
     * serialized.
     */
    // @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000)
    private boolean synchronizeParticleAdds(Queue instance, Object e, Operation original) {
        synchronized(lock) {
            return (Boolean)original.call(new Object[]{instance, e});
        }
    }

    /**
     * With async ticking off, this runs the plain forEach. Otherwise, under the particles map
     * lock, groups larger than 35% of the configured per-sheet maximum tick in parallel while the
     * rest tick on this thread. Example: a maximum of 10000 gives a threshold of 3500, so a group
     * of 4000 goes async and a group of 3000 ticks here. Any exception, including one rethrown
     * from a worker, is logged and turns async ticking off.
     */
    // @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000)
    private void asyncParticleTicking(Map instance, BiConsumer action, Operation original) {
        if (!PcConfig.INSTANCE.getImpl().getAsynchronousTicking().get()) {
            original.call(new Object[]{instance, action});
        } else {
            try {
                Set<Map.Entry<ParticleRenderType, ParticleGroup<?>>> entries = this.particles.entrySet();
                synchronized(this.particles) {
                    List<CompletableFuture<TickResult.Results>> futures = new ArrayList(entries.size());
                    float threshold = 0.35F * PcConfig.INSTANCE.getImpl().getMaxParticlesPerSheet().get();

                    // Pushes a profiler section for every group. The matching pop comes in the
                    // second loop for synchronous groups and after finalization for asynchronous
                    // ones. The second loop's condition is the exact negation of this one, so each
                    // group is handled by exactly one path.
                    for(Map.Entry<ParticleRenderType, ParticleGroup<?>> entry : entries) {
                        Profiler.get().push(entry.getKey().toString());
                        if (!entry.getValue().isEmpty() && threshold < entry.getValue().size()) {
                            futures.add(CompletableFuture.supplyAsync(() -> this.asyncTickParticles(entry.getValue())));
                        }
                    }

                    for(Map.Entry<ParticleRenderType, ParticleGroup<?>> entry : entries) {
                        if (entry.getValue().isEmpty() || threshold >= entry.getValue().size()) {
                            this.syncTickParticles(entry.getValue());
                            Profiler.get().pop();
                        }
                    }

                    // Waits for every worker before finalization, because finalizeParticles
                    // re-ticks failures and removes dead particles from those same groups.
                    CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

                    for(CompletableFuture<TickResult.Results> f : futures) {
                        this.finalizeParticles(f.join());
                        Profiler.get().pop();
                    }

                }
            } catch (Exception e) {
                PcConfig.INSTANCE.getLogger().error("Asynchronous particle ticking may have encountered a concurrency problem; disabling", e);
                PcConfig.INSTANCE.getImpl().getAsynchronousTicking().validateAndSet(false);
            }

        }
    }

    @Unique
    // @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000)
    private void syncTickParticles(ParticleGroup<?> particles) {
        particles.tickParticles();
    }

    @Unique
    // @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000)
    private TickResult.Results asyncTickParticles(ParticleGroup<?> particleCollection) {
        ParticleGroupAccessor particleGroupAccessor = (ParticleGroupAccessor)particleCollection;
        Consumer<Particle> tick = particleGroupAccessor::callTickParticle;
        List<TickResult> results = particleCollection.getAll().parallelStream().map((p) -> this.tickParticleSafe(tick, p)).toList();
        return new TickResult.Results(results, particleCollection);
    }

    @Unique
    // @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000)
    private TickResult tickParticleSafe(Consumer<Particle> tick, Particle particle) {
        try {
            if (unsafeParticles.contains(particle.getClass())) {
                return new TickResult(true, particle);
            }

            tick.accept(particle);
        } catch (ReportedException e) {
            if (e.getCause() != null) {
                String msg = e.getCause().getMessage();
                if (msg != null && (Objects.equals(msg, "Accessing LegacyRandomSource from multiple threads") || msg.contains("ThreadLocalRandom accessed from a different thread"))) {
                    unsafeParticles.add(particle.getClass());
                    return new TickResult(true, particle);
                }

                if (this.checkStackTrace(e.getCause())) {
                    unsafeParticles.add(particle.getClass());
                    return new TickResult(true, particle);
                }
            }

            throw e;
        }

        return new TickResult(false, particle);
    }

    @Unique
    // @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000)
    private boolean checkStackTrace(Throwable e) {
        StackTraceElement[] elements = e.getStackTrace();
        if (elements.length == 0) {
            return false;
        } else {
            String clazz = elements[0].getClassName();
            return clazz.contains("ThreadingDetector") || clazz.contains("CheckedThreadLocalRandom");
        }
    }

    @Unique
    // @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000)
    private void finalizeParticles(TickResult.Results result) {
        int failures = 0;

        for(TickResult tr : result.results()) {
            if (tr.failure()) {
                ++failures;
                ((ParticleGroupAccessor)result.originalCollection()).callTickParticle(tr.particle());
            }
        }

        if (failures > result.originalCollection().getAll().size() * 2 / 3) {
            PcConfig.INSTANCE.getLogger().error("Asynchronous particle ticking encountered issues with over 2/3 of particles; disabling");
            PcConfig.INSTANCE.getImpl().getAsynchronousTicking().validateAndSet(false);
        }

        Iterator<? extends Particle> iterator = result.originalCollection().getAll().iterator();

        while(iterator.hasNext()) {
            Particle particle = iterator.next();
            if (!particle.isAlive()) {
                particle.getParticleLimit().ifPresent((limit) -> this.updateCount(limit, -1));
                iterator.remove();
            }
        }

    }

    /**
     * Only refreshes the configured particle view distance before extraction; the arguments are
     * not read.
     */
    // @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineRenderDistanceMixin", priority = 100000)
    private void setupViewDistance(ParticlesRenderState batch, Frustum frustum, Camera camera, float tickProgress, CallbackInfo ci) {
        PcConfig.INSTANCE.getImpl().setupParticleViewDistance();
    }

    /**
     * Returns the live mutable list, so additions made through it change the order extract uses.
     */
    @Accessor(value = "RENDER_ORDER")
    // @MixinMerged(mixin = "net.fabricmc.fabric.mixin.client.particle.ParticleEngineAccessor", priority = 1000)
    public static List getParticleRenderTypes() {
        return RENDER_ORDER;
    }

    /**
     * Exposes the private makeParticle, which particle_core_createSafe calls.
     */
    @Invoker(value = "makeParticle")
    // @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineCreatorMixin", priority = 1000)
    public Particle particle_core_makeParticle(ParticleOptions options, double x, double y, double z, double xa, double ya, double za) {
        return this.makeParticle(options, x, y, z, xa, ya, za);
    }
}
