// Stand-in for Forge's EffectiveSide: the logical side of the running thread; the stand-in's client and server share one thread, so it is the server's; not the real game.
package net.minecraftforge.fml.util.thread;

import net.minecraftforge.fml.LogicalSide;

public class EffectiveSide {
    public static LogicalSide get() { return LogicalSide.SERVER; }
}
