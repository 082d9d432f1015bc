// Stand-in for Minecraft's TrapDoorBlock: a trapdoor with an OPEN property; not the real game.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockSetType;

public class TrapDoorBlock extends OpenableBlock {
    public TrapDoorBlock(Properties properties, BlockSetType type) {
        super(properties);
    }
}
