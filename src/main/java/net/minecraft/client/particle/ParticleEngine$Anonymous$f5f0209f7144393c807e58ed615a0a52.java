package net.minecraft.client.particle;

/**
 * The type of ParticleEngine's static lock monitor.
 */
class ParticleEngine$Anonymous$f5f0209f7144393c807e58ed615a0a52 {
}
