// Stand-in for Minecraft's ProfilerFiller: the profiler a reload reports to; not the real game.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
