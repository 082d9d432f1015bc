// Stand-in for Minecraft's PreparableReloadListener: something a data-pack reload runs; not the real game.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** Host: one reload over the given packs. */
    default void standInReload(ResourceManager manager) {}
}
