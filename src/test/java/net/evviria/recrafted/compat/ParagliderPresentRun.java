package net.evviria.recrafted.compat;

import java.util.HashMap;
import java.util.Map;

import net.evviria.recrafted.Game;
import net.evviria.recrafted.MovesItems;
import net.evviria.recrafted.moves.GliderServer;
import net.evviria.recrafted.moves.MoveServer;
import net.evviria.recrafted.moves.Moves;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;
import tictim.paraglider.api.item.Paraglider;
import tictim.paraglider.api.stamina.Stamina;

/**
 * The game with Paraglider's stand-in reported present before the mod starts. ParagliderTest runs it in a class loader of
 * its own, since ParagliderCompat reads the mod list once; it answers in plain values.
 */
public final class ParagliderPresentRun {
    /** A paraglider item as Paraglider's own: its open flag in the tag. */
    static final class TestParaglider extends Item implements Paraglider {
        TestParaglider() {
            super(new Item.Properties());
        }

        @Override public boolean isParagliding(ItemStack stack) { return stack.m_41783_() != null && stack.m_41783_().m_128471_("Paragliding"); }
        @Override public void setParagliding(ItemStack stack, boolean on) { stack.m_41784_().m_128379_("Paragliding", on); }
    }

    private ParagliderPresentRun() {}

    public static Map<String, Object> run() {
        ModList.get().add(ParagliderCompat.MOD_ID);
        Game.start();
        Map<String, Object> out = new HashMap<>();
        ServerPlayer p = Game.player();
        out.put("loaded", ParagliderCompat.isLoaded());
        out.put("uses", ParagliderCompat.usesParagliderStamina(p));

        // A glide's stamina is taken from Paraglider's wheel, and an empty wheel folds the glider.
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MovesItems.GLIDER.get()));
        p.m_7678_(0.5, 20, 0.5, 0, 0);
        Game.ticks(30);
        out.put("gliding", GliderServer.isGliding(p));
        out.put("wheel", Stamina.get(p).stamina());
        out.put("percent", ParagliderCompat.toRecraftedPercent(p));
        Stamina.get(p).takeStamina(Stamina.get(p).stamina(), false, true);
        Game.ticks(1);
        out.put("foldedEmpty", !GliderServer.isGliding(p));
        out.put("foldSent", Game.received(p, MovePackets.Glide.class).contains(new MovePackets.Glide(false)));

        // The plug-in's branch: a running Recrafted move takes the player out of paragliding.
        p = Game.player();
        ParagliderCompat.refillInternalStamina(p);
        ItemStack pg = new ItemStack(new TestParaglider());
        p.m_21008_(InteractionHand.MAIN_HAND, pg);
        p.m_7678_(0.5, 20, 0.5, 0, 0);
        Game.ticks(10);
        out.put("paragliding", ParagliderCompat.isParagliding(p));
        MovesNetwork.toServer(new MovePackets.Intent(Moves.I_KICK, Moves.DIR_FWD, Moves.JUMP_KICK));
        Game.ticks(1);
        out.put("moving", MoveServer.hasActiveMoveOrWallSlide(p));
        out.put("paraglidingDuringMove", ParagliderCompat.isParagliding(p));
        out.put("itemOpenDuringMove", ((Paraglider) pg.m_41720_()).isParagliding(pg));
        p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);

        // A kick's cost is taken from the wheel; the mod's own pool keeps what it had.
        p = Game.player();
        ParagliderCompat.refillInternalStamina(p);
        MovesNetwork.toServer(new MovePackets.Intent(Moves.I_KICK, Moves.DIR_FWD, Moves.KICK));
        Game.ticks(2);
        out.put("kickWheel", Stamina.get(p).stamina());
        out.put("kickPool", Game.received(p, MovePackets.Sync.class).get(0).stamina());
        return out;
    }
}
