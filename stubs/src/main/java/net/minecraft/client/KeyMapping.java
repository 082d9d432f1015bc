// Stand-in for Minecraft's KeyMapping: a named binding with held and queued-press state set by the host; not the real game.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final IKeyConflictContext context;
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, InputConstants.Type.KEYSYM.m_84895_(keyCode), category);
    }

    /**
     * The name only keys ALL and the category is dropped; the game's KeyMapping stores both and
     * records the category.
     */
    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Key key, String category) {
        this.context = context;
        this.key = key;
        ALL.put(name, this);
    }

    public static void set(InputConstants.Key key, boolean down) {
        InputConstants.standInKey(key, down);
        for (KeyMapping k : bound(key)) k.setDown(down);
    }

    public static void click(InputConstants.Key key) {
        for (KeyMapping k : bound(key)) if (k.context.isActive()) k.clickCount++;
    }

    public static void m_90835_(InputConstants.Key key) { click(key); }

    public static void releaseAll() {
        for (KeyMapping k : ALL.values()) k.isDown = false;
    }

    private static List<KeyMapping> bound(InputConstants.Key key) {
        List<KeyMapping> out = new ArrayList<>();
        for (KeyMapping k : ALL.values()) if (k.key == key) out.add(k);
        return out;
    }

    public void setDown(boolean down) { isDown = down; }

    public void m_7249_(boolean down) { setDown(down); }

    public boolean m_90857_() { return isDown && context.isActive(); }

    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public Component m_90863_() { return key.m_84875_(); }

    public InputConstants.Key getKey() { return key; }

    /** Whether a pressed keyboard key is this mapping's key. */
    public boolean m_90832_(int keysym, int scancode) {
        // The scancode is ignored; the game's KeyMapping matches it against a scancode key when
        // keysym is -1.
        return key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() == keysym;
    }

    // Keys are never rebound here, so each stays at its default.
    public boolean m_90864_() { return true; }
}
