// Stand-in for Minecraft's ClientLevel: the client's view of the integrated server's level, where the local player stands in for its server twin; not the real game.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private LocalPlayer player;

    public ClientLevel(Level shared) {
        super(shared, true);
    }

    public void addPlayer(LocalPlayer player) {
        this.player = player;
    }

    @Override
    public Entity m_6815_(int id) {
        if (player != null && player.m_19879_() == id) return player;
        return super.m_6815_(id);
    }

    @Override
    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Player p : super.m_6907_()) if (p instanceof AbstractClientPlayer cp) out.add(cp);
        return out;
    }
}
