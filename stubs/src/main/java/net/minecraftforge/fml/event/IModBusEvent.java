// Stand-in for Forge's IModBusEvent marker: events fired on a mod's own bus; not the real game.
package net.minecraftforge.fml.event;

public interface IModBusEvent {}
