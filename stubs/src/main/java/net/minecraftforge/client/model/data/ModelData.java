// Stand-in for Forge's ModelData: extra model data, always empty here; not the real game.
package net.minecraftforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {}
}
