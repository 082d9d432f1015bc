package net.evviria.recrafted.glider;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Recrafted's own glider. Its open state is a simple NBT flag; open/close is driven from
 * {@link net.evviria.recrafted.moves.GliderServer}. Works in either hand.
 */
public class GliderItem extends Item implements DyeableLeatherItem {
    public static final int DURABILITY = 432;
    public static final int DEFAULT_COLOR = 12728623;
    private static final String OPEN = "RecraftedGliding";

    public GliderItem(Properties props) {
        super(props);
    }

    public static boolean isOpen(ItemStack stack) {
        CompoundTag t = stack.m_41783_();
        return t != null && t.m_128471_(OPEN);
    }

    public static void setOpen(ItemStack stack, boolean open) {
        // Opening always creates the tag if needed; closing only removes the flag, and only when
        // it is present.
        if (open) {
            stack.m_41784_().m_128379_(OPEN, true);
        } else if (stack.m_41783_() != null && stack.m_41783_().m_128441_(OPEN)) {
            stack.m_41783_().m_128473_(OPEN);
            if (stack.m_41783_().m_128456_()) stack.m_41751_(null); // keep the ItemStack tag-free when closed
        }
    }

    /** True while the glider still has durability left (i.e. it can be opened). */
    public static boolean usable(ItemStack stack) {
        // A stack is usable while m_41773_ stays below m_41776_ minus one. With a maximum of 432,
        // the last usable value is 430, so the glider stops being usable one step before its
        // maximum.
        return stack.m_41773_() < stack.m_41776_() - 1;
    }

    /** True when this is a glider that can no longer be used. */
    public static boolean isBroken(ItemStack stack) {
        return stack != null && !stack.m_41619_()
                && stack.m_41720_() instanceof GliderItem && !usable(stack);
    }

    // Dyeable: tag.display.color, falling back to the default color when never dyed.
    @Override
    public int m_41121_(ItemStack stack) {
        CompoundTag t = stack.m_41737_("display"); // read-only peek; null when never dyed
        return (t != null && t.m_128425_("color", 99)) ? t.m_128451_("color") : DEFAULT_COLOR;
    }

    @Override
    public boolean m_6832_(ItemStack stack, ItemStack repair) {
        return repair.m_150930_(Items.f_42454_) || repair.m_150930_(Items.f_42714_);
    }

    @Override
    public int m_6473_() {
        return 12;
    }

    // An open glider stays open only while it is the live gliding stack in one of the player's
    // hands; any other copy is closed.
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity e, int slot, boolean selected) {
        // This runs only on the server, and a closed stack needs no work.
        if (level.f_46443_ || !isOpen(stack)) return;
        // Every check compares by identity. A copy that is equal but is a different object, such
        // as a stack left open in another slot, fails the check and gets closed.
        boolean gliding = e instanceof net.minecraft.server.level.ServerPlayer sp
                && net.evviria.recrafted.moves.GliderServer.isGliding(sp)
                && (sp.m_21205_() == stack || sp.m_21206_() == stack)
                && net.evviria.recrafted.glider.Gliders.getOwnGliderStack(sp) == stack;
        if (!gliding) setOpen(stack, false);
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // The animation plays when the slot changed or when m_41656_ reports the two stacks as
        // differing.
        return slotChanged || !ItemStack.m_41656_(oldStack, newStack);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tip, TooltipFlag flag) {
        // Keys come from the player's current binds on the client, so rebinding shows.
        tip.add(Component.m_237110_("item.recrafted_moves.glider.tip.open", key(0)).m_130940_(ChatFormatting.GRAY));
        tip.add(Component.m_237110_("item.recrafted_moves.glider.tip.fold", key(1)).m_130940_(ChatFormatting.GRAY));
        tip.add(Component.m_237115_("item.recrafted_moves.glider.tip.updraft").m_130940_(ChatFormatting.GRAY));
        tip.add(Component.m_237115_("item.recrafted_moves.glider.tip.stamina").m_130940_(ChatFormatting.DARK_GRAY));
        // The broken line uses the same usable test that blocks opening.
        if (!usable(stack))
            tip.add(Component.m_237115_("item.recrafted_moves.glider.tip.broken").m_130940_(ChatFormatting.RED));
    }

    // Dist-safe key resolve: only the CLIENT branch ever names client classes (never loaded on a
    // dedicated server). 0 = vanilla jump bind, 1 = sneak bind.
    private static Component key(int which) {
        // The environment is checked before ClientKeys is ever referenced, so the nested class and
        // the client types it names are never loaded on a dedicated server.
        if (net.minecraftforge.fml.loading.FMLEnvironment.dist.isClient()) return ClientKeys.key(which);
        // Outside the client, fixed labels stand in for the binds.
        return Component.m_237113_(which == 0 ? "Space" : "Shift");
    }

    /**
     * This is kept in its own class so that its client-only references are resolved only when it
     * is first used.
     */
    private static final class ClientKeys {
        static Component key(int which) {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
            return (which == 0 ? mc.f_91066_.f_92089_ : mc.f_91066_.f_92090_)
                    .m_90863_().m_6881_().m_130940_(ChatFormatting.YELLOW);
        }
    }
}
