// Stand-in for Minecraft's LevelRenderer: only the light lookup; the stand-in has no light engine, so every spot is full bright; not the real game.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class LevelRenderer {
    public static int m_109541_(BlockGetter level, BlockPos pos) { return 0xF000F0; }
}
