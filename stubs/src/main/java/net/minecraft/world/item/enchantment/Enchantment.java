// Stand-in for Minecraft's Enchantment: a kind of enchantment by id; not the real game.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;

public class Enchantment {
    private final ResourceLocation id;

    public Enchantment(String name) {
        this.id = new ResourceLocation(name);
    }

    public ResourceLocation id() { return id; }
}
