// Stand-in for Minecraft's VertexConsumer: accepts vertices and draws nothing; not the real game.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    VertexConsumer NONE = new VertexConsumer() {};

    default VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) { return this; }

    default VertexConsumer m_85950_(float r, float g, float b, float a) { return this; }

    default VertexConsumer m_7421_(float u, float v) { return this; }

    default VertexConsumer m_85969_(int packedLight) { return this; }

    default VertexConsumer m_5483_(double x, double y, double z) { return this; }

    default VertexConsumer m_86008_(int packedOverlay) { return this; }

    default VertexConsumer m_5601_(float nx, float ny, float nz) { return this; }

    default void m_5752_() {}

    // One whole vertex (position, colour, texture, overlay, light, normal), as models send them.
    default void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v,
                         int overlay, int light, float nx, float ny, float nz) {}
}
