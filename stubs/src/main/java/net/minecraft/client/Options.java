// Stand-in for Minecraft's Options: the vanilla key mappings, camera type, field of view and hide-GUI flag; not the real game.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraftforge.client.settings.KeyConflictContext;

public class Options {
    public final KeyMapping f_92085_ = key("key.forward", 87, "key.categories.movement");
    public final KeyMapping f_92086_ = key("key.left", 65, "key.categories.movement");
    public final KeyMapping f_92087_ = key("key.back", 83, "key.categories.movement");
    public final KeyMapping f_92088_ = key("key.right", 68, "key.categories.movement");
    public final KeyMapping f_92089_ = key("key.jump", 32, "key.categories.movement");
    public final KeyMapping f_92090_ = key("key.sneak", 340, "key.categories.movement");
    public final KeyMapping f_92091_ = key("key.sprint", 341, "key.categories.movement");
    public final KeyMapping f_92092_ = key("key.inventory", 69, "key.categories.inventory");
    public final KeyMapping f_92095_ = new KeyMapping("key.use", KeyConflictContext.IN_GAME,
            InputConstants.Type.MOUSE.m_84895_(1), "key.categories.gameplay");
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", KeyConflictContext.IN_GAME,
            InputConstants.Type.MOUSE.m_84895_(0), "key.categories.gameplay");
    public final KeyMapping f_92097_ = new KeyMapping("key.pickItem", KeyConflictContext.IN_GAME,
            InputConstants.Type.MOUSE.m_84895_(2), "key.categories.gameplay");
    /**
     * Lists these eleven mappings only; the game's array also holds drop, chat, hotbar and other
     * keys.
     */
    public KeyMapping[] f_92059_ = {f_92096_, f_92095_, f_92097_, f_92085_, f_92086_, f_92087_, f_92088_, f_92089_, f_92090_, f_92091_, f_92092_};
    public boolean f_92062_;
    /**
     * A plain int in this stub; the game keeps field of view in an OptionInstance<Integer>.
     */
    public int fov = 70;
    private CameraType cameraType = CameraType.FIRST_PERSON;

    private static KeyMapping key(String name, int code, String category) {
        return new KeyMapping(name, KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM.m_84895_(code), category);
    }

    private final OptionInstance<Double> sensitivity = new OptionInstance<>(0.5);
    private final OptionInstance<Boolean> invertYMouse = new OptionInstance<>(false);

    public OptionInstance<Double> m_231964_() { return sensitivity; }
    public OptionInstance<Boolean> m_231820_() { return invertYMouse; }

    public CameraType m_92176_() { return cameraType; }
    public CameraType getCameraType() { return m_92176_(); }

    public void m_92157_(CameraType type) { cameraType = type; }
    public void setCameraType(CameraType type) { m_92157_(type); }
}
