// Stand-in for Minecraft's EnchantmentTableBlock: only the type here; not the real game.
package net.minecraft.world.level.block;

public class EnchantmentTableBlock extends Block {
    public EnchantmentTableBlock(Properties properties) {
        super(properties);
    }
}
