// Stand-in for Minecraft's BlockTags: only the tags this mod reads; not the real game.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class BlockTags {
    public static final TagKey<Block> f_13076_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("fire"));
    public static final TagKey<Block> f_13087_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("campfires"));
    // Foliage the stealth cover counts, named by their field.
    public static final TagKey<Block> f_13041_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("f_13041_"));
    public static final TagKey<Block> f_278411_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("f_278411_"));
    public static final TagKey<Block> f_13029_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("sand"));
}
