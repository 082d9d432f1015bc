// Stand-in for Minecraft's DirectionProperty: a block-state property holding a facing; not the real game.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class DirectionProperty extends EnumProperty<Direction> {
    private DirectionProperty(String name) {
        super(name, Direction.class);
    }

    public static DirectionProperty m_156949_(String name) { return new DirectionProperty(name); }
}
