// Stand-in for Minecraft's ArmorMaterial: only its name; not the real game.
package net.minecraft.world.item;

public interface ArmorMaterial {
    String m_6082_();
}
