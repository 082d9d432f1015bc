// Stand-in for Minecraft's BrewingStandBlock: only the type and its three bottle flags here; not the real game.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class BrewingStandBlock extends Block {
    public static final BooleanProperty[] f_50905_ = { BooleanProperty.m_61465_("has_bottle_0"),
            BooleanProperty.m_61465_("has_bottle_1"), BooleanProperty.m_61465_("has_bottle_2") };

    public BrewingStandBlock(Properties properties) {
        super(properties);
        m_49959_(new BlockState(this, Map.of(f_50905_[0], false, f_50905_[1], false, f_50905_[2], false)));
    }
}
