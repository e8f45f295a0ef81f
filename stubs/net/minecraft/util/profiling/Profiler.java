// Stand-in for the host game's class of the same name (the host game is not rebuilt here).
// Sections are accepted and not timed.
package net.minecraft.util.profiling;

public class Profiler {
    private static final Profiler INSTANCE = new Profiler();

    public static Profiler get() {
        return INSTANCE;
    }

    public void push(final String name) {
    }

    public void pop() {
    }
}
