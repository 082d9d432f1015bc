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
    /**
     * A full cube here; the game's glass pane is a thin pane block that joins its neighbours.
     */
    public static final Block f_50185_ = register("glass_pane", new Block(Properties.m_284310_().m_60978_(0.3f)));
    public static final Block f_50154_ = register("oak_door", new DoorBlock(Properties.m_284310_().m_60978_(3f), BlockSetType.OAK));
    public static final Block f_50166_ = register("iron_door", new DoorBlock(Properties.m_284310_().m_60978_(5f), BlockSetType.IRON));
    public static final Block f_50192_ = register("oak_fence_gate", new FenceGateBlock(Properties.m_284310_().m_60978_(2f)));
    public static final Block f_50216_ = register("oak_trapdoor", new TrapDoorBlock(Properties.m_284310_().m_60978_(3f), BlockSetType.OAK));
    public static final Block f_50680_ = register("bell", new BellBlock(Properties.m_284310_().m_60978_(5f)));
    public static final Block f_50155_ = register("ladder", new LadderBlock(Properties.m_284310_().m_60910_().m_60978_(0.4f)));
    public static final Block f_50081_ = register("torch", new TorchBlock(Properties.m_284310_().m_60910_()));
    public static final Block f_50086_ = register("oak_stairs", new StairBlock(Properties.m_284310_().m_60978_(2f)));
    /**
     * A plain block here, so nothing is slowed; the game's cobweb makes entities inside it stuck.
     */
    public static final Block f_50033_ = register("cobweb", new Block(Properties.m_284310_().m_60910_().m_60978_(4f)));
    public static final Block f_50450_ = register("magma_block", new MagmaBlock(Properties.m_284310_().m_60978_(0.5f)));
    public static final Block f_50683_ = register("campfire", new CampfireBlock(Properties.m_284310_().m_60978_(2f)));
    /**
     * Built just as the campfire; in the game the soul campfire deals double fire damage and
     * throws no sparks.
     */
    public static final Block f_50684_ = register("soul_campfire", new CampfireBlock(Properties.m_284310_().m_60978_(2f)));
    public static final Block f_50083_ = register("fire", new FireBlock(Properties.m_284310_().m_60910_().m_280170_()));
    /**
     * Built like plain fire here; the game's soul fire is its own block class that survives only
     * on soul soil and soul sand.
     */
    public static final Block f_50084_ = register("soul_fire", new FireBlock(Properties.m_284310_().m_60910_().m_280170_()));
    public static final Block f_49991_ = register("lava", new LiquidBlock(Properties.m_284310_().liquid(Fluids.f_76195_).m_60978_(100f)));
    public static final Block f_50453_ = register("bone_block", new Block(Properties.m_284310_().m_60978_(2f)));
    public static final Block f_50353_ = register("coal_block", new Block(Properties.m_284310_().m_60978_(5f)));
    // Containers and stations a player can open.
    public static final Block f_50087_ = register("chest", new ChestBlock(Properties.m_284310_().m_60978_(2.5f)));
    public static final Block f_50618_ = register("barrel", new BarrelBlock(Properties.m_284310_().m_60978_(2.5f)));
    public static final Block f_50265_ = register("ender_chest", new EnderChestBlock(Properties.m_284310_().m_60978_(22.5f)));
    public static final Block f_50456_ = register("shulker_box", new ShulkerBoxBlock(Properties.m_284310_().m_60978_(2f)));
    public static final Block f_50094_ = register("furnace", new FurnaceBlock(Properties.m_284310_().m_60978_(3.5f)));
    public static final Block f_50322_ = register("anvil", new AnvilBlock(Properties.m_284310_().m_60978_(5f)));
    public static final Block f_50091_ = register("crafting_table", new CraftingTableBlock(Properties.m_284310_().m_60978_(2.5f)));
    // Blocks the mod builds its station hammer and tongs from (the unsure ones under their field names), and oak planks for its crafting dust.
    public static final Block f_50705_ = register("oak_planks", new Block(Properties.m_284310_().m_60978_(2f).flammable()));
    public static final Block f_50075_ = register("iron_block", new Block(Properties.m_284310_().m_60978_(5f)));
    public static final Block f_50721_ = register("f_50721_", new Block(Properties.m_284310_().m_60978_(50f)));
    public static final Block f_50045_ = register("f_50045_", new Block(Properties.m_284310_().m_60978_(2f)));
    public static final Block f_50745_ = register("f_50745_", new Block(Properties.m_284310_().m_60978_(2f)));
    public static final Block f_50074_ = register("f_50074_", new Block(Properties.m_284310_().m_60978_(5f)));
    public static final Block f_50080_ = register("f_50080_", new Block(Properties.m_284310_().m_60978_(5f)));
    public static final Block f_50090_ = register("f_50090_", new Block(Properties.m_284310_().m_60978_(5f)));
    public static final Block f_50268_ = register("f_50268_", new Block(Properties.m_284310_().m_60978_(5f)));
    public static final Block f_50489_ = register("f_50489_", new Block(Properties.m_284310_().m_60978_(5f)));
    public static final Block f_50722_ = register("f_50722_", new Block(Properties.m_284310_().m_60978_(5f)));
    public static final Block f_50723_ = register("f_50723_", new Block(Properties.m_284310_().m_60978_(5f)));
    public static final Block f_50729_ = register("f_50729_", new Block(Properties.m_284310_().m_60978_(5f)));
    /**
     * A plain block with no collision here; the game's powder snow holds up some entities and
     * freezes those inside it.
     */
    public static final Block f_152499_ = register("powder_snow", new Block(Properties.m_284310_().m_60910_().m_60978_(0.25f)));
    // Soft ground that takes footprints; the snow layer is walked through.
    public static final Block f_50125_ = register("snow", new Block(Properties.m_284310_().m_60910_().m_60978_(0.1f)));
    public static final Block f_50127_ = register("snow_block", new Block(Properties.m_284310_().m_60978_(0.2f)));
    /**
     * A full cube here, as is the soul sand below; in the game both have a collision box lower
     * than a full block.
     */
    public static final Block f_220864_ = register("mud", new Block(Properties.m_284310_().m_60978_(0.5f)));
    public static final Block f_50135_ = register("soul_sand", new Block(Properties.m_284310_().m_60978_(0.5f)));
    /**
     * A plain block here, so it never falls; the game's gravel falls when nothing holds it up.
     */
    public static final Block f_49994_ = register("gravel", new Block(Properties.m_284310_().m_60978_(0.6f)));
    public static final Block f_50129_ = register("clay", new Block(Properties.m_284310_().m_60978_(0.6f)));

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, new ResourceLocation(name), block);
    }
}
