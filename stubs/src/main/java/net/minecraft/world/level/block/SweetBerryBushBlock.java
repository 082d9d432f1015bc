// Stand-in for Minecraft's SweetBerryBushBlock: a sweet berry bush; not the real game.
package net.minecraft.world.level.block;

public class SweetBerryBushBlock extends BushBlock {
    public SweetBerryBushBlock(Properties properties) {
        super(properties);
    }
}
