// Stand-in for Minecraft's Position: anything with x, y and z; not the real game.
package net.minecraft.core;

public interface Position {
    double m_7096_();
    double m_7098_();
    double m_7094_();
}
