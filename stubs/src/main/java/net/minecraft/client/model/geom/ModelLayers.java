// Stand-in for Minecraft's ModelLayers: only the player, player armour, elytra, zombie and pig layers the mod and the stand-in's renderers name; not the real game.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds only nine of the game's many layer constants, each with the game's own model and layer
 * names.
 */
public final class ModelLayers {
    private ModelLayers() {}

    public static final ModelLayerLocation f_171162_ = new ModelLayerLocation(new ResourceLocation("minecraft", "player"), "main");
    public static final ModelLayerLocation f_171166_ = new ModelLayerLocation(new ResourceLocation("minecraft", "player_slim"), "main");
    public static final ModelLayerLocation f_171164_ = new ModelLayerLocation(new ResourceLocation("minecraft", "player"), "inner_armor");
    public static final ModelLayerLocation f_171165_ = new ModelLayerLocation(new ResourceLocation("minecraft", "player"), "outer_armor");
    public static final ModelLayerLocation f_171167_ = new ModelLayerLocation(new ResourceLocation("minecraft", "player_slim"), "inner_armor");
    public static final ModelLayerLocation f_171168_ = new ModelLayerLocation(new ResourceLocation("minecraft", "player_slim"), "outer_armor");
    public static final ModelLayerLocation f_171157_ = new ModelLayerLocation(new ResourceLocation("minecraft", "elytra"), "main");
    public static final ModelLayerLocation f_171223_ = new ModelLayerLocation(new ResourceLocation("minecraft", "zombie"), "main");
    public static final ModelLayerLocation f_171205_ = new ModelLayerLocation(new ResourceLocation("minecraft", "pig"), "main");
}
