/*
 * Adds parkour poses to the PlayerAnim arrays in three passes: root() shifts the root offsets,
 * parts() shifts the part angles, and first() shifts the first-person held-item and arm values.
 * Each pose is weighted by its own PlayerAnim.In field (wallRun, hang, dive, airFocus, balance)
 * and skipped when that weight is at most 0.001. Within a pass, each block mixes from what earlier
 * blocks wrote, so the order of the blocks decides which pose wins on a shared slot. saddle() also
 * publishes its computed lean in lastLean.
 */
package net.evviria.recrafted.client;

/**
 * Parkour poses (wall run, hang, dive, air focus, balance, riding) blended on top of the
 * {@link PlayerAnim} pose arrays.
 */
final class ParkourAnim {
   private static final float PI = (float)Math.PI;

   static volatile float focusLeg;

   /** Body lean from the last saddle swing. */
   static volatile float lastLean;

   private ParkourAnim() {}

   /** Root pose offsets. */
   static void root(PlayerAnim.In in, float[] o) {
      float wr = in.wallRun;
      if (wr > 0.001F) {
         float side = in.wallRunSide;
         // The stride phase limbSwing·0.6662 is also used in wallRun() and first(), which keeps
         // the root, the limbs and the first-person arms in step.
         float ph = in.limbSwing * 0.6662F;
         o[PlayerAnim.ROOT_ROLL] = PlayerAnim.mix(o[PlayerAnim.ROOT_ROLL], -side * 20.0F + (float)Math.sin(ph) * 2.0F, wr);
         o[PlayerAnim.ROOT_PITCH] = PlayerAnim.mix(o[PlayerAnim.ROOT_PITCH], 8.0F, wr);
         o[PlayerAnim.ROOT_Y] = PlayerAnim.mix(o[PlayerAnim.ROOT_Y], ((float)Math.abs(Math.sin(ph)) - 0.5F) * 0.08F, wr); // dip per stride (amplitude ±0.04)
         o[PlayerAnim.ROOT_X] = PlayerAnim.mix(o[PlayerAnim.ROOT_X], side * 0.12F, wr);
         o[PlayerAnim.ROOT_Z] = PlayerAnim.mix(o[PlayerAnim.ROOT_Z], 0.0F, wr);
      }

      // The saddle lean is added, not mixed, so the later dive, focus and hang blends act on the
      // leaned value.
      if (in.ride == 1) {
         saddle(in, o);
      }

      // Balance: slow sway.
      if (in.balance > 0.001F) {
         // This is added rather than mixed, giving a sway of ±4·balance on top of whatever the
         // earlier blocks produced.
         o[PlayerAnim.ROOT_ROLL] += (float)Math.sin(in.age * 0.13F) * 4.0F * in.balance;
      }

      float dv = in.dive;
      if (dv > 0.001F) {
         o[PlayerAnim.ROOT_PITCH] = PlayerAnim.mix(o[PlayerAnim.ROOT_PITCH], 72.0F, dv);
         o[PlayerAnim.ROOT_ROLL] = PlayerAnim.mix(o[PlayerAnim.ROOT_ROLL], 0.0F, dv);
      }

      float af = in.airFocus;
      if (af > 0.001F) {
         o[PlayerAnim.ROOT_PITCH] = PlayerAnim.mix(o[PlayerAnim.ROOT_PITCH], 7.0F, af);
         o[PlayerAnim.ROOT_ROLL] = PlayerAnim.mix(o[PlayerAnim.ROOT_ROLL], 0.0F, af);
      }

      // Hang: pendulum swing, shimmy offset, lean over the edge while climbing.
      float h = in.hang;
      if (h > 0.001F) {
         float c = in.hangClimb;
         float sh = in.hangShimmy * (1.0F - c); // climb overrides shimmy
         // The swing fades as the shimmy grows or the climb proceeds. With sh = 0.5 and c = 0, the
         // amplitude is 0.5 of its full size.
         float swing = (float)Math.sin(in.age * 0.12F) * (1.0F - Math.abs(sh)) * (1.0F - c);
         float over = PlayerAnim.k(c, 0.0F, 0.0F, 0.55F, 1.0F, 1.0F, 0.35F);
         // hang runs last in root(), so at high weight it takes over o[14] to o[16], o[26] and
         // o[27] from the earlier poses.
         o[PlayerAnim.ROOT_PITCH] = PlayerAnim.mix(o[PlayerAnim.ROOT_PITCH], swing * 2.5F + 22.0F * over, h);
         o[PlayerAnim.ROOT_ROLL] = PlayerAnim.mix(o[PlayerAnim.ROOT_ROLL], sh * 7.0F, h);
         o[PlayerAnim.ROOT_Y] = PlayerAnim.mix(o[PlayerAnim.ROOT_Y], 0.0F, h);
         o[PlayerAnim.ROOT_X] = PlayerAnim.mix(o[PlayerAnim.ROOT_X], 0.0F, h);
         o[PlayerAnim.ROOT_Z] = PlayerAnim.mix(o[PlayerAnim.ROOT_Z], 0.0F, h);
      }
   }

