package net.evviria.recrafted;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.StandInStart;

/** The mod started once per test run, as the start class loads it (with the client side). */
public final class Game {
    private static StandInStart start;

    private Game() {}

    public static synchronized StandInStart start() {
        if (start == null) {
            try {
                start = StandInStart.boot(true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Past the stun grace window of a fresh world.
            ticks(40);
        }
        return start;
    }

    public static void ticks(int n) {
        for (int i = 0; i < n; i++) start.tick();
    }

    /** The player standing at the spawn facing south, with fresh move state, no mobs about and nothing received yet. */
    public static ServerPlayer player() {
        StandInStart s = start();
        for (Entity e : s.level.allEntities()) if (!(e instanceof Player)) e.m_146870_();
        ticks(1);
        ServerPlayer p = s.player;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        p.m_21153_(p.m_21233_());
        p.m_7678_(0.5, 1, 0.5, 0, 0);
        p.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        // The client's per-player motion starts fresh too: no idle time or emote carried over,
        // and its twin stands where the server put the player, at rest.
        net.evviria.recrafted.client.PlayerMotion.ALL.clear();
        net.minecraft.client.player.LocalPlayer lp = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        lp.m_7678_(0.5, 1, 0.5, 0, 0);
        lp.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        ticks(1);
        for (int i = 0; i < 20 && !p.m_20096_(); i++) ticks(1);
        p.f_8906_.f_9742_.toClient.clear();
        return p;
    }

    /** The reset player with nothing in either hand, on the server and its client twin. */
    public static ServerPlayer barehanded() {
        ServerPlayer p = player();
        for (net.minecraft.world.entity.EquipmentSlot s : new net.minecraft.world.entity.EquipmentSlot[] {
                net.minecraft.world.entity.EquipmentSlot.MAINHAND, net.minecraft.world.entity.EquipmentSlot.OFFHAND}) {
            p.m_8061_(s, net.minecraft.world.item.ItemStack.f_41583_);
            net.minecraft.client.Minecraft.m_91087_().f_91074_.m_8061_(s, net.minecraft.world.item.ItemStack.f_41583_);
        }
        return p;
    }

    /** A zombie standing {@code dist} blocks in front of the player. */
    public static LivingEntity zombieAhead(double dist) {
        LivingEntity z = EntityType.f_20501_.m_20615_(start().level);
        z.m_7678_(0.5, 1, 0.5 + dist, 180, 0);
        start().level.m_7967_(z);
        return z;
    }

    /** Messages of a type that reached the player's client since {@link #player()}. */
    public static <T> List<T> received(ServerPlayer p, Class<T> type) {
        return p.f_8906_.f_9742_.toClient.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }
}
