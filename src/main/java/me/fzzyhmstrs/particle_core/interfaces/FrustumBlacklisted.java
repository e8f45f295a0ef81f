package me.fzzyhmstrs.particle_core.interfaces;

/**
 * A particle that can be marked to skip frustum culling.
 */
public interface FrustumBlacklisted {
    void particle_core_setBlacklisted();
}
