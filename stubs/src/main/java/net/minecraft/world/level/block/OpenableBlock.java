// Stand-in helper for the doors, gates and trapdoors of Minecraft: an OPEN property, passable while open; not the real game.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class OpenableBlock extends Block {
    protected OpenableBlock(Properties properties) {
        super(properties);
        m_49959_(new BlockState(this, Map.of(BlockStateProperties.f_61446_, false)));
    }

    @Override
    protected VoxelShape collisionShape(BlockState state) {
        return state.m_61143_(BlockStateProperties.f_61446_) ? Shapes.m_83040_() : super.collisionShape(state);
    }
}
