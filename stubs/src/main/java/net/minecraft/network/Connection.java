// Stand-in for Minecraft's Connection: one in-process link between a server player and its client; not the real game.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public class Connection {
    /** The server-side player at this link's server end. */
    public ServerPlayer player;
    /** True when this process's own client (Minecraft) sits at the other end and runs the client handlers. */
    public boolean local;
    /** False to act as a peer without this mod's channels (a vanilla client or server). */
    public boolean remoteHasMod = true;
    /** Every message that reached the client end, in order. */
    public final List<Object> toClient = new ArrayList<>();
    /** Client handlers of messages sent to this link's client, run on its next tick (or at its join), as a client reads its queued packets. */
    public final List<Runnable> pending = new ArrayList<>();
    /** Server handlers of messages from this link's client, run on the server's next tick. */
    public final List<Runnable> toServer = new ArrayList<>();

    public Connection(ServerPlayer player) {
        this.player = player;
    }

    /** Runs the handlers queued so far; what they send meanwhile waits for the next turn. */
    public static void run(List<Runnable> queue) {
        List<Runnable> now = new ArrayList<>(queue);
        queue.clear();
        now.forEach(Runnable::run);
    }
}
