/*
 * Grants advancements in the "recrafted_moves" namespace as a player uses moves. hit handles moves
 * that connect and started handles moves as they begin; both map a move id from Moves to one or
 * more advancement paths and pass each to grant. A variant move also grants its base move, so a
 * roundhouse awards "kick" as well as "roundhouse". grant does nothing when the player has no
 * server, the advancement isn't loaded, or it is already complete.
 */
package net.evviria.recrafted.moves;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class MoveTraining {
    private MoveTraining() {}

    /**
     * Completes the advancement outright by awarding every criterion still remaining, so it works
     * whatever criteria the advancement defines.
     */
    public static void grant(ServerPlayer player, String path) {
        MinecraftServer server = player.getServer();
        if (server == null) return;
        Advancement advancement = server.getAdvancements().getAdvancement(new ResourceLocation("recrafted_moves", path));
        if (advancement == null) return;
        AdvancementProgress progress = player.getAdvancements().getOrStartProgress(advancement);
        // Returning early makes repeated grants for the same move cost only a lookup.
        if (progress.isDone()) return;
        for (String criterion : progress.getRemainingCriteria()) player.getAdvancements().award(advancement, criterion);
    }

    /**
     * The wall and shieldBreak flags add their own advancements on top of whatever the move
     * grants, and execute is read only for FINISHER.
     */
    static void hit(ServerPlayer player, byte move, boolean wall, boolean shieldBreak, boolean execute) {
        switch (move) {
            case Moves.KICK -> { grant(player, "kick"); }
            case Moves.ROUNDHOUSE -> { grant(player, "kick"); grant(player, "roundhouse"); }
            case Moves.FLY_KICK -> { grant(player, "kick"); grant(player, "fly_kick"); }
            case Moves.JUMP_KICK -> { grant(player, "kick"); grant(player, "jump_kick"); }
            case Moves.SWEEP -> { grant(player, "kick"); grant(player, "sweep"); }
            case Moves.SHOVE -> grant(player, "shove");
            case Moves.SHIELD_BASH -> { grant(player, "shove"); grant(player, "shield_bash"); }
            case Moves.FINISHER -> { grant(player, "finisher"); if (execute) grant(player, "execute"); }
            default -> {}
        }
        if (wall) grant(player, "wall_slam");
        if (shieldBreak) grant(player, "shield_break");
    }

    static void started(ServerPlayer player, byte move, int kicks) {
        switch (move) {
            case Moves.DODGE -> grant(player, "dodge");
            case Moves.ROLL -> { grant(player, "dodge"); grant(player, "roll"); }
            // The "wall_kick3" advancement also needs a kicks count of 3 or more; a count of 2
            // grants only "wall_kick".
            case Moves.WALL_KICK -> { grant(player, "wall_kick"); if (kicks >= 3) grant(player, "wall_kick3"); }
            case Moves.MANTLE -> grant(player, "mantle");
            case Moves.LAND_ROLL -> grant(player, "breakfall");
            case Moves.STOMP_LAND -> grant(player, "stomp");
            default -> {}
        }
    }
}
