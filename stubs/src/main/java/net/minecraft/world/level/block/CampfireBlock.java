// Stand-in for Minecraft's CampfireBlock: a campfire that may be lit; not the real game.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class CampfireBlock extends Block {
    public static final BooleanProperty f_51227_ = BlockStateProperties.f_61443_;
    public static final BooleanProperty f_51228_ = BooleanProperty.m_61465_("signal_fire");

    public CampfireBlock(Properties properties) {
        super(properties);
        // Unlike the game's campfire, this default state has no facing or waterlogged property.
        m_49959_(new BlockState(this, Map.of(BlockStateProperties.f_61443_, true, f_51228_, false)));
    }

    public static boolean m_51319_(BlockState state) {
        return state.m_60734_() instanceof CampfireBlock && state.m_61143_(f_51227_);
    }
}
