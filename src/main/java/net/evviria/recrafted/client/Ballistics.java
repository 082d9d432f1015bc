/*
 * Simulates projectiles tick by tick in move, then drag, then gravity order, and uses that to
 * solve aim. heightAt traces one launch until its horizontal travel reaches a distance, err turns
 * that into a miss against the target height, and solvePitch tries the straight line, scans upward
 * in 1.5-degree steps, then bisects between the last miss and the first hit at or above the
 * target. Every method is static and keeps no state.
 */
package net.evviria.recrafted.client;

/** Pure projectile physics in vanilla arrow units: per-tick gravity and drag, launch speeds for bow, crossbow and trident. */
public final class Ballistics {
    // per-tick gravity and air drag
    public static final float ARROW_GRAVITY = 0.05f;
    public static final float AIR_DRAG = 0.99f;
    // per-tick drag in water
    public static final float WATER_DRAG = 0.6f;
    public static final float BOW_SPEED = 3.0f;
    public static final float CROSSBOW_SPEED = 3.15f;
    public static final float TRIDENT_SPEED = 2.5f;

    // highest elevation above the straight line that solvePitch searches
    public static final float MAX_LIFT = 35f;

    private static final int MAX_TICKS = 200;

    private Ballistics() {
    }

    // draw ticks to the shot's power fraction: quadratic ease-in capped at 1.0
    public static float bowPower(float ticks) {
        // Example: 10 ticks gives f = 0.5, then (0.25 + 1.0) / 3 ≈ 0.417; 20 ticks gives exactly
        // 1.0, and longer draws are capped.
        float f = ticks / 20.0f;
        f = (f * f + f * 2.0f) / 3.0f;
        return Math.min(1.0f, Math.max(0.0f, f));
    }

    /** Height above the shoot point when the projectile's horizontal travel reaches {@code dist}, given speed along {@code pitchDeg} (negative = up); each tick moves, then applies drag and gravity. NaN when it falls short. */
    public static double heightAt(double speed, double pitchDeg, double gravity, double drag, double dist) {
        double e = Math.toRadians(-pitchDeg); // vanilla pitch: negative = looking up
        double vx = speed * Math.cos(e);
        double vy = speed * Math.sin(e);
        double x = 0;
        double y = 0;
        for (int i = 0; i < MAX_TICKS; i++) {
            if (vx < 1.0E-4) return Double.NaN; // no horizontal speed left: never reaches dist
            // Interpolates within the final tick instead of overshooting: x = 2, vx = 3, dist =
            // 3.5 adds half of this tick's vy.
            if (x + vx >= dist) return y + vy * (dist - x) / vx;
            x += vx;
            y += vy;
            vx *= drag;
            vy = vy * drag - gravity;
            if (y < -512) return Double.NaN;
        }
        // Not arriving within MAX_TICKS counts as falling short.
        return Double.NaN;
    }

    /** Aim pitch (mc degrees, negative elevates) to strike (dist, dy); NaN at point blank or when no elevation up to {@link #MAX_LIFT} above the straight line reaches it. */
    public static float solvePitch(double speed, double gravity, double drag, double dist, double dy) {
        if (dist < 0.05) return Float.NaN;
        double straight = Math.toDegrees(Math.atan2(dy, dist));
        if (gravity <= 0 || speed <= 0) return (float) -straight; // without gravity or speed, aim straight at it
        double lo = straight;
        double flo = err(speed, gravity, drag, dist, dy, lo);
        // If the straight line already arrives at or above the target, no lift is needed.
        if (!Double.isNaN(flo) && flo >= 0) return (float) -lo;
        double hi = Double.NaN;
        // The scan stops at MAX_LIFT above straight or 80 degrees elevation, whichever is lower.
        double top = Math.min(straight + MAX_LIFT, 80);
        for (double e = straight + 1.5; e <= top + 1.0E-6; e += 1.5) {
            double f = err(speed, gravity, drag, dist, dy, e);
            if (!Double.isNaN(f) && f >= 0) {
                hi = e;
                break;
            }
            lo = e;
        }
        if (Double.isNaN(hi)) return Float.NaN;
        // 24 halvings shrink the 1.5-degree bracket below a millionth of a degree; hi is only ever
        // set where err is at least zero, so the result never lands under the target.
        for (int i = 0; i < 24; i++) {
            double mid = (lo + hi) * 0.5;
            double f = err(speed, gravity, drag, dist, dy, mid);
            if (Double.isNaN(f) || f < 0) lo = mid;
            else hi = mid;
        }
        return (float) -hi;
    }

    private static double err(double speed, double gravity, double drag, double dist, double dy, double elevDeg) {
        // Elevation is negated back into a pitch for heightAt; NaN passes through so solvePitch
        // can treat falling short like undershooting.
        double h = heightAt(speed, -elevDeg, gravity, drag, dist);
        return Double.isNaN(h) ? Double.NaN : h - dy;
    }

    /** Unit direction for a look rotation: {@code -sin(y) cos(x), -sin(x), cos(y) cos(x)}. */
    public static double[] dir(float yaw, float pitch) {
        double y = Math.toRadians(yaw);
        double x = Math.toRadians(pitch);
        return new double[]{-Math.sin(y) * Math.cos(x), -Math.sin(x), Math.cos(y) * Math.cos(x)};
    }

    // one projectile tick in place: pos += vel, then vel *= drag and vel.y -= gravity
    public static void step(double[] pos, double[] vel, double gravity, double drag) {
        pos[0] += vel[0];
        pos[1] += vel[1];
        pos[2] += vel[2];
        vel[0] *= drag;
        vel[1] = vel[1] * drag - gravity;
        vel[2] *= drag;
    }
}
