package net.minecraft.client.particle;

/**
 * The type of ParticleEngine's static lock monitor.
 */
class ParticleEngineLock {
}
