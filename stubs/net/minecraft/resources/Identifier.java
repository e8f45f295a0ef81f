// Stand-in for the host game's class of the same name (the host game is not rebuilt here).
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public static Identifier fromNamespaceAndPath(final String namespace, final String path) {
        return new Identifier(namespace, path);
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }
}
