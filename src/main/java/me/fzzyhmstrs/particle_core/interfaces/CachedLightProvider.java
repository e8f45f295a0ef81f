package me.fzzyhmstrs.particle_core.interfaces;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives particles the light values cached during the current tick.
 */
public interface CachedLightProvider {
    ConcurrentHashMap particle_core_getCache();
}