   /**
    * Saddle riding: once the look is turned more than 20° aside, the swing leans the body
    * toward the look side.
    */
   static void saddle(PlayerAnim.In in, float[] o) {
      float look = in.rideLook;
      // aside is 0 up to 20° of look and its clamped input reaches 1 at 50°. The result carries
      // the sign of the look, so the lean goes toward the look side.
      float aside = PlayerAnim.smooth(PlayerAnim.clamp((Math.abs(look) - 20.0F) / 30.0F, 0.0F, 1.0F))
         * Math.signum(look);
      float blow = 0.0F;
      // swingKind −1 means no swing here, the same test parts() uses, so the lean only pulses
      // during the first half of an active swing.
      if (in.swingKind != -1 && in.swingT >= 0.0F && in.swingT < 0.5F) {
         blow = (float)Math.sin(Math.PI * in.swingT / 0.5); // one half-wave over the first half of the swing
      }
      // At most ±25, reached when aside = ±1 and blow peaks at swingT = 0.25. o[14] gets at most
      // 6.
      lastLean = aside * 25.0F * blow;
      o[PlayerAnim.ROOT_ROLL] += lastLean;
      o[PlayerAnim.ROOT_PITCH] += 6.0F * blow * Math.abs(aside);
   }

   /** Part angle offsets. */
   static void parts(PlayerAnim.In in, float[] p) {
      float wr = in.wallRun;
      if (wr > 0.001F) {
         wallRun(in, p, wr);
      }

      float h = in.hang;
      if (h > 0.001F) {
         hang(in, p, h);
      }

      float dv = in.dive;
      if (dv > 0.001F) {
         dive(in, p, dv);
      }

      float af = in.airFocus;
      if (af > 0.001F) {
         focus(in, p, af);
      }

      // Balance: arms out, slow sway; only when not swinging or using an item.
      float bal = in.balance;
      // The balance arms are skipped while swinging or using an item, so those poses keep control
      // of the arms.
      if (bal > 0.001F && in.swingKind == -1 && in.use == 0) {
         float sway = (float)Math.sin(in.age * 0.13F) * 0.18F;
         p[PlayerAnim.P_RARM] = PlayerAnim.mix(p[PlayerAnim.P_RARM], -0.1F, bal);
         p[PlayerAnim.P_RARM + 2] = PlayerAnim.mix(p[PlayerAnim.P_RARM + 2], 1.25F - sway, bal);
         p[PlayerAnim.P_LARM] = PlayerAnim.mix(p[PlayerAnim.P_LARM], -0.1F, bal);
         p[PlayerAnim.P_LARM + 2] = PlayerAnim.mix(p[PlayerAnim.P_LARM + 2], -1.25F - sway, bal);
      }

      // Riding with the look turned far aside: twist along with the view (up to 35°).
      if (in.ride == 1 && in.drawT >= 0.0F && Math.abs(in.rideLook) > 45.0F) {
         // The twist grows by 0.6° per degree past 45° and is converted to radians. For example,
         // rideLook 75 gives 18°, and the 35° cap is reached near 103°.
         float twist = PlayerAnim.clamp((Math.abs(in.rideLook) - 45.0F) * 0.6F, 0.0F, 35.0F) * PI / 180.0F;
         // The same twist is taken from p[7], p[13] and p[19], so these three slots turn together
         // against the look side.
         p[PlayerAnim.P_BODY + 1] -= Math.signum(in.rideLook) * twist;
         p[PlayerAnim.P_RARM + 1] -= Math.signum(in.rideLook) * twist;
         p[PlayerAnim.P_LARM + 1] -= Math.signum(in.rideLook) * twist;
      }
   }

