package net.evviria.recrafted.moves;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class MoveWorld {
    private MoveWorld() {}

    public static Vec3 wallNormal(Level level, Player player) {
        AABB b = player.getBoundingBox();
        Vec3 best = null; double bestDot = -1;
        Vec3 look = horizontalLook(player);
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // The probe is shifted 0.32 toward the side and shrunk 0.2 top and bottom, so floor
            // and ceiling contact don't count as a wall.
            AABB probe = b.move(d.getStepX() * 0.32, 0, d.getStepZ() * 0.32).deflate(0, 0.2, 0);
            if (level.noCollision(player, probe)) continue;
            // Skips every direction while the slightly shrunk box already collides, so a player
            // stuck inside blocks gets no wall.
            if (!level.noCollision(player, b.deflate(0.01))) continue;
            // Scores run from 0.5 when looking into the wall to 1.5 when looking away, so the wall
            // most behind the player wins. Any touching wall beats the starting -1.
            double facing = 1.0 - (look.x * d.getStepX() + look.z * d.getStepZ()) * 0.5;
            if (facing > bestDot) { bestDot = facing; best = new Vec3(-d.getStepX(), 0, -d.getStepZ()); }
        }
        return best;
    }

    public static double groundBelow(Level level, Player player) {
        AABB b = player.getBoundingBox();
        // Steps down in 0.25 increments up to 4 blocks; the extra 0.05 makes standing on ground
        // report a drop of 0. With nothing found the result is capped at 4 below the feet.
        for (double drop = 0; drop <= 4.0; drop += 0.25)
            if (!level.noCollision(player, b.move(0, -drop - 0.05, 0))) return player.getY() - drop;
        return player.getY() - 4.0;
    }

    public static double ledgeTop(Level level, Player player) {
        Vec3 look = horizontalLook(player);
        if (look.lengthSqr() < 1.0E-4) return Double.NaN;
        double ground = groundBelow(level, player);
        AABB b = player.getBoundingBox();
        if (level.noCollision(player, b.move(look.x * 0.35, 0.1, look.z * 0.35))) return Double.NaN;
        Vec3 probe = player.position().add(look.scale(0.6));
        for (int i = 0; i <= 3; i++) {
            BlockPos pos = BlockPos.containing(probe.x, ground + i + 0.1, probe.z);
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
            if (shape.isEmpty()) continue;
            double top = pos.getY() + shape.max(Direction.Axis.Y);
            // A block with a solid block above it is not a ledge; scanning moves up to the next
            // layer.
            if (!level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()) continue;
            double climb = top - ground;
            // Ledge top must be 1.4 to 2.6 above the ground and 0.2 to 2.15 above the feet. With
            // ground 64 and top 66, climb is 2.0.
            if (climb < 1.4 || climb > 2.6) return Double.NaN;
            double rise = top - player.getY();
            if (rise > 2.15 || rise < 0.2) return Double.NaN;
            // Both a 1.79-tall column over the probe point and the player's own box raised onto
            // the top must be free, or the mantle is refused.
            AABB deck = new AABB(probe.x - 0.3, top + 0.01, probe.z - 0.3, probe.x + 0.3, top + 1.79, probe.z + 0.3);
            AABB lift = b.setMinY(top + 0.02).setMaxY(top + 1.82);
            return level.noCollision(player, deck) && level.noCollision(player, lift) ? top : Double.NaN;
        }
        return Double.NaN;
    }

    public static boolean wallKickOk(Level level, Player player, Vec3 normal) {
        if (normal == null) return false;
        // Wall kicks need at least 0.9 blocks of air below the feet.
        if (player.getY() - groundBelow(level, player) < 0.9) return false;
        Vec3 look = horizontalLook(player);
        double into = -(look.x * normal.x + look.z * normal.z);
        // When facing more than about 53 degrees into the wall, a solid block 2.6 up on that wall
        // is required.
        if (into > 0.6) {
            BlockPos head = BlockPos.containing(player.getX() - normal.x * 0.6, player.getY() + 2.6, player.getZ() - normal.z * 0.6);
            if (level.getBlockState(head).getCollisionShape(level, head).isEmpty()) return false;
        }
        return true;
    }

    /** The nearest of the four horizontal unit axes (±X or ±Z). */
    public static Vec3 snapAxis(Vec3 v) {
        return Math.abs(v.x) >= Math.abs(v.z) ? new Vec3(Math.signum(v.x), 0, 0) : new Vec3(0, 0, Math.signum(v.z));
    }

    /** Top of a ledge to grab, lo..hi above the feet, in the wall ahead along into; NaN if none. */
    public static double hangTop(Level level, Player player, double lo, double hi, Vec3 into) {
        return hangTopAt(level, player, player.position(), lo, hi, into);
    }

    /** hangTop with the player's feet at {@code at}. */
    public static double hangTopAt(Level level, Player player, Vec3 at, double lo, double hi, Vec3 into) {
        // The probe column stands 0.6 into the wall, as in ledgeTop; the lowest top in the window
        // with room above it is the ledge.
        Vec3 probe = at.add(into.scale(0.6));
        for (int y = (int) Math.floor(at.y + lo) - 1; y <= (int) Math.floor(at.y + hi); y++) {
            BlockPos pos = BlockPos.containing(probe.x, y, probe.z);
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
            if (shape.isEmpty()) continue;
            double top = pos.getY() + shape.max(Direction.Axis.Y);
            if (top < at.y + lo || top > at.y + hi) continue;
            if (!level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()) continue;
            return top;
        }
        return Double.NaN;
    }

    /** Side of a wall beside the player, relative to the look: 1 right, -1 left, 0 none. */
    public static int wallSide(Level level, Player player) {
        AABB b = player.getBoundingBox();
        // A player stuck inside blocks has no wall, as in wallNormal.
        if (!level.noCollision(player, b.deflate(0.01))) return 0;
        for (int side : new int[] {1, -1}) {
            Vec3 n = sideNormal(player, side);
            if (!level.noCollision(player, b.move(-n.x * 0.32, 0, -n.z * 0.32).deflate(0, 0.2, 0))) return side;
        }
        return 0;
    }

    /** Outward normal of a wall on that side of the look (1 right, -1 left). */
    public static Vec3 sideNormal(Player player, int side) {
        Vec3 look = horizontalLook(player);
        // The right of the look is (-look.z, 0, look.x), as in dirVector; the normal points back.
        return new Vec3(look.z * side, 0, -look.x * side);
    }

    /** The look along the wall plane, unit length; null when it points (nearly) into or off the wall. */
    public static Vec3 alongWall(Vec3 look, Vec3 n) {
        double d = look.x * n.x + look.z * n.z;
        Vec3 along = new Vec3(look.x - n.x * d, 0, look.z - n.z * d);
        return along.lengthSqr() < 0.04 ? null : along.scale(1 / Math.sqrt(along.lengthSqr()));
    }

    /** Which side of a runner going along dir the wall with normal n is on: -1 left, 1 right. */
    public static int runSide(Vec3 dir, Vec3 n) {
        return dir.z * n.x - dir.x * n.z < 0 ? -1 : 1;
    }

    /** A solid wall touches the player on the -n side at body height. */
    public static boolean wallAt(Level level, Player player, Vec3 n) {
        AABB probe = player.getBoundingBox().move(-n.x * 0.32, 0, -n.z * 0.32).deflate(0, 0.2, 0);
        return !level.noCollision(player, probe);
    }

    /** The right of a player facing into the wall with normal n. */
    public static Vec3 rightFacingWall(Vec3 n) {
        return new Vec3(n.z, 0, -n.x);
    }

    /**
     * A gap too low to stand in where the player is, moved by {@code offset}: a crawling body
     * fits there while a standing one would hit the ceiling.
     */
    public static boolean lowGapAhead(Level level, Player player, Vec3 offset) {
        Vec3 p = player.position().add(offset);
        AABB crawl = new AABB(p.x - 0.3, p.y + 0.05, p.z - 0.3, p.x + 0.3, p.y + 0.6, p.z + 0.3);
        return level.noCollision(player, crawl) && !level.noCollision(player, crawl.setMaxY(p.y + 1.8));
    }

    public static Vec3 horizontalLook(Player player) {
        float yaw = player.getYRot() * ((float) Math.PI / 180F);
        return new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
    }

    public static Vec3 dirVector(Player player, byte dir) {
        Vec3 look = horizontalLook(player);
        // Rotating look by 90 degrees; with yaw 0, look is (0,0,1) and right is (-1,0,0).
        Vec3 right = new Vec3(-look.z, 0, look.x);
        return switch (dir) {
            case Moves.DIR_BACK -> look.scale(-1);
            case Moves.DIR_LEFT -> right.scale(-1);
            case Moves.DIR_RIGHT -> right;
            default -> look;
        };
    }
}
