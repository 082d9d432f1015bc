// Stand-in for Minecraft's BooleanProperty: a true/false block-state property; not the real game.
package net.minecraft.world.level.block.state.properties;

public class BooleanProperty extends Property<Boolean> {
    private BooleanProperty(String name) {
        super(name, Boolean.class);
    }

    public static BooleanProperty m_61465_(String name) { return new BooleanProperty(name); }
}