   /** Air focus pose with a slight breathing motion. */
   private static void focus(PlayerAnim.In in, float[] p, float w) {
      // breath moves p[24] and p[30] in opposite directions, so one slot rises as the other falls.
      float breath = (float)Math.sin(in.age * 0.11F) * 0.035F;
      p[PlayerAnim.P_RLEG] = PlayerAnim.mix(p[PlayerAnim.P_RLEG], -0.95F + breath, w);
      p[PlayerAnim.P_RLEG + 1] = PlayerAnim.mix(p[PlayerAnim.P_RLEG + 1], 0.12F, w);
      p[PlayerAnim.P_RLEG + 2] = PlayerAnim.mix(p[PlayerAnim.P_RLEG + 2], 0.1F, w);
      p[PlayerAnim.P_LLEG] = PlayerAnim.mix(p[PlayerAnim.P_LLEG], 0.32F - breath, w);
      p[PlayerAnim.P_LLEG + 1] = PlayerAnim.mix(p[PlayerAnim.P_LLEG + 1], -0.08F, w);
      p[PlayerAnim.P_LLEG + 2] = PlayerAnim.mix(p[PlayerAnim.P_LLEG + 2], -0.14F, w);
      p[PlayerAnim.P_HEAD + 2] = PlayerAnim.mix(p[PlayerAnim.P_HEAD + 2], 0.0F, w);
   }

   /** Dive pose with a small flutter. */
   private static void dive(PlayerAnim.In in, float[] p, float w) {
      float flutter = (float)Math.sin(in.age * 0.5F) * 0.04F;
      p[PlayerAnim.P_RARM] = PlayerAnim.mix(p[PlayerAnim.P_RARM], -3.0615928F, w);
      p[PlayerAnim.P_RARM + 1] = PlayerAnim.mix(p[PlayerAnim.P_RARM + 1], 0.0F, w);
      p[PlayerAnim.P_RARM + 2] = PlayerAnim.mix(p[PlayerAnim.P_RARM + 2], 0.16F, w);
      p[PlayerAnim.P_LARM] = PlayerAnim.mix(p[PlayerAnim.P_LARM], -3.0615928F, w);
      p[PlayerAnim.P_LARM + 1] = PlayerAnim.mix(p[PlayerAnim.P_LARM + 1], 0.0F, w);
      p[PlayerAnim.P_LARM + 2] = PlayerAnim.mix(p[PlayerAnim.P_LARM + 2], -0.16F, w);
      p[PlayerAnim.P_RLEG] = PlayerAnim.mix(p[PlayerAnim.P_RLEG], 0.06F + flutter, w);
      p[PlayerAnim.P_LLEG] = PlayerAnim.mix(p[PlayerAnim.P_LLEG], 0.06F - flutter, w);
      p[PlayerAnim.P_RLEG + 1] = PlayerAnim.mix(p[PlayerAnim.P_RLEG + 1], 0.0F, w);
      p[PlayerAnim.P_LLEG + 1] = PlayerAnim.mix(p[PlayerAnim.P_LLEG + 1], 0.0F, w);
      p[PlayerAnim.P_RLEG + 2] = PlayerAnim.mix(p[PlayerAnim.P_RLEG + 2], -0.03F, w);
      p[PlayerAnim.P_LLEG + 2] = PlayerAnim.mix(p[PlayerAnim.P_LLEG + 2], 0.03F, w);
      p[PlayerAnim.P_BODY] = PlayerAnim.mix(p[PlayerAnim.P_BODY], 0.0F, w);
      p[PlayerAnim.P_HEAD] = PlayerAnim.mix(p[PlayerAnim.P_HEAD], -0.35F, w);
   }

