// Stand-in for Minecraft's NoteBlockInstrument: only what this mod calls; not the real game.
package net.minecraft.world.level.block.state.properties;

public enum NoteBlockInstrument { HARP, BASEDRUM }
