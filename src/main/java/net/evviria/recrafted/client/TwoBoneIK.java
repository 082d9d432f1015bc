/*
 * Pure-math helpers that feed one solver. solve clamps the target distance using reach and
 * bendFor, and measures each bend's first-bone offset with lead. It then builds the new root
 * rotation with euler, arc and mul, and reads it back through angles near the old angles. end and
 * joint do the forward calculation for a given rotation. Every rotation passes through four shared
 * static scratch matrices, and end, joint and solve each overwrite ROT before reading it.
 */
package net.evviria.recrafted.client;

/**
 * Two-bone inverse kinematics for elbows and knees, as pure math. A two-bone
 * chain places its end at a distance from the root that depends only on the
 * bend angle. {@link #reach} gives that distance for a bend, {@link #bendFor}
 * gives the bend for a distance, and {@link #solve} finds the bend and root
 * rotation that land the end on a target.
 *
 * <p>The bend direction comes from a sign: {@link #ELBOW} and {@link #KNEE}
 * solve the same chain with the bend turned opposite ways.</p>
 *
 * <p>Matrices are row-major {@code float[9]}. Euler angles {@code (xr, yr, zr)}
 * build the matrix {@code Rz * Ry * Rx}.</p>
 */
public final class TwoBoneIK {
  /**
   * Bone lengths, in the same units as the target offsets given to solve. Thigh and shin are
   * equal, so for a leg the lead is exactly half the bend.
   */
  public static final float THIGH = 6f;
  public static final float SHIN = 6f;
  public static final float UPPER_ARM = 4f;
  public static final float FOREARM = 6f;
  /** The most bend ever asked of a joint — under the {@code pi} singularity. */
  public static final float MAX_BEND = 2.2f;
  /** Positive bend turns the lead one way (a knee); negative turns it the other (an elbow). */
  public static final float KNEE = 1f;
  public static final float ELBOW = -1f;

  private TwoBoneIK() {
  }

  /** The distance from the root to the chain's end for a given bend. */
  public static float reach(float l1, float l2, float bend) {
    // Cosine rule with a plus sign because bend 0 means straight. For lengths 4 and 6, bend 0
    // gives 10 and bend pi/2 gives sqrt(52) ≈ 7.21. The max with zero keeps rounding near a full
    // fold from taking the root of a small negative number.
    return (float) Math.sqrt(Math.max(0d, (l1 * l1) + (l2 * l2) + (2d * l1 * l2 * Math.cos(bend))));
  }

  /**
   * The bend that puts the end {@code dist} from the root, by the cosine rule.
   * Distances outside what the chain can span are clamped to its limits.
   */
  public static float bendFor(float l1, float l2, float dist) {
    // c is the cosine of the bend, the inverse of reach. For 6 and 6, a dist of 12 gives c = 1, so
    // the bend is 0. A dist of 0 gives c = -1, so the bend is pi. The result is always in [0, pi],
    // so the caller applies the sign.
    float c = (dist * dist - l1 * l1 - l2 * l2) / (2f * l1 * l2);
    return (float) Math.acos(c < -1f ? -1d : Math.min(c, 1f));
  }

  /** The angle between the first bone and the root-to-end line for a given bend. */
  public static float lead(float l1, float l2, float bend) {
    // Angle of the end point (l1 + l2 cos b, l2 sin b) in the chain's local y-z plane. For lengths
    // 4 and 6 at bend pi/2 this is atan2(6, 4) ≈ 0.98.
    return (float) Math.atan2(l2 * Math.sin(bend), l1 + (l2 * Math.cos(bend)));
  }

  /** Euler angles into a row-major matrix, composed as {@code Rz * Ry * Rx}. */
  public static void euler(float xr, float yr, float zr, float[] m) {
    float ca = (float) Math.cos(xr);
    float sa = (float) Math.sin(xr);
    float cb = (float) Math.cos(yr);
    float sb = (float) Math.sin(yr);
    float cg = (float) Math.cos(zr);
    float sg = (float) Math.sin(zr);
    // Columns 1 and 2 (indices 1,4,7 and 2,5,8) are the rotated local y and z axes, which end,
    // joint and solve read directly.
    m[0] = cg * cb;
    m[1] = (cg * sb * sa) - (sg * ca);
    m[2] = (cg * sb * ca) + (sg * sa);
    m[3] = sg * cb;
    m[4] = (sg * sb * sa) + (cg * ca);
    m[5] = (sg * sb * ca) - (cg * sa);
    m[6] = -sb;
    m[7] = cb * sa;
    m[8] = cb * ca;
  }

