// Stand-in for Minecraft's BlockStateProperties: only the properties this mod reads; not the real game.
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
    public static final BooleanProperty f_61446_ = BooleanProperty.m_61465_("open");
}
