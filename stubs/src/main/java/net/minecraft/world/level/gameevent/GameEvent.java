// Stand-in for Minecraft's GameEvent: only the vibrations this mod mutes or raises; not the real game.
package net.minecraft.world.level.gameevent;

public class GameEvent {
    public static final GameEvent f_157785_ = new GameEvent("step");
    public static final GameEvent f_157770_ = new GameEvent("hit_ground");
    public static final GameEvent f_157811_ = new GameEvent("projectile_land");
    public static final GameEvent f_157796_ = new GameEvent("block_open");

    private final String name;

    public GameEvent(String name) {
        this.name = name;
    }

    @Override public String toString() { return name; }
}
