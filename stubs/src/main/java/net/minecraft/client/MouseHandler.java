// Stand-in for Minecraft's MouseHandler: the pointer's window position, set by the host; not the real game.
package net.minecraft.client;

public class MouseHandler {
    private double x, y;

    public double m_91589_() { return x; }
    public double m_91594_() { return y; }

    /** Host: the pointer moved to this window position. */
    public void standInMove(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
