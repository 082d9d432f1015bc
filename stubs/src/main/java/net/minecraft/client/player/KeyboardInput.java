// Stand-in for Minecraft's KeyboardInput: movement impulses read from the movement key mappings; not the real game.
package net.minecraft.client.player;

import net.minecraft.client.Options;

public class KeyboardInput extends Input {
    private final Options options;

    public KeyboardInput(Options options) {
        this.options = options;
    }

    @Override
    public void m_214106_(boolean movingSlowly, float slowFactor) {
        f_108568_ = options.f_92085_.m_90857_();
        f_108569_ = options.f_92087_.m_90857_();
        f_108570_ = options.f_92086_.m_90857_();
        f_108571_ = options.f_92088_.m_90857_();
        f_108567_ = impulse(f_108568_, f_108569_);
        f_108566_ = impulse(f_108570_, f_108571_);
        f_108572_ = options.f_92089_.m_90857_();
        f_108573_ = options.f_92090_.m_90857_();
        if (movingSlowly) {
            f_108566_ *= slowFactor;
            f_108567_ *= slowFactor;
        }
    }

    private static float impulse(boolean positive, boolean negative) {
        return positive == negative ? 0 : positive ? 1 : -1;
    }
}
