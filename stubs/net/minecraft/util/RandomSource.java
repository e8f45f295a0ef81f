// Stand-in for the host game's class of the same name (the host game is not rebuilt here).
package net.minecraft.util;

import java.util.Random;

public class RandomSource extends Random {
    public static RandomSource create() {
        return new RandomSource();
    }
}
