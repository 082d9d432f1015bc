// Stand-in for Forge's LogicalSide: client or server logic; not the real game.
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT, SERVER;

    public boolean isClient() { return this == CLIENT; }
}
