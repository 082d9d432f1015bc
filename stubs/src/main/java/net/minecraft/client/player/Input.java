// Stand-in for Minecraft's Input: the local player's movement impulses for one tick; not the real game.
package net.minecraft.client.player;

public class Input {
    public float f_108566_;
    public float f_108567_;
    // up, down, left, right keys held
    public boolean f_108568_, f_108569_, f_108570_, f_108571_;
    public boolean f_108572_;
    public boolean f_108573_;

    public void m_214106_(boolean movingSlowly, float slowFactor) {}
}
