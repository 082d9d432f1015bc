// Stand-in for Mojang's InputConstants: key codes by type, with English display names; not the real game.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

public class InputConstants {
    public static final Key f_84822_ = Type.KEYSYM.m_84895_(-1);

    private static final Map<Integer, String> NAMES = Map.of(
            32, "Space", 256, "Escape", 257, "Enter", 258, "Tab",
            340, "Left Shift", 341, "Left Control", 342, "Left Alt");
    /**
     * The key check reads only this set and ignores its window argument; the game asks GLFW for
     * the key's state on that window.
     */
    private static final Set<Key> HELD = ConcurrentHashMap.newKeySet();

    /** Host: a physical key goes down or up (KeyMapping.set reports it). */
    public static void standInKey(Key key, boolean down) {
        if (down) HELD.add(key);
        else HELD.remove(key);
    }

    /** Whether the keyboard key is held on the window. */
    public static boolean m_84830_(long window, int code) { return HELD.contains(Type.KEYSYM.m_84895_(code)); }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key m_84895_(int code) {
            return keys.computeIfAbsent(code, c -> new Key(this, c));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public int m_84873_() { return value; }

        public Type m_84868_() { return type; }

        /**
         * Gives plain English literal names, where the game mostly gives translatable names that
         * follow the chosen language.
         */
        public Component m_84875_() {
            String name;
            if (type == Type.MOUSE) name = switch (value) {
                case 0 -> "Left Button";
                case 1 -> "Right Button";
                case 2 -> "Middle Button";
                default -> "Button " + (value + 1);
            };
            else if (value == -1) name = "Not Bound";
            else if (value > 32 && value < 127) name = String.valueOf((char) value);
            else name = NAMES.getOrDefault(value, "Key " + value);
            return Component.m_237113_(name);
        }

        @Override
        public String toString() { return type + ":" + value; }
    }
}
