// Stand-in for Forge's FMLClientSetupEvent: only what this mod calls; not the real game.
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {}
