// Stand-in for Minecraft's Blocks: a few vanilla blocks to build test worlds with; not the real game.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.Fluids;

public class Blocks {
    public static final Block f_50016_ = register("air", new Block(Properties.m_284310_().m_60996_()));
    public static final Block f_50069_ = register("stone", new Block(Properties.m_284310_().m_60978_(1.5f)));
    public static final Block f_50034_ = register("grass", new BushBlock(Properties.m_284310_().m_60910_().m_280170_()));
    public static final Block f_49990_ = register("water", new LiquidBlock(Properties.m_284310_().liquid(Fluids.f_76193_).m_60978_(100f)));
    public static final Block f_50058_ = register("glass", new Block(Properties.m_284310_().m_60978_(0.3f)));
    public static final Block f_50185_ = register("glass_pane", new Block(Properties.m_284310_().m_60978_(0.3f)));
    public static final Block f_50154_ = register("oak_door", new DoorBlock(Properties.m_284310_().m_60978_(3f), BlockSetType.OAK));
    public static final Block f_50166_ = register("iron_door", new DoorBlock(Properties.m_284310_().m_60978_(5f), BlockSetType.IRON));
    public static final Block f_50192_ = register("oak_fence_gate", new FenceGateBlock(Properties.m_284310_().m_60978_(2f)));
    public static final Block f_50216_ = register("oak_trapdoor", new TrapDoorBlock(Properties.m_284310_().m_60978_(3f), BlockSetType.OAK));
    public static final Block f_50680_ = register("bell", new BellBlock(Properties.m_284310_().m_60978_(5f)));
    public static final Block f_50155_ = register("ladder", new LadderBlock(Properties.m_284310_().m_60910_().m_60978_(0.4f)));
    public static final Block f_50081_ = register("torch", new TorchBlock(Properties.m_284310_().m_60910_()));

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, new ResourceLocation(name), block);
    }
}
