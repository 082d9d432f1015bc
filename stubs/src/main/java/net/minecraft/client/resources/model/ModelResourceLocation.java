// Stand-in for Minecraft's ModelResourceLocation: a model id with its variant (ns:path#variant); not the real game.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public class ModelResourceLocation extends ResourceLocation {
    private final String variant;

    public ModelResourceLocation(String namespace, String path, String variant) {
        super(namespace, path);
        this.variant = variant;
    }

    @Override public String toString() { return super.toString() + "#" + variant; }
    @Override public boolean equals(Object o) { return o instanceof ModelResourceLocation m && super.equals(o) && m.variant.equals(variant); }
    @Override public int hashCode() { return 31 * super.hashCode() + variant.hashCode(); }
}
