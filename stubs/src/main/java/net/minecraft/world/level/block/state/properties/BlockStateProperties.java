// Stand-in for Minecraft's BlockStateProperties: only the properties this mod reads; not the real game.
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
    public static final BooleanProperty f_61446_ = BooleanProperty.m_61465_("open");
    public static final BooleanProperty f_61443_ = BooleanProperty.m_61465_("lit");
    public static final DirectionProperty FACING = DirectionProperty.m_156949_("facing");
    /** A facing that is never up or down. */
    public static final DirectionProperty HORIZONTAL_FACING = DirectionProperty.m_156949_("facing");
    public static final DirectionProperty f_61374_ = HORIZONTAL_FACING;
}
