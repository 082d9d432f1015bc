/*
 * Checks two archery rules through the game's event bus and damage handling. loose() posts an
 * ArrowLooseEvent with a chosen draw, reads the charge the listeners leave, then fires a new
 * arrow. arrowAt() hits the entity from Game.zombieAhead with an arrow damage source at a chosen
 * height and returns the health it lost.
 */
package net.evviria.recrafted.moves;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.evviria.recrafted.MovesConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;

/** Bow focus and headshots as the start joins them. */
class ArcheryTest {
    @BeforeAll
    static void start() {
        Game.start();
    }

    /** The player lets go after a draw of the given ticks; returns the charge the listeners leave, and shoots the arrow. */
    private static int loose(ServerPlayer p, ItemStack bow, int draw, Arrow[] shot) {
        ArrowLooseEvent e = new ArrowLooseEvent(p, bow, p.m_9236_(), draw, true);
        MinecraftForge.EVENT_BUS.post(e);
        shot[0] = new Arrow(p.m_9236_(), p);
        p.m_9236_().m_7967_(shot[0]);
        return e.getCharge();
    }

    @Test
    void aShortDrawInAerialAimIsAFullDrawWithACriticalFocusArrow() {
        ServerPlayer p = Game.player();
        ItemStack bow = new ItemStack(new BowItem(new Item.Properties()));
        p.m_21008_(InteractionHand.MAIN_HAND, bow);
        Arrow[] shot = new Arrow[1];
        assertEquals(5, loose(p, bow, 5, shot), "on the ground a draw stays as drawn");
        assertFalse(shot[0].m_36792_());

        p.m_7678_(0.5, 12, 0.5, 0, 0);
        Game.ticks(2);
        Minecraft.m_91087_().f_91074_.m_6672_(InteractionHand.MAIN_HAND);
        // The client's action reaches the server some ticks later, so this waits up to four ticks
        // for parkour state 7.
        for (int i = 0; i < 4 && MoveServer.state(p).parkour != 7; i++) Game.ticks(1);
        assertEquals(7, MoveServer.state(p).parkour, "the client's aerial aim reached the server");
        // In that state a draw of 5 comes back as 20, while 2 stays 2 and 25 stays 25, so only a
        // short draw between those is raised to a full one.
        assertEquals(20, loose(p, bow, 5, shot));
        assertTrue(shot[0].m_36792_());
        assertTrue(shot[0].getPersistentData().m_128471_(Archery.FOCUS));
        assertEquals(2, loose(p, bow, 2, shot), "a twitch is no draw");
        assertEquals(25, loose(p, bow, 25, shot));

        Minecraft.m_91087_().f_91074_.m_5810_();
        p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        Game.player();
    }

    /** Health an arrow at the given height takes from a fresh zombie, for 4 damage. */
    private static float arrowAt(ServerPlayer p, double y) {
        LivingEntity z = Game.zombieAhead(3);
        Arrow a = new Arrow(p.m_9236_(), p);
        // Same x as the target, 0.3 short of its z, at the requested height y.
        a.m_6034_(z.m_20185_(), y, z.m_20189_() - 0.3);
        z.m_6469_(new DamageSource(new DamageType(new ResourceLocation("arrow")), a, p), 4);
        z.m_146870_();
        // Health is read after the call; the drop from max health is the damage dealt after any
        // multiplier.
        return z.m_21233_() - z.m_21223_();
    }

    @Test
    void anArrowInTheTopQuarterIsAHeadshot() {
        ServerPlayer p = Game.player();
        double feet = 1;
        // With the feet at y 1, the top quarter of the 1.95 used here starts 1.95 × 0.75 = 1.4625
        // above the feet, and 4 damage × 1.5 gives 6. The next case sits 0.04 under that line and
        // is still expected to count, while 1.2 is plain body.
        assertEquals(6, arrowAt(p, feet + 1.7), 1e-4, "x1.5 in the head");
        assertEquals(6, arrowAt(p, feet + 1.95 * 0.75 - 0.04), 1e-4, "just under the line still counts");
        assertEquals(4, arrowAt(p, feet + 1.2), 1e-4, "the body takes plain damage");
        MovesConfig.HEADSHOTS.set(false);
        // finally puts the setting back on so later tests keep headshots.
        try {
            assertEquals(4, arrowAt(p, feet + 1.7), 1e-4, "headshots switched off");
        } finally {
            MovesConfig.HEADSHOTS.set(true);
        }
    }
}
