// Stand-in for Minecraft's DamageType: a damage kind by id (its tags live in data/<ns>/tags/damage_type); not the real game.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceLocation;

public record DamageType(ResourceLocation id) {
}
