// Stand-in for Minecraft's ButtonBlock: only what this mod calls; not the real game.
package net.minecraft.world.level.block;

public class ButtonBlock extends Block {
    public ButtonBlock(Properties properties) {
        super(properties);
    }
}
