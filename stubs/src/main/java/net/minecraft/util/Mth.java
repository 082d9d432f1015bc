// Stand-in for Minecraft's Mth: only the math this mod calls; not the real game.
package net.minecraft.util;

public class Mth {
    /**
     * Exact Math.sin and Math.cos, where the game reads a lookup table, so results can differ
     * slightly from the game's.
     */
    public static float sin(float a) { return (float) Math.sin(a); }
    public static float cos(float a) { return (float) Math.cos(a); }
    public static float m_14031_(float a) { return sin(a); }
    public static float m_14089_(float a) { return cos(a); }

    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    public static int m_14045_(int v, int min, int max) { return v < min ? min : Math.min(v, max); }
    public static int clamp(int v, int min, int max) { return m_14045_(v, min, max); }
    public static float clamp(float v, float min, float max) { return m_14036_(v, min, max); }
    public static int m_14167_(float v) { return (int) Math.ceil(v); }
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }

    public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }
    public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }

    public static float wrapDegrees(float deg) { return m_14177_(deg); }
    public static float m_14177_(float deg) {
        float d = deg % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }

    public static float m_14189_(float t, float a, float b) { return a + t * m_14177_(b - a); }

    public static int m_14107_(double v) { return (int) Math.floor(v); }
    public static int m_14143_(float v) { return (int) Math.floor(v); }
    public static float m_14116_(float v) { return (float) Math.sqrt(v); }
}
