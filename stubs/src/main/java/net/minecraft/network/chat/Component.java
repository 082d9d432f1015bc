// Stand-in for Minecraft's Component: literal or translatable text that renders to English; not the real game.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import net.minecraft.locale.Language;

public interface Component extends Message {
    /** The text as English, translation keys looked up in the en_us.json files on the classpath. */
    String getString();

    MutableComponent m_6881_();

    static MutableComponent m_237113_(String text) { return new MutableComponent(text, null, new Object[0]); }
    static MutableComponent m_237115_(String key) { return new MutableComponent(null, key, new Object[0]); }
    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(null, key, args); }
    static MutableComponent m_264642_(String key, String fallback, Object... args) {
        return m_237110_(Language.getInstance().getOrDefault(key).equals(key) ? fallback : key, args);
    }
    static MutableComponent m_237119_() { return m_237113_(""); }
}