   /**
    * Wall run: legs stride with limbSwing, the wall-side arm taps the wall each stride,
    * the free arm pumps opposite to it.
    */
   private static void wallRun(PlayerAnim.In in, float[] p, float w) {
      // A wallRunSide of exactly 0 counts as the right side.
      float s = in.wallRunSide >= 0 ? 1.0F : -1.0F;
      boolean wallRight = s > 0.0F; // the wall is on the right
      float ph = in.limbSwing * 0.6662F;
      float sn = (float)Math.sin(ph);
      float c = (float)Math.cos(ph);
      // The stride scale runs from 0.85 to 1.1 as limbAmount goes from 0 to 1 or above.
      float stride = 0.85F + 0.25F * Math.min(1.0F, in.limbAmount);
      // The opposite signs on c put the two leg slots in antiphase.
      p[PlayerAnim.P_RLEG] = PlayerAnim.mix(p[PlayerAnim.P_RLEG], -c * 0.85F * stride - 0.15F, w);
      p[PlayerAnim.P_LLEG] = PlayerAnim.mix(p[PlayerAnim.P_LLEG], c * 0.85F * stride - 0.15F, w);
      p[PlayerAnim.P_RLEG + 1] = PlayerAnim.mix(p[PlayerAnim.P_RLEG + 1], 0.0F, w);
      p[PlayerAnim.P_LLEG + 1] = PlayerAnim.mix(p[PlayerAnim.P_LLEG + 1], 0.0F, w);
      p[PlayerAnim.P_RLEG + 2] = PlayerAnim.mix(p[PlayerAnim.P_RLEG + 2], s * 0.14F, w);
      p[PlayerAnim.P_LLEG + 2] = PlayerAnim.mix(p[PlayerAnim.P_LLEG + 2], s * 0.14F, w);
      p[PlayerAnim.P_BODY] = PlayerAnim.mix(p[PlayerAnim.P_BODY], 0.15F, w);
      float by = PlayerAnim.mix(p[PlayerAnim.P_BODY + 1], p[PlayerAnim.P_BODY + 1] + sn * 0.12F, w); // stride-phase twist, shared by both arms
      p[PlayerAnim.P_BODY + 1] = by;

      // Each arm uses three consecutive slots, base, base+1 and base+2, starting at 12 or 18. The
      // wall side decides which base is the tapping arm and which is the pumping arm.
      int wallArm = wallRight ? 12 : 18;
      int outArm  = wallRight ? 18 : 12;
      float tap = 0.5F + 0.5F * s * sn; // 1 at the wall touch, 0 half a stride later
      p[wallArm]     = PlayerAnim.mix(p[wallArm], -0.45F - 0.25F * tap, w);
      // Both arms take the same by value, so their base+1 slots follow the shared stride twist.
      p[wallArm + 1] = PlayerAnim.mix(p[wallArm + 1], by, w);
      p[wallArm + 2] = PlayerAnim.mix(p[wallArm + 2], s * (1.1F + 0.15F * tap), w);
      // Free arm pumps in opposite phase.
      float pump = wallRight ? -c : c;
      p[outArm]     = PlayerAnim.mix(p[outArm], pump * 1.0F - 0.3F, w);
      p[outArm + 1] = PlayerAnim.mix(p[outArm + 1], by, w);
      p[outArm + 2] = PlayerAnim.mix(p[outArm + 2], -s * 0.25F, w);

      // These two are added, scaled by w, not mixed toward a target.
      p[PlayerAnim.P_HEAD + 1] += -s * 0.15F * w;
      p[PlayerAnim.P_HEAD + 2] += -s * 0.20F * w;
   }

