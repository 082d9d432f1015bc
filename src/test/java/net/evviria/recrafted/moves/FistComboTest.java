/*
 * Checks the bare-fist chain two ways: by punching a zombie four times through the server tick
 * loop and comparing each beat's damage and push, and by calling FistCombo.next directly with the
 * current beat, the tick of the last swing, the current tick and the swing's charge.
 */
package net.evviria.recrafted.moves;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** The bare-fist chain as the start joins it, and its beat rules. */
class FistComboTest {
    @BeforeAll
    static void start() {
        Game.start();
    }

    @Test
    void theFourthUnarmedBeatIsTheFinisher() {
        ServerPlayer p = Game.barehanded();
        LivingEntity z = Game.zombieAhead(1.5);
        z.f_20885_ = 180; // it sees the punches coming: no sneak-attack bonus
        int xp = MoveProgression.getXp(p, MoveProgression.ATTR_BOXING);
        float[] taken = new float[4];
        double[] pushed = new double[4];
        for (int beat = 0; beat < 4; beat++) {
            // Past the hurt cooldown, inside the chain's window, fully charged.
            Game.ticks(12);
            // Position and velocity are reset before each punch, so pushed[beat] holds only that
            // punch's knockback along z.
            z.m_6034_(0.5, 1, 2);
            z.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
            float before = z.m_21223_();
            p.m_5706_(z);
            taken[beat] = before - z.m_21223_();
            pushed[beat] = z.m_20184_().f_82481_;
        }
        // Index 3 is the fourth punch, the finisher; comparing it with beat 2 isolates its 1.5x
        // multiplier.
        assertEquals(taken[2] * 1.5f, taken[3], 1e-4, "the finisher hits x1.5");
        assertEquals(taken[0], taken[2], 1e-4, "the beats before it hit alike");
        assertEquals(z.m_19879_(), FistComboServer.lastFinisherTarget);
        assertTrue(pushed[3] > pushed[2] + 0.2, "and knocks back harder: " + pushed[2] + " -> " + pushed[3]);
        assertTrue(MoveProgression.getXp(p, MoveProgression.ATTR_BOXING) > xp, "boxing XP");
    }

    @Test
    void beatsClimbOnlyWithChargedSwingsInsideTheWindow() {
        // From beat 0 with a long-past swing the chain starts at 1; a 20-tick gap (100 to 120)
        // climbs from 2 to 3, while a 26-tick gap restarts it at 1.
        assertEquals(1, FistCombo.next(0, -1000, 100, 1f));
        assertEquals(3, FistCombo.next(2, 100, 120, 1f));
        assertEquals(1, FistCombo.next(2, 100, 126, 1f), "too slow: the chain starts over");
        // A half-charged swing resets the chain to 0 rather than 1.
        assertEquals(0, FistCombo.next(2, 100, 105, 0.5f), "a weak swing breaks it");
        assertEquals(1, FistCombo.next(4, 100, 105, 1f), "no fifth beat");
        // Beat 4 is the finisher and beat 2 is an off-hand swing, while beat 3 is not.
        assertTrue(FistCombo.finisher(4) && FistCombo.offHand(2) && !FistCombo.offHand(3));
    }
}