  /** Where a two-bone chain's end sits, relative to the root, under the root's rotation. */
  public static void end(float xr, float yr, float zr, float l1, float l2, float bend, float[] out, int o) {
    euler(xr, yr, zr, ROT);
    // The chain lies along local y and bends in the y-z plane with no x part, so only columns 1
    // and 2 are needed.
    float y = l1 + (l2 * (float) Math.cos(bend));
    float z = l2 * (float) Math.sin(bend);
    out[o] = (ROT[1] * y) + (ROT[2] * z);
    out[o + 1] = (ROT[4] * y) + (ROT[5] * z);
    out[o + 2] = (ROT[7] * y) + (ROT[8] * z);
  }

  /** Where the middle joint sits, for the same chain. */
  public static void joint(float xr, float yr, float zr, float l1, float[] out, int o) {
    euler(xr, yr, zr, ROT);
    out[o] = ROT[1] * l1;
    out[o + 1] = ROT[4] * l1;
    out[o + 2] = ROT[7] * l1;
  }

  /** Scratch matrices shared by every call; not thread-safe. */
  private static final float[] ROT = new float[9];
  private static final float[] ROT_TWIST = new float[9];
  private static final float[] ARC = new float[9];
  private static final float[] TMP = new float[9];

  /**
   * Lands the two-bone end on a target, starting from the root rotation
   * {@code rot[at..at+2]} and rest bend {@code bend0}, with the bend turned by
   * {@code sign}. Writes the new {@code xr, yr, zr} and the bend into
   * {@code out} ({@code [o..o+3]}).
   *
   * <p>The target distance is clamped between the reach at {@code maxBend} and
   * the fully straight reach, so a target out of range is aimed at but not
   * reached. The twist about the limb's own axis is kept from the starting
   * rotation.</p>
   *
   * @return whether the raw target was itself within reach.
   */
  public static boolean solve(float[] rot, int at, float l1, float l2, float bend0, float tx, float ty, float tz,
      float sign, float maxBend, float[] out, int o) {
    float xr = rot[at];
    float yr = rot[at + 1];
    float zr = rot[at + 2];
    float d = (float) Math.sqrt((tx * tx) + (ty * ty) + (tz * tz));
    // Returning here also avoids dividing by d when the target is normalised below.
    if (d < 1.0e-4f) {
      // No target to reach for: keep the rest.
      out[o] = xr;
      out[o + 1] = yr;
      out[o + 2] = zr;
      out[o + 3] = bend0;
      return false;
    }
    float max = l1 + l2;
    // For 6 and 6 at maxBend 2.2, cos ≈ -0.5885, so min = sqrt(72 - 42.37) ≈ 5.44 and max = 12.
    float min = reach(l1, l2, maxBend);
    // The 1e-3 slack lets targets lying right on either limit count as reached.
    boolean reached = (d <= max + 1e-3f) && (d >= min - 1e-3f);
    float dc = d < min ? min : Math.min(d, max);
    float bend = sign * bendFor(l1, l2, dc);
    float lam0 = lead(l1, l2, bend0);
    float lam = lead(l1, l2, bend);

    // Current root-to-end direction under the rest bend.
    euler(xr, yr, zr, ROT);
    // (0, cos lam0, sin lam0) is the unit direction of the end in the root's local frame.
    float cy = (float) Math.cos(lam0);
    float cz = (float) Math.sin(lam0);
    float ax = (ROT[1] * cy) + (ROT[2] * cz);
    float ay = (ROT[4] * cy) + (ROT[5] * cz);
    float az = (ROT[7] * cy) + (ROT[8] * cz);
    // Turn that direction onto the target direction, carrying the rest frame with it.
    arc(ax, ay, az, tx / d, ty / d, tz / d, ROT[0], ROT[3], ROT[6], ARC);
    // ARC goes on the left so it turns the whole frame in world space.
    mul(ARC, ROT, TMP);
    // Turn about the root's local x axis by the change in lead, keeping the twist.
    float a = lam0 - lam;
    float c = (float) Math.cos(a);
    float s = (float) Math.sin(a);
    for (int r = 0; r < 9; r += 3) {
      ROT_TWIST[r] = TMP[r];
      ROT_TWIST[r + 1] = (TMP[r + 1] * c) + (TMP[r + 2] * s);
      ROT_TWIST[r + 2] = (-TMP[r + 1] * s) + (TMP[r + 2] * c);
    }
    // Passing the starting angles as the reference keeps the solved angles from jumping between
    // readings.
    angles(ROT_TWIST, xr, yr, zr, out, o);
    out[o + 3] = bend;
    return reached;
  }

