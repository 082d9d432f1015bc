// Stand-in for Minecraft's CauldronInteraction: what using an item on a filled cauldron does; not the real game.
package net.minecraft.core.cauldron;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public interface CauldronInteraction {
    /** The water cauldron's rules by item. */
    Map<Item, CauldronInteraction> f_175607_ = new HashMap<>();

    /** Washes the dye off a dyed item (the stand-in's cauldron keeps its water). */
    CauldronInteraction f_175615_ = (state, level, pos, player, hand, stack) -> {
        if (!(stack.m_41720_() instanceof DyeableLeatherItem d) || !d.m_41113_(stack)) return InteractionResult.PASS;
        if (!level.f_46443_) d.m_41123_(stack);
        return level.f_46443_ ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    };

    InteractionResult m_175710_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, ItemStack stack);
}
