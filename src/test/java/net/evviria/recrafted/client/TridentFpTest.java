/*
 * Checks first-person trident drawing. TridentFp.wants must pick a trident and not a sword, and a
 * couple of game ticks then run the hand pass with the trident held. TridentFp.frame is read
 * directly at the start and end of a draw for its tilt and its grip point.
 */
package net.evviria.recrafted.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

class TridentFpTest {
    @BeforeAll
    static void start() {
        Game.start();
    }

    @AfterEach
    void tidy() {
        LockOnTest.tidy();
    }

    static float elevation(float useT) {
        // m[5] is read as the sine of the tilt, so asin then toDegrees turns it into an angle;
        // useT of 0 and of FULL_TICKS give the two ends of the draw.
        float[] m = TridentFp.frame(new float[3], false, 0f, useT);
        return (float) Math.toDegrees(Math.asin(m[5]));   // the barrel's upward tilt
    }

    @Test
    void aHeldTridentIsDrawnByItsOwnPassFromCarryToDrawn() {
        LocalPlayer p = LockOnTest.fresh();
        ItemStack trident = new ItemStack(new TridentItem(new Item.Properties()));
        Game.start().player.m_8061_(EquipmentSlot.MAINHAND, trident);
        Minecraft mc = Minecraft.m_91087_();
        assertTrue(TridentFp.wants(mc, p, trident));
        assertFalse(TridentFp.wants(mc, p, new ItemStack(new SwordItem(new Item.Properties()))));
        Game.ticks(2);   // the hand pass draws it without falling back

        assertEquals(TridentFp.ELEV_CARRY, elevation(0), 1e-3f, "carried tilted back");
        assertEquals(TridentFp.ELEV_DRAWN, elevation(TridentFp.FULL_TICKS), 1e-3f, "level once fully drawn");
        float[] fist = TridentFp.fist(TridentFp.frame(new float[3], false, 0f, 0f));
        assertArrayEquals(TridentFp.CARRY, fist, 1e-5f, "the grip sits at the carry point");
    }
}
