// Stand-in for Minecraft's PathNavigation: mobs do not path-find here, so stopping does nothing; not the real game.
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
    public void m_26573_() {
    }
}
