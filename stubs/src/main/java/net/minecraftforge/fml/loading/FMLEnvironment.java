// Stand-in for Forge's FMLEnvironment: the side this process runs as, set by the start; not the real game.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
}
