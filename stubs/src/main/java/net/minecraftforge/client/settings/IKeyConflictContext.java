// Stand-in for Forge's IKeyConflictContext: when a key mapping is live; not the real game.
package net.minecraftforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();
}
