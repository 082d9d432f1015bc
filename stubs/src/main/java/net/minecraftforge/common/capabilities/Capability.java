// Stand-in for Forge's Capability: a named kind of capability; not the real game.
package net.minecraftforge.common.capabilities;

public class Capability<T> {
    private final String name;

    public Capability(String name) {
        this.name = name;
    }

    @Override public String toString() { return name; }
}
