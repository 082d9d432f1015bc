// Stand-in for Minecraft's SlabBlock: a slab with its type (bottom, top or double); not the real game.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;

public class SlabBlock extends Block {
    public static final EnumProperty<SlabType> f_56353_ = EnumProperty.m_61587_("type", SlabType.class);

    public SlabBlock(Properties properties) {
        super(properties);
        m_49959_(new BlockState(this, Map.of(f_56353_, SlabType.BOTTOM)));
    }
}
