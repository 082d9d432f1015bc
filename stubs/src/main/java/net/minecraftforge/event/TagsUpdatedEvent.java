// Stand-in for Forge's TagsUpdatedEvent: posted after tags are (re)loaded; not the real game.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

public class TagsUpdatedEvent extends Event {
}