   /**
    * Hang: both arms up on the edge, reaching toward the shimmy side, then pushing up
    * over the edge during the climb.
    */
   private static void hang(PlayerAnim.In in, float[] p, float w) {
      float c = in.hangClimb;
      // Shimmy shrinks to nothing as the climb completes, so at c = 1 neither hand reaches.
      float sh = in.hangShimmy * (1.0F - c);
      float t = in.age * 0.33F;
      float reachR = sh > 0.0F ? Math.max(0.0F, (float)Math.sin(t * 2.2F)) * sh : 0.0F; // only the hand on the shimmy side reaches
      float reachL = sh < 0.0F ? Math.max(0.0F, (float)Math.sin(t * 2.2F)) * -sh : 0.0F;
      // The clamp reaches 1 at c = 0.6, so the arms finish pushing up before the climb does.
      float push = PlayerAnim.smooth(PlayerAnim.clamp(c / 0.6F, 0.0F, 1.0F)); // 0 = hanging, 1 = pushed up

      float armX = PlayerAnim.mix(-2.7215927F, -0.55F, push);
      p[PlayerAnim.P_RARM] = PlayerAnim.mix(p[PlayerAnim.P_RARM], armX - 0.1F * reachR, w);
      p[PlayerAnim.P_RARM + 1] = PlayerAnim.mix(p[PlayerAnim.P_RARM + 1], p[PlayerAnim.P_BODY + 1], w);
      p[PlayerAnim.P_RARM + 2] = PlayerAnim.mix(p[PlayerAnim.P_RARM + 2], PlayerAnim.mix(-0.1F - 0.4F * reachR, 0.25F, push), w);
      p[PlayerAnim.P_LARM] = PlayerAnim.mix(p[PlayerAnim.P_LARM], armX - 0.1F * reachL, w);
      p[PlayerAnim.P_LARM + 1] = PlayerAnim.mix(p[PlayerAnim.P_LARM + 1], p[PlayerAnim.P_BODY + 1], w);
      p[PlayerAnim.P_LARM + 2] = PlayerAnim.mix(p[PlayerAnim.P_LARM + 2], PlayerAnim.mix(0.1F + 0.4F * reachL, -0.25F, push), w);

      // The lift is 1.2 while hanging and 0 once fully pushed up, and it is taken from p[16] and
      // p[22].
      float lift = 1.2F * (1.0F - push);
      p[16] = PlayerAnim.mix(p[16], p[16] - lift, w);
      p[22] = PlayerAnim.mix(p[22], p[22] - lift, w);

      // Legs: pendulum swing while hanging, knee raised during the climb.
      float swing = (float)Math.sin(in.age * 0.12F) * 0.1F * (1.0F - Math.abs(sh)) * (1.0F - c);
      float step = Math.max(0.0F, (float)Math.sin(t * 2.2F - 0.6F));
      float knee = PlayerAnim.k(c, 0.25F, 0.0F, 0.65F, 1.0F, 1.0F, 0.0F);
      p[PlayerAnim.P_RLEG] = PlayerAnim.mix(p[PlayerAnim.P_RLEG], 0.05F + swing - 1.3F * knee, w);
      p[PlayerAnim.P_LLEG] = PlayerAnim.mix(p[PlayerAnim.P_LLEG], 0.05F + swing + 0.25F * knee, w);
      p[PlayerAnim.P_RLEG + 1] = PlayerAnim.mix(p[PlayerAnim.P_RLEG + 1], 0.0F, w);
      p[PlayerAnim.P_LLEG + 1] = PlayerAnim.mix(p[PlayerAnim.P_LLEG + 1], 0.0F, w);
      // step only affects the foot on the shimmy side, because each line keeps only the matching
      // sign of sh.
      p[PlayerAnim.P_RLEG + 2] = PlayerAnim.mix(p[PlayerAnim.P_RLEG + 2], 0.03F + 0.2F * step * Math.max(0.0F, sh), w);
      p[PlayerAnim.P_LLEG + 2] = PlayerAnim.mix(p[PlayerAnim.P_LLEG + 2], -0.03F - 0.2F * step * Math.max(0.0F, -sh), w);

      // Before the push, p[0] is held at or below −0.35, and it moves toward 0.2 as push rises.
      p[PlayerAnim.P_HEAD] = PlayerAnim.mix(p[PlayerAnim.P_HEAD], PlayerAnim.mix(Math.min(p[PlayerAnim.P_HEAD], -0.35F), 0.2F, push), w);
      p[PlayerAnim.P_BODY] = PlayerAnim.mix(p[PlayerAnim.P_BODY], PlayerAnim.mix(-0.05F, 0.35F, push * (1.0F - c * 0.6F)), w);
   }

