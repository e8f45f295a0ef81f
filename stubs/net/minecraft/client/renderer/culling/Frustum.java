// Stand-in for the host game's class of the same name (the host game is not rebuilt here).
package net.minecraft.client.renderer.culling;

public class Frustum {
}
