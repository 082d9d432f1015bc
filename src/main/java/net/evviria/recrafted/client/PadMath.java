/*
 * Pure gamepad input shaping: a radial deadzone with rescaling, a cubic-blend camera curve built
 * on it, trigger range remapping, and a turn-rate conversion.
 */
package net.evviria.recrafted.client;

/*
 * PadMath — pure gamepad math (no Minecraft dependency).
 */
public final class PadMath {

   /** Deadzone radius: no input strictly below it. */
   public static final float DEAD = 0.16F;

   /** Maximum turn speed, degrees/sec. */
   public static final float TURN = 270.0F;

   private PadMath() {}

   /**
    * Radial deadzone: below DEAD no input, above it a linear rescale of the radius to [0..1],
    * keeping the stick direction.
    */
   public static float[] stick(float x, float y) {
      float m = (float)Math.sqrt(x * x + y * y);
      if (m < DEAD) {
         return new float[] {0.0F, 0.0F};
      }
      // This rescales the radius so the output starts at 0 right at the deadzone edge. For
      // example, m = 0.58 gives (0.58 − 0.16) / 0.84 = 0.5.
      float out = Math.min(1.0F, (m - DEAD) / (1.0F - DEAD));
      // m is at least DEAD here, so the division is finite, and scaling both axes by s keeps the
      // direction.
      float s = out / m;
      return new float[] {x * s, y * s};
   }

   /** Camera stick: the same deadzone as stick(), then a response curve n·n·(0.35+0.65n) on the radius. */
   public static float[] look(float x, float y) {
      float[] v = stick(x, y);
      float m = (float)Math.sqrt(v[0] * v[0] + v[1] * v[1]);
      if (m <= 0.0F) {
         return v;
      }
      // Dividing by m makes c a scale factor, so the new radius is m·m·(0.35 + 0.65m). For
      // example, m = 0.5 gives 0.25 · 0.675 ≈ 0.169, and m = 1 stays 1.
      float c = m * m * (0.35F + 0.65F * m) / m;
      return new float[] {v[0] * c, v[1] * c};
   }

   /** Analog trigger raw [-1..1] → [0..1]. */
   public static float trigger(float raw) {
      // Maps −1 to 0, 0 to 0.5 and 1 to 1, and clamps anything outside that range.
      return Math.max(0.0F, Math.min(1.0F, (raw + 1.0F) * 0.5F));
   }

   /** Right-stick horizontal value (sign = direction) → camera turn delta in degrees over dt seconds. */
   public static float turn(float v, float sensitivity, float dt) {
      // For example, v = 0.5, sensitivity 1 and dt = 0.05 give 0.5 · 270 · 0.05 = 6.75°.
      return v * TURN * sensitivity * dt;
   }
}
