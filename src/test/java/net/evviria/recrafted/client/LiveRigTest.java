/*
 * Checks LiveRig as PlayerMotion holds it on the client. One test reads the ground probes that
 * report floor height ahead of each foot. The other checks LiveRig.fit, which trades a slash for a
 * thrust when a block stands where the swing would start, and only while the crosshair rests on a
 * mob. Each test places one block in the shared world and clears it again in a finally block.
 */
package net.evviria.recrafted.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.EntityHitResult;

/** The live rig as PlayerMotion holds it: ground probes for the feet, and the blade that meets a wall. */
class LiveRigTest {
    @BeforeAll
    static void start() {
        Game.start();
    }

    @Test
    void theGroundProbesReadAStepAheadOfBothFeet() {
        Game.player();
        BlockPos step = new BlockPos(0, 1, 1);
        // A new slab instance with default properties gives a half-block step, 0.5 high, one block
        // ahead of the spawn.
        Game.start().level.m_7731_(step, new SlabBlock(BlockBehaviour.Properties.m_284310_()).m_49966_(), 3);
        try {
            // Eight ticks standing still let the rig settle with ground IK fully weighted.
            Game.ticks(8);
            LiveRig rig = PlayerMotion.of(Minecraft.m_91087_().f_91074_).rig;
            assertEquals(1f, rig.groundWeight(), 0.01f, "standing: ground IK on");
            for (boolean left : new boolean[] {false, true}) {
                // Both feet are checked: the step's near edge at z 1 is 0.5 ahead of the spawn's z
                // 0.5, so probes short of it read 0 and probes past it read the slab's 0.5.
                assertEquals(0f, rig.groundUnder(left, 3), 0.01f, "level under the foot");
                assertEquals(0f, rig.groundUnder(left, 5), 0.01f, "0.4 ahead: still the floor");
                assertEquals(0.5f, rig.groundUnder(left, 6), 0.01f, "0.6 ahead: on the half-block step");
            }
        } finally {
            Game.start().level.m_7731_(step, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void aSlashThatWouldMeetAWallBeforeContactBecomesAThrust() {
        Game.player();
        Minecraft mc = Minecraft.m_91087_();
        LivingEntity z = Game.zombieAhead(2);
        BlockPos wall = new BlockPos(-1, 2, 0); // at the right shoulder, where a right-hand slash starts
        // fit only changes our own swing while aiming at a mob, so the crosshair is pointed at the
        // zombie first.
        mc.f_91077_ = new EntityHitResult(z, z.m_20182_());
        // With no block in the way, move 0 comes back unchanged.
        assertEquals(0, LiveRig.fit(mc.f_91074_, (byte) 0, false), "open air: the slash stays");
        Game.start().level.m_7731_(wall, Blocks.f_50069_.m_49966_(), 3);
        try {
            // The block at the right shoulder would be struck before the zombie, so the slash is
            // returned as move 5.
            assertEquals(5, LiveRig.fit(mc.f_91074_, (byte) 0, false));
            assertEquals(3, LiveRig.fit(mc.f_91074_, (byte) 3, false), "only slashes and chops are fitted");
            mc.f_91077_ = null;
            assertEquals(0, LiveRig.fit(mc.f_91074_, (byte) 0, false), "our own swing is only fitted while aiming at a mob");
        } finally {
            Game.start().level.m_7731_(wall, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
