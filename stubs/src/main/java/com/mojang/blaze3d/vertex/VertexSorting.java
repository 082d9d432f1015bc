// Stand-in for Mojang's VertexSorting: how translucent vertices are ordered; only the constant this mod names; not the real game.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting f_276450_ = new VertexSorting() {};
}
