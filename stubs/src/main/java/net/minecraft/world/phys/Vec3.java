// Stand-in for Minecraft's Vec3: an immutable 3D vector with real math; not the real game.
package net.minecraft.world.phys;

import net.minecraft.core.Position;

public class Vec3 implements Position {
    public static final Vec3 f_82478_ = new Vec3(0, 0, 0);

    public static Vec3 m_82528_(net.minecraft.core.Vec3i v) { return new Vec3(v.m_123341_(), v.m_123342_(), v.m_123343_()); }

    public final double f_82479_, f_82480_, f_82481_;
    public final double x, y, z;

    public Vec3(double x, double y, double z) {
        this.f_82479_ = this.x = x;
        this.f_82480_ = this.y = y;
        this.f_82481_ = this.z = z;
    }

    public Vec3 m_82520_(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }
    public Vec3 add(Vec3 v) { return m_82520_(v.x, v.y, v.z); }
    public Vec3 add(double dx, double dy, double dz) { return m_82520_(dx, dy, dz); }
    public Vec3 m_82549_(Vec3 v) { return add(v); }
    public Vec3 m_82546_(Vec3 v) { return m_82520_(-v.x, -v.y, -v.z); }
    public Vec3 subtract(Vec3 v) { return m_82546_(v); }
    public Vec3 m_82492_(double dx, double dy, double dz) { return m_82520_(-dx, -dy, -dz); }
    public Vec3 m_82542_(double fx, double fy, double fz) { return new Vec3(x * fx, y * fy, z * fz); }
    public Vec3 multiply(double fx, double fy, double fz) { return m_82542_(fx, fy, fz); }
    public Vec3 scale(double f) { return m_82542_(f, f, f); }
    public Vec3 m_82490_(double f) { return scale(f); }

    public double lengthSqr() { return x * x + y * y + z * z; }
    public double m_82556_() { return lengthSqr(); }
    public double m_82553_() { return Math.sqrt(lengthSqr()); }
    public double m_165924_() { return Math.sqrt(x * x + z * z); }
    public double m_165925_() { return x * x + z * z; }

    /** The unit look direction for a pitch and yaw in degrees. */
    public static Vec3 directionFromRotation(float pitch, float yaw) { return m_82498_(pitch, yaw); }
    /**
     * Plain double sine and cosine are used here, while the game reads its float sine table, so
     * results can differ in the last digits.
     */
    public static Vec3 m_82498_(float pitch, float yaw) {
        float p = pitch * ((float) Math.PI / 180f), w = -yaw * ((float) Math.PI / 180f);
        double cp = Math.cos(p);
        return new Vec3(Math.sin(w) * cp, -Math.sin(p), Math.cos(w) * cp);
    }
    public double m_82554_(Vec3 v) { return m_82546_(v).m_82553_(); }
    public double m_82557_(Vec3 v) { return m_82546_(v).m_82556_(); }
    public double distanceToSqr(Vec3 v) { return m_82557_(v); }
    public static Vec3 atCenterOf(net.minecraft.core.BlockPos pos) { return new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5); }
    public static Vec3 m_82512_(net.minecraft.core.BlockPos pos) { return atCenterOf(pos); }
    public static Vec3 m_82539_(net.minecraft.core.BlockPos pos) { return new Vec3(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5); }
    public double m_82531_(double px, double py, double pz) { return m_82557_(new Vec3(px, py, pz)); }
    public double m_82526_(Vec3 v) { return x * v.x + y * v.y + z * v.z; }

    public Vec3 m_82537_(Vec3 v) { return new Vec3(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x); }
    public Vec3 normalize() { return m_82541_(); }
    public Vec3 m_82541_() {
        double len = m_82553_();
        return len < 1.0E-4 ? f_82478_ : new Vec3(x / len, y / len, z / len);
    }

    @Override public double m_7096_() { return x; }
    @Override public double m_7098_() { return y; }
    @Override public double m_7094_() { return z; }

    /**
     * Compares with ==, so 0.0 equals -0.0 and NaN never equals itself, unlike the game, which
     * compares each axis with Double.compare.
     */
    @Override public boolean equals(Object o) { return o instanceof Vec3 v && v.x == x && v.y == y && v.z == z; }
    @Override public int hashCode() { return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z); }
    @Override public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
