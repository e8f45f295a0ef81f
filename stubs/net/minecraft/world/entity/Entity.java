// Stand-in for the host game's class of the same name (the host game is not rebuilt here).
package net.minecraft.world.entity;

public class Entity {
    private final double x;
    private final double y;
    private final double z;

    public Entity(final double x, final double y, final double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public double getZ() {
        return this.z;
    }
}
