// Stand-in for Mojang's Lighting: the GL light setups, which do nothing here; not the real game.
package com.mojang.blaze3d.platform;

public class Lighting {
    public static void m_84931_() {}
    public static void m_166384_() {}
}
