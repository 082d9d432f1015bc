/*
 * Watches the local player's vehicle each tick and, on the first tick after it leaves an
 * AbstractHorse or Camel, vaults off when sneak was held on the last mounted tick, the recorded
 * horizontal step was fast enough, the cooldown had run out and the config, water and server gates
 * all pass. Mounted ticks only record state, and the vault uses that state once before clearing
 * it.
 */
package net.evviria.recrafted.client;

import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.phys.Vec3;

/**
 * Riding parkour (uses {@link PlayerClient}'s ticks()): while mounted, remember the horse/camel and its
 * step delta; on dismount with sneak held and enough speed, vault off with a hop carrying the mount's speed.
 */
final class MountClient {
   static final double MIN_SPEED = 0.25, HOP = 0.42, CAP = 1.1;
   static final int COOLDOWN = 40;

   /**
    * lastMount, mountVel and sneakWas hold the values from the last mounted tick, so they describe
    * the mount just before the player left it.
    */
   private static Entity lastMount;
   private static Vec3 mountVel = Vec3.f_82478_;
   private static boolean sneakWas;
   private static int cooldownUntil;

   /**
    * These are volatile so other threads see the latest vault; they are written only when a vault
    * fires.
    */
   static volatile int lastVault = -1000;
   static volatile double lastVaultSpeed;

   private MountClient() {}

   static void tick(Minecraft mc) {
      LocalPlayer p = mc.f_91074_;
      if (p == null || mc.f_91073_ == null || mc.m_91104_()) return;
      int now = PlayerClient.ticks();
      Entity veh = p.m_20202_();
      boolean mounted = veh instanceof AbstractHorse || veh instanceof Camel;

      if (mounted) {
         lastMount = veh;
         // The horizontal step between the current position and the f_19854_/f_19856_ coordinates,
         // with y forced to 0 so the hop height comes only from HOP.
         mountVel = new Vec3(veh.m_20185_() - veh.f_19854_, 0, veh.m_20189_() - veh.f_19856_);
         sneakWas = mc.f_91066_.f_92090_.m_90857_();
         return;
      }
      if (lastMount != null && veh == null) {
         double speed = mountVel.m_165924_();
         if (sneakWas && speed >= MIN_SPEED && now >= cooldownUntil
            && PlayerAnimConfig.movement() && !p.m_20069_() && MovesNetworkGate.ok()) {
            // The step is capped at 0.462 horizontally. For example, speed 0.6 gives a factor of
            // 0.77 and a length of 0.462, while speed 0.3 gives a factor of 1.54, which clamps to
            // 1 and leaves the step unchanged. The 1e-4 floor keeps the division finite.
            Vec3 v = mountVel.m_82490_(Math.min(1.0, HOP * CAP / Math.max(1e-4, speed)));
            p.m_20334_(v.f_82479_, HOP, v.f_82481_);
            p.m_6858_(true);
            // The cooldown is counted in PlayerClient.ticks() units, so no second vault can fire
            // for 40 of them.
            cooldownUntil = now + COOLDOWN;
            lastVault = now;
            lastVaultSpeed = speed;
            mc.f_91073_.m_7785_(p.m_20185_(), p.m_20186_(), p.m_20189_(),
               SoundEvents.f_11980_, SoundSource.PLAYERS, 0.6F, 1.3F, false);
         }
      }
      lastMount = null;
   }

   private static final class MovesNetworkGate {
      static boolean ok() {
         return MovesNetwork.serverHasMod();
      }
   }
}
