// Stand-in for the host game's class of the same name (the host game is not rebuilt here).
package net.minecraft.core.registries;

import net.minecraft.resources.Identifier;

public class Registries {
    public static final Identifier PARTICLE_TYPE = Identifier.fromNamespaceAndPath("minecraft", "particle_type");
}