  /** The shorter arc taking {@code a} onto {@code b} (both unit), as a row-major matrix. */
  private static void arc(float ax, float ay, float az, float bx, float by, float bz, float fx, float fy, float fz,
      float[] m) {
    float c = (ax * bx) + (ay * by) + (az * bz);
    // Near-aligned vectors take the identity, which also keeps k from growing without bound.
    if (c > 0.999999f) {
      m[0] = m[4] = m[8] = 1f;
      m[1] = m[2] = m[3] = m[5] = m[6] = m[7] = 0f;
      return;
    }
    if (c < -0.999999f) {
      // Opposite: half-turn about the given axis f.
      m[0] = (2f * fx * fx) - 1f;
      m[1] = 2f * fx * fy;
      m[2] = 2f * fx * fz;
      m[3] = 2f * fy * fx;
      m[4] = (2f * fy * fy) - 1f;
      m[5] = 2f * fy * fz;
      m[6] = 2f * fz * fx;
      m[7] = 2f * fz * fy;
      m[8] = (2f * fz * fz) - 1f;
      return;
    }
    // v = a × b with length sin of the angle. The entries form I + [v]x + [v]x² / (1 + c).
    float vx = (ay * bz) - (az * by);
    float vy = (az * bx) - (ax * bz);
    float vz = (ax * by) - (ay * bx);
    float k = 1f / (1f + c);
    m[0] = c + (k * vx * vx);
    m[1] = -vz + (k * vx * vy);
    m[2] = vy + (k * vx * vz);
    m[3] = vz + (k * vy * vx);
    m[4] = c + (k * vy * vy);
    m[5] = -vx + (k * vy * vz);
    m[6] = -vy + (k * vz * vx);
    m[7] = vx + (k * vz * vy);
    m[8] = c + (k * vz * vz);
  }

  /** {@code o = a * b}, all row-major 3x3. */
  private static void mul(float[] a, float[] b, float[] o) {
    // o must be a different array from a and b, because its entries are written while a and b are
    // still being read.
    for (int r = 0; r < 9; r += 3) {
      for (int c = 0; c < 3; c++) {
        o[r + c] = (a[r] * b[c]) + (a[r + 1] * b[3 + c]) + (a[r + 2] * b[6 + c]);
      }
    }
  }

  /**
   * Decomposes a row-major rotation, as built by {@link #euler}, into angles
   * near {@code (rx, ry, rz)}. The matrix has two equivalent angle readings;
   * the one whose angles lie closer overall to the given ones is written.
   */
  static void angles(float[] m, float rx, float ry, float rz, float[] out, int o) {
    // In Rz*Ry*Rx, m[6] is -sin(yr).
    float sb = -m[6];
    float beta;
    float alpha;
    float gamma;
    // When cos(beta) is near zero, x and z turn about the same axis. alpha is fixed at 0, and then
    // m[1] = -sin(gamma) and m[4] = cos(gamma).
    if (Math.abs(sb) > 0.999999f) {
      beta = sb > 0f ? 1.5707964f : -1.5707964f;
      alpha = 0f;
      gamma = (float) Math.atan2(-m[1], m[4]);
    } else {
      beta = (float) Math.asin(sb);
      alpha = (float) Math.atan2(m[7], m[8]);
      gamma = (float) Math.atan2(m[3], m[0]);
    }
    float a1 = CombatPose3.near(alpha, rx);
    float b1 = CombatPose3.near(beta, ry);
    float g1 = CombatPose3.near(gamma, rz);
    // (alpha + pi, pi - beta, gamma + pi) builds the same matrix as the first reading.
    float a2 = CombatPose3.near(alpha + 3.1415927f, rx);
    float b2 = CombatPose3.near(3.1415927f - beta, ry);
    float g2 = CombatPose3.near(gamma + 3.1415927f, rz);
    // The readings are scored by squared distance to the reference, and a tie keeps the first
    // reading.
    float e1 = ((a1 - rx) * (a1 - rx)) + ((b1 - ry) * (b1 - ry)) + ((g1 - rz) * (g1 - rz));
    float e2 = ((a2 - rx) * (a2 - rx)) + ((b2 - ry) * (b2 - ry)) + ((g2 - rz) * (g2 - rz));
    if (e2 < e1) {
      out[o] = a2;
      out[o + 1] = b2;
      out[o + 2] = g2;
    } else {
      out[o] = a1;
      out[o + 1] = b1;
      out[o + 2] = g1;
    }
  }
}
