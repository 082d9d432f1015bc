// Stand-in for the Paraglider mod itself: loaded by the start when reported present, it finds its plug-ins by their annotation,
// keeps each player's movement and stamina, runs the server's state machine each player tick and syncs it to the client; not the real mod.
package tictim.paraglider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import tictim.paraglider.api.movement.MovementPlugin;
import tictim.paraglider.api.movement.PlayerStateCondition;
import tictim.paraglider.api.plugin.ParagliderPlugin;
import tictim.paraglider.impl.movement.ClientPlayerMovement;
import tictim.paraglider.impl.movement.PlayerMovement;
import tictim.paraglider.impl.movement.PlayerStateMap;
import tictim.paraglider.impl.movement.ServerPlayerMovement;
import tictim.paraglider.network.SyncMovementHandle;

public final class ParagliderMod {
    public static final String MODID = "paraglider";
    /** The plug-in annotation as it stands in class files. */
    public static final String PLUGIN_ANNOTATION = "Ltictim/paraglider/api/plugin/ParagliderPlugin;";

    private static final ParagliderMod INSTANCE = new ParagliderMod();

    public record Branch(PlayerStateCondition condition, ResourceLocation target, double priority) {}

    private final PlayerStateMap stateMap = new PlayerStateMap();
    private final Map<ResourceLocation, List<Branch>> branches = new HashMap<>();
    private final Map<Player, PlayerMovement> movements = new WeakHashMap<>();

    private ParagliderMod() {}

    public static ParagliderMod instance() { return INSTANCE; }

    public PlayerStateMap getLocalPlayerStateMap() { return stateMap; }

    /** Loads the plug-in classes (the movement plug-ins add their branches) and follows every player's tick. */
    public void load(List<String> pluginClasses) throws ReflectiveOperationException {
        for (String name : pluginClasses) {
            // The scan goes by bytes, which also match a class that only names the annotation.
            Class<?> c = Class.forName(name, false, Thread.currentThread().getContextClassLoader());
            if (!c.isAnnotationPresent(ParagliderPlugin.class)) continue;
            Object plugin = c.getConstructor().newInstance();
            if (plugin instanceof MovementPlugin m) m.registerStateConnections((parent, condition, target, priority) ->
                    branches.computeIfAbsent(parent, k -> new ArrayList<>()).add(new Branch(condition, target, priority)));
        }
        branches.values().forEach(l -> l.sort(Comparator.comparingDouble(Branch::priority).reversed()));
        MinecraftForge.EVENT_BUS.addListener(this::tick);
    }

    public List<Branch> branches(ResourceLocation from) { return branches.getOrDefault(from, List.of()); }

    public synchronized PlayerMovement movement(Player p) {
        return movements.computeIfAbsent(p, k -> k instanceof ServerPlayer sp ? new ServerPlayerMovement(sp) : new ClientPlayerMovement(k));
    }

    private void tick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer sp)) return;
        ServerPlayerMovement m = (ServerPlayerMovement) movement(sp);
        m.update();
        if (!m.takeChanged()) return;
        List<PlayerMovement> clients;
        synchronized (this) {
            clients = movements.entrySet().stream().filter(en -> !(en.getKey() instanceof ServerPlayer)
                    && en.getKey().m_20148_().equals(sp.m_20148_())).map(Map.Entry::getValue).toList();
        }
        for (PlayerMovement c : clients) if (c instanceof SyncMovementHandle h)
            h.syncMovement(m.state().id(), m.stamina().stamina(), m.stamina().isDepleted(), m.recoveryDelay(), 0);
    }
}
