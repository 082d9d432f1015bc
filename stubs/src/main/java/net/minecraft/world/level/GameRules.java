// Stand-in for Minecraft's GameRules: only the boolean rules this mod reads; not the real game.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final Key<BooleanValue> f_46132_ = new Key<>("mobGriefing", true);
    public static final Key<BooleanValue> f_46131_ = new Key<>("doFireTick", true);

    private final Map<Key<BooleanValue>, BooleanValue> rules = new HashMap<>();

    public BooleanValue m_46170_(Key<BooleanValue> key) {
        return rules.computeIfAbsent(key, k -> new BooleanValue(k.defaultValue));
    }

    public boolean m_46207_(Key<BooleanValue> key) { return m_46170_(key).m_46223_(); }

    public static final class Key<T> {
        private final boolean defaultValue;

        Key(String id, boolean defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    public static class BooleanValue {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean m_46223_() { return value; }
        /**
         * The server argument is ignored here; in the game, setting a rule also runs its change
         * callback with that server.
         */
        public void m_46246_(boolean value, MinecraftServer server) { this.value = value; }
    }
}
