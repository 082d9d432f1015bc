// Stand-in for Mojang's Window: only what this mod calls; not the real game.
package com.mojang.blaze3d.platform;

public class Window {
    // No GLFW window exists here; input is read from the host's key state. The handle is a placeholder: GLFW is
    // never initialised here, so a GLFW call given it returns at once.
    public long m_85439_() { return 1L; }

    // An 854 x 480 window at GUI scale 2, the size the stand-in's screens are laid out for.
    public int m_85443_() { return 854; }
    public int m_85444_() { return 480; }
    public int m_85445_() { return net.minecraft.client.Minecraft.GUI_WIDTH; }
    public int m_85446_() { return net.minecraft.client.Minecraft.GUI_HEIGHT; }
}
