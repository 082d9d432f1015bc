// Stand-in for Minecraft's ClientLevel: the client's view of the integrated server's level, where the local player stands in for its server twin; not the real game.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private LocalPlayer player;
    private final Map<Integer, RemotePlayer> remotes = new HashMap<>();

    public ClientLevel(Level shared) {
        super(shared, true);
    }

    public void addPlayer(LocalPlayer player) {
        this.player = player;
    }

    @Override
    public Entity m_6815_(int id) {
        if (player != null && player.m_19879_() == id) return player;
        Entity e = super.m_6815_(id);
        return e instanceof Player other && !(e instanceof AbstractClientPlayer) ? remote(other) : e;
    }

    // Other players show here as remote twins that follow their server players.
    private RemotePlayer remote(Player other) {
        RemotePlayer r = remotes.computeIfAbsent(other.m_19879_(), id -> {
            RemotePlayer t = new RemotePlayer(this, other.m_36316_());
            t.m_20234_(id);
            return t;
        });
        r.m_6034_(other.m_20185_(), other.m_20186_(), other.m_20189_());
        r.f_19854_ = other.f_19854_; r.f_19855_ = other.f_19855_; r.f_19856_ = other.f_19856_;
        r.m_146922_(other.m_146908_());
        r.m_146926_(other.m_146909_());
        r.f_19859_ = other.f_19859_; r.f_19860_ = other.f_19860_;
        r.f_20883_ = other.f_20883_; r.f_20884_ = other.f_20884_;
        r.f_20885_ = other.f_20885_; r.f_20886_ = other.f_20886_;
        r.m_6853_(other.m_20096_());
        return r;
    }

    // Typed as the level's players (not AbstractClientPlayer) so callers may test for the client player class.
    @Override
    public List<? extends Player> m_6907_() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Player p : super.m_6907_()) if (p instanceof AbstractClientPlayer cp) out.add(cp);
        return out;
    }

    // The client's own sounds (none kept from it, or kept from the local player) go to the sound manager.
    @Override
    protected void played(Sound s) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (s.except() != null && s.except() != mc.f_91074_) return;
        mc.m_91106_().m_120367_(new net.minecraft.client.resources.sounds.SimpleSoundInstance(s.sound(), s.source(),
                s.volume(), s.pitch(), f_46441_, s.x(), s.y(), s.z()));
    }

    /** Every entity the client draws. */
    public Iterable<Entity> m_104735_() { return allEntities(); }

    /** Takes an entity out of the level, as the client does on the server's word. */
    public void m_171642_(int id, Entity.RemovalReason reason) {
        Entity e = m_6815_(id);
        if (e != null) e.m_146870_();
    }
}
