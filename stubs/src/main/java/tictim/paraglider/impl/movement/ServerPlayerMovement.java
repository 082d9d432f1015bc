// Stand-in for the Paraglider mod's ServerPlayerMovement: the server's movement of a player, with its own fall tracking; not the real mod.
package tictim.paraglider.impl.movement;

import net.minecraft.server.level.ServerPlayer;

public class ServerPlayerMovement extends PlayerMovement {
    private double accumulatedFallDistance;
    private double prevY;
    private boolean movementChanged;

    public ServerPlayerMovement(ServerPlayer player) {
        super(player);
        prevY = player.m_20186_();
    }

    public void markMovementChanged() { movementChanged = true; }

    /** Whether the movement changed since the last call; the mod then syncs it to the client. */
    public boolean takeChanged() {
        boolean c = movementChanged;
        movementChanged = false;
        return c;
    }

    /** The stand-in has no panic paragliding, so there is nothing to reset. */
    public void resetPanicParaglidingState() {}

    @Override protected double fallDistance() { return accumulatedFallDistance; }
    @Override protected void markChanged() { markMovementChanged(); }

    @Override
    public void update() {
        double y = player.m_20186_();
        if (player.m_20096_()) accumulatedFallDistance = 0;
        else if (y < prevY) accumulatedFallDistance += prevY - y;
        prevY = y;
        super.update();
    }
}