   /**
    * First-person wall run: offsets the held item and, unless the arms are busy, takes over the
    * free arm when its weight is at least the current one.
    */
   static void first(PlayerAnim.In in, float[] o) {
      float wr = in.wallRun;
      // The first-person wall-run arm is suppressed while hang is above 0.3.
      if (wr > 0.001F && in.hang <= 0.3F) {
         float s = in.wallRunSide >= 0.0F ? 1.0F : -1.0F;
         float ph = in.limbSwing * 0.6662F;
         float sn = (float)Math.sin(ph);
         float cs = (float)Math.cos(ph);
         float tap = 0.5F + 0.5F * s * sn;
         // This is an XOR of the wall side and the main-hand side. For example, a wall on the
         // right with the main hand on the right (mainLeft false) gives true.
         boolean mainOnWall = s > 0.0F != in.mainLeft;
         if (mainOnWall) {
            o[0] += (0.095F + 0.035F * tap) * wr;
            o[1] += (0.075F + 0.045F * tap) * wr;
            o[2] += (-0.065F - 0.045F * tap) * wr;
            o[3] += (-16.0F - 8.0F * tap) * wr;
            o[4] += (-10.0F - 4.0F * tap) * wr;
            o[5] += (18.0F + 7.0F * tap) * wr;
            // o[18] works as a claim weight: the arm values in o[19] to o[22] are replaced only
            // when this pose's weight is at least the stored one, so a stronger earlier pose is
            // kept.
            if (!in.busyArms && 0.9F * wr >= o[PlayerAnim.GH_W]) {
               o[PlayerAnim.GH_W] = 0.9F * wr;
               o[PlayerAnim.GH_X] = -0.44F - 0.025F * sn;
               o[PlayerAnim.GH_Y] = -0.4F + (Math.abs(cs) - 0.5F) * 0.05F - cs * 0.085F;
               o[PlayerAnim.GH_Z] = -0.6F - cs * 0.095F;
               o[PlayerAnim.GH_T] = -12.0F - 8.0F * cs;
            }
         } else {
            o[0] += (0.035F + 0.035F * sn) * wr;
            o[1] += (-0.035F + (Math.abs(cs) - 0.5F) * 0.065F + cs * 0.055F) * wr;
            o[2] += (0.035F + cs * 0.065F) * wr;
            o[3] += (-12.0F + cs * 10.0F) * wr;
            o[5] += (-8.0F + sn * 6.0F) * wr;
            // The free-hand case claims with 0.96 instead of 0.9, so at equal wallRun it takes
            // precedence over a 0.9 claim.
            if (!in.busyArms && 0.96F * wr >= o[PlayerAnim.GH_W]) {
               o[PlayerAnim.GH_W] = 0.96F * wr;
               o[PlayerAnim.GH_X] = -0.46F - 0.045F * tap;
               o[PlayerAnim.GH_Y] = -0.24F + 0.055F * tap;
               o[PlayerAnim.GH_Z] = -0.62F - 0.055F * tap;
               o[PlayerAnim.GH_T] = -24.0F - 9.0F * tap;
            }
         }
      }
   }
}
