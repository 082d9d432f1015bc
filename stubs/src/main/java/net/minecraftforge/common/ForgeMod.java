// Stand-in for Forge's ForgeMod: only the entity reach attribute; not the real game.
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.registries.RegistryObject;

public class ForgeMod {
    public static final RegistryObject<Attribute> ENTITY_REACH = RegistryObject.standIn(new ResourceLocation("forge", "entity_reach"),
            new Attribute("forge.entity_reach", 3, 0, 1024));
}
