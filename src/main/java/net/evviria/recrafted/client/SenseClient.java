/*
 * While the local player crouches motionless on the ground, pulses fire at most every AGAIN ticks
 * and outline every Enemy living entity that is moving or within NEAR. Each outline lasts SHOW
 * ticks, and later pulses refresh it. tick must run once per client tick with a rising tick count:
 * it advances the stillness counter, may call pulse, then sweeps SHOWN, the shared map of outlined
 * ids, unmarking entities that have expired, died or gone. mark and unmark pair the glow flag with
 * membership in one red team, and unmark returns the glow to the state it had before.
 */
package net.evviria.recrafted.client;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.evviria.recrafted.MovesSounds;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

// The crouched-stand sense pulse: while the player holds still, each enemy in range that is
// moving (or is simply close) takes a red outline for a while. Client only: the outline is the
// entity's glowing flag, set reflectively, plus a red scoreboard team for its colour. Everything
// is undone when the ping ends or the gate closes.
public final class SenseClient {
    static final int LISTEN = 20; // still this long (crouched, on ground, not riding) before it starts

    static final int SHOW = 140; // how long one ping stays lit (7s)
    static final int AGAIN = 70; // min gap between pulses
    static final int LET_GO = 60; // after moving again, live pings fade out within this
    static final int REST = 80; // pause after moving before the next pulse may start
    static final double RANGE = 20.0, NEAR = 7.0; // hearing range; within NEAR even still enemies are sensed

    private SenseClient() {}

    private static final String TEAM = "rcm_sense";
    private static Method setFlag; // cached reflective access to Entity's shared-flag setter
    private static boolean flagTried;
    /**
     * still counts consecutive still ticks, nextAt is the earliest tick for another pulse, and
     * restUntil blocks pulses for a while after the player moves again.
     */
    private static int still, nextAt, restUntil;

    // id → {showUntilTick, wasGlowingBefore}
    private static final Map<Integer, int[]> SHOWN = new HashMap<>();
    private static ClientLevel teamLevel;

    static int pulses, outlined; // counters: pulses fired and entities outlined

    /**
     * True from an entity's mark until the sweep in tick drops it.
     */
    static boolean shown(Entity e) { return SHOWN.containsKey(e.m_19879_()); }

