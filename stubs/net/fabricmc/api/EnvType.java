// Stand-in for the mod loader's class of the same name (the loader is not rebuilt here).
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
