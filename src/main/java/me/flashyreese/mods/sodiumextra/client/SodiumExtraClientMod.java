package me.flashyreese.mods.sodiumextra.client;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Holds sodium-extra's options.
 */
public class SodiumExtraClientMod {
    private static final Options OPTIONS = new Options();

    public static Options options() {
        return OPTIONS;
    }

    public static class Options {
        public final ParticleSettings particleSettings = new ParticleSettings();
    }

    public static class ParticleSettings {
        /**
         * Global switch: false rejects every particle.
         */
        public boolean particles = true;
        /**
         * Per-type switch, keyed by the type's registry key.
         */
        public final Map<Identifier, Boolean> otherMap = Collections.synchronizedMap(new HashMap<>());
    }
}