    static void tick(Minecraft mc, int now) {
        var me = mc.f_91074_;
        // With no player or no level there is no level to reach the entities through, so the map
        // is dropped without unmarking anything.
        if (me == null || mc.f_91073_ == null) {
            SHOWN.clear();
            teamLevel = null;
            return;
        }
        if (teamLevel != mc.f_91073_) { SHOWN.clear(); teamLevel = mc.f_91073_; } // changed level: a
        // stale id set mustn't touch the new level's entities
        boolean on = PlayerAnimConfig.sense() && me.m_6084_() && !me.m_5833_();
        // "Holding still" reads as horizontal displacement only: gravity is not movement.
        double dx = me.m_20185_() - me.f_19854_, dz = me.m_20189_() - me.f_19856_;
        // Horizontal movement must stay under 0.02 blocks per tick. dx = dz = 0.01 gives 0.0002,
        // which counts as still. dx = 0.03 gives 0.0009, which counts as moving.
        boolean keepStill =
                on && me.m_6047_() && me.m_20096_() && !me.m_20159_() && dx * dx + dz * dz < 0.0004;
        if (keepStill) {
            still++;
        } else {
            // Only a stillness long enough to have pulsed shortens live pings. Example: a ping lit
            // at tick 100 runs to 240; moving at tick 150 cuts it to 210 and holds back pulses
            // until 230.
            if (still >= LISTEN) { // movement ends any ping, and a rest follows before the next
                for (int[] s : SHOWN.values())
                    s[0] = Math.min(s[0], now + LET_GO);
                restUntil = now + REST;
            }
            still = 0;
        }
        // With these values the first pulse comes on the 20th still tick, then every 70 ticks
        // while the player stays still.
        if (still >= LISTEN && now >= nextAt && now >= restUntil) {
            pulse(mc, me, now);
            nextAt = now + AGAIN;
        }
        // Drop expired or gone entities, undoing their glow.
        var it = SHOWN.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            var e = mc.f_91073_.m_6815_(en.getKey());
            // When on turns false, the next sweep clears every entry.
            if (e == null || !e.m_6084_() || now >= en.getValue()[0] || !on) {
                if (e != null) unmark(mc.f_91073_, e, en.getValue()[1] != 0);
                it.remove();
            } else if (!e.m_142038_()) {
                flag(e, true); // re-assert the glow if something cleared it
            }
        }
    }

    private static void pulse(Minecraft mc, LocalPlayer me, int now) {
        pulses++;
        me.m_6330_(MovesSounds.P_SENSE.get(), SoundSource.PLAYERS, 0.55F, 0.95F + me.m_217043_().m_188501_() * 0.1F);
        AABB box = me.m_20191_().m_82400_(RANGE);
        // The box is a cube, so the distance check below trims its corners to a sphere of RANGE.
        for (var e : mc.f_91073_.m_6249_(me, box, x -> x instanceof Enemy && x instanceof LivingEntity && x.m_6084_())) {
            double d = e.m_20270_(me);
            if (d > RANGE) continue;
            double mx = e.m_20185_() - e.f_19854_, my = e.m_20186_() - e.f_19855_, mz = e.m_20189_() - e.f_19856_;
            // heard: it moved this tick, or its walk animation is running
            boolean heard = mx * mx + my * my + mz * mz > 0.0001 || ((LivingEntity) e).f_267362_.m_267780_();
            // Still enemies are kept only when closer than NEAR: 6.5 blocks qualifies, 7.0 does
            // not.
            if (!heard && d >= NEAR) continue;
            var prev = SHOWN.get(e.m_19879_());
            if (prev == null) {
                // The second slot records whether the entity already glowed, so that unmark can
                // leave that glow as it found it.
                SHOWN.put(e.m_19879_(), new int[] {now + SHOW, e.m_142038_() ? 1 : 0});
                mark(mc.f_91073_, e);
                outlined++;
            } else prev[0] = now + SHOW; // refresh, keep the original "was it glowing" truth
        }
    }

    private static void mark(ClientLevel level, Entity e) {
        flag(e, true);
        var sb = level.m_6188_();
        // An entity already on some team keeps it, and so keeps its colour. Only entities with no
        // team join the red team, which is created once per scoreboard.
        if (sb.m_83500_(e.m_6302_()) == null) {
            PlayerTeam t = sb.m_83489_(TEAM);
            if (t == null) {
                t = sb.m_83492_(TEAM);
                t.m_83351_(ChatFormatting.RED);
            }
            sb.m_6546_(e.m_6302_(), t);
        }
    }

    private static void unmark(ClientLevel level, Entity e, boolean wasGlowing) {
        if (!wasGlowing) flag(e, false); // leave the glow on if it was glowing before we marked it
        var sb = level.m_6188_();
        var t = sb.m_83489_(TEAM);
        // The entity leaves the team only when it is on this exact team, so a team assigned
        // elsewhere is left alone.
        if (t != null && sb.m_83500_(e.m_6302_()) == t) sb.m_6519_(e.m_6302_(), t);
    }

    private static void flag(Entity e, boolean on) {
        // flagTried makes the lookup happen once. If it failed, every later call does nothing.
        if (!flagTried) {
            flagTried = true;
            try { // looked up once; without it the outline is simply skipped
                setFlag = ObfuscationReflectionHelper.findMethod(
                        Entity.class, "m_20115_", int.class, boolean.class);
            } catch (Throwable ignored) {
                setFlag = null;
            }
        }
        if (setFlag != null) try {
            setFlag.invoke(e, 6, on); // shared flag 6: glowing
        } catch (Throwable ignored) {
        }
    }
}
