// Stand-in for Minecraft's AbstractClientPlayer: a player on the client, with its default skin chosen from its UUID, and its elytra wing angles; not the real game.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    private static final String[] SKINS = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    public float f_108542_, f_108543_, f_108544_;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0f, profile);
    }

    private int skin() {
        return Math.floorMod(m_20148_().hashCode(), SKINS.length * 2);
    }

    public String m_108564_() {
        return skin() < SKINS.length ? "slim" : "default";
    }

    public ResourceLocation m_108560_() {
        int i = skin();
        return new ResourceLocation("textures/entity/player/" + (i < SKINS.length ? "slim/" : "wide/") + SKINS[i % SKINS.length] + ".png");
    }
}
