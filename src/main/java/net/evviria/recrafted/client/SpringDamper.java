/*
 * Advances a damped spring in closed form, with each channel packed as a value and velocity pair
 * starting at index at. step solves the exact motion for the elapsed dt relative to the target,
 * kick adds velocity, and limit clamps the value. omegaForHalfLife turns a half-life into the
 * stiffness for the critically damped case.
 */
package net.evviria.recrafted.client;

/** Closed-form spring-damper. 2 floats per channel: [value, velocity] */
public final class SpringDamper {
    private SpringDamper() {}

    /**
     * Step a single channel toward {@code target}.
     * @param state  {@code {value, velocity}} — modified in place
     * @param dt     seconds since last step (≤ 0 → no-op)
     * @param omega  natural frequency — how stiff the spring is (≤ 0 → no-op)
     * @param zeta   damping ratio — 0 undamped, 1 critical, >1 overdamped
     */
    public static void step(float[] state, int at, float target, float omega, float zeta, float dt) {
        if (dt <= 0f || omega <= 0f) return;
        // The work is done on the offset from the target, and the target is added back at the end.
        double x = state[at] - target;
        double v0 = state[at + 1];
        // Exact closed-form — stable at any dt
        double e, c1, c2;
        // Near zeta 1 the other branches would divide by a frequency close to zero, so the
        // critical form is used instead. Example: omega 4, dt 0.05, offset 1 and velocity 0 give
        // offset 0.982 and velocity -0.655.
        if (Math.abs(zeta - 1f) < 1e-4f) { // critically damped
            e = Math.exp(-omega * dt);
            double c = v0 + omega * x;
            x = (x + c * dt) * e;
            v0 = (v0 - c * omega * dt) * e;
        } else if (zeta < 1f) { // underdamped
            double wd = omega * Math.sqrt(1.0 - zeta * zeta);
            e = Math.exp(-zeta * omega * dt);
            c1 = (v0 + zeta * omega * x) / wd;
            c2 = x;
            double cs = Math.cos(wd * dt), sn = Math.sin(wd * dt);
            x = e * (c2 * cs + c1 * sn);
            v0 = e * ((c1 * wd - zeta * omega * c2) * cs - (c2 * wd + zeta * omega * c1) * sn);
        } else { // overdamped
            double s = omega * Math.sqrt(zeta * zeta - 1.0);
            double r1 = -zeta * omega + s, r2 = -zeta * omega - s;
            // c1 and c2 are chosen so that c1 + c2 = x and c1·r1 + c2·r2 = v0, matching the
            // starting offset and velocity.
            c2 = (v0 - r1 * x) / (r2 - r1);
            c1 = x - c2;
            double e1 = Math.exp(r1 * dt), e2 = Math.exp(r2 * dt);
            x = c1 * e1 + c2 * e2;
            v0 = c1 * r1 * e1 + c2 * r2 * e2;
        }
        state[at] = (float) (target + x);
        state[at + 1] = (float) v0;
    }

    /** Impulse — kick the velocity channel without teleporting the value. */
    public static void kick(float[] state, int at, float impulse) {
        state[at + 1] += impulse;
    }

    /** Half-life → omega for a critically damped spring. */
    public static float omegaForHalfLife(float halfLife) {
        // Example: a 0.1 s half-life gives an omega of about 16.78. The 1e-4 floor avoids dividing
        // by zero.
        return 1.67835f / Math.max(1e-4f, halfLife);  // (1 + ωt)·e^(−ωt) = ½ at ωt ≈ 1.67835
    }

    /**
     * Clamp to a range. Kills outward velocity at the boundary so the spring doesn't
     * immediately push back through it.
     */
    public static void limit(float[] state, int at, float lo, float hi) {
        if (state[at] < lo) { state[at] = lo; if (state[at + 1] < 0) state[at + 1] = 0; }
        else if (state[at] > hi) { state[at] = hi; if (state[at + 1] > 0) state[at + 1] = 0; }
    }
}
