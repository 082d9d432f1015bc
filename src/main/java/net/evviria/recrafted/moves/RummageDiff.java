/*
 * Compares two states of a container, given as parallel key and count arrays plus per-key player
 * totals, and reports at most one put and one take. A first pass sums the net change of each key
 * across the container. A second pass keeps a slot only when mine confirms that the player's side
 * moved that key the opposite way, so container changes the player was not part of are ignored.
 * For each direction it counts the qualifying slots and remembers the one with the largest change.
 * held then narrows a put or take by what the cursor held; keys are compared with equals.
 */
package net.evviria.recrafted.moves;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Item-level rummage accounting over opaque slot keys. The container keeps slot identity; the
 * player's side is counted per key across slots.
 */
public final class RummageDiff {
    private RummageDiff() {}

    // Same values as Rummage's A_TAKE, A_PUT, A_SCOOP_*, A_PICK, A_PLACE and A_DAB.
    public static final byte TAKE = 2, PUT = 3, SCOOP_TAKE = 4, SCOOP_PUT = 5, PICK = 6, PLACE = 7, DAB = 10;

    /** Number of slots from which a put or take counts as a scoop. */
    static final int SCOOP = 3;

    /** One rummage event and the container slot it concerns. */
    public record Event(byte kind, int slot) {}

    /**
     * At most one put and one take event between two snapshots. Keys are opaque slot tokens
     * (null = empty); a slot counts only when the container and the player's side moved that key
     * in opposite directions.
     */
    public static List<Event> diff(Object[] keysA, int[] countsA, Object[] keysB, int[] countsB,
                                   Map<?, Integer> playerA, Map<?, Integer> playerB) {
        var out = new ArrayList<Event>(2);
        // Arrays of different lengths yield no events.
        if (keysA.length != keysB.length) return out;
        // net change of each key across the container
        var box = new HashMap<Object, Integer>();
        for (int i = 0; i < keysA.length; i++) {
            // If a slot kept its key, only the count change is added. If the key changed, the old
            // key is debited in full and the new one credited: 5 stone replaced by 2 dirt gives
            // stone -5 and dirt +2.
            if (Objects.equals(keysA[i], keysB[i])) {
                if (keysA[i] != null && countsA[i] != countsB[i]) {
                    box.merge(keysA[i], countsB[i] - countsA[i], Integer::sum);
                }
            } else {
                if (keysA[i] != null) box.merge(keysA[i], -countsA[i], Integer::sum);
                if (keysB[i] != null) box.merge(keysB[i], countsB[i], Integer::sum);
            }
        }
        // The strict > comparisons below mean the lowest slot wins when changes tie.
        int puts = 0, putSlot = -1, putBest = 0;
        int takes = 0, takeSlot = -1, takeBest = 0;
        // count the slots that lost or gained, keeping the one with the biggest change
        for (int i = 0; i < keysA.length; i++) {
            int lost = 0, gained = 0;
            if (Objects.equals(keysA[i], keysB[i])) {
                if (keysA[i] != null) {
                    int d = countsB[i] - countsA[i];
                    // Taking 16 iron gives box -16 and player +16, so lost=16. Items removed while
                    // the player's total stays the same are not counted.
                    if (d < 0 && mine(keysA[i], box, playerA, playerB, -1)) lost = -d;
                    else if (d > 0 && mine(keysA[i], box, playerA, playerB, +1)) gained = d;
                }
            } else {
                if (keysA[i] != null && mine(keysA[i], box, playerA, playerB, -1)) lost = countsA[i];
                if (keysB[i] != null && mine(keysB[i], box, playerA, playerB, +1)) gained = countsB[i];
            }
            if (lost > 0) { takes++; if (lost > takeBest) { takeBest = lost; takeSlot = i; } }
            if (gained > 0) { puts++; if (gained > putBest) { putBest = gained; putSlot = i; } }
        }
        // A put is added before a take, and each reports its largest-change slot.
        if (puts > 0) out.add(new Event(puts >= SCOOP ? SCOOP_PUT : PUT, putSlot));
        if (takes > 0) out.add(new Event(takes >= SCOOP ? SCOOP_TAKE : TAKE, takeSlot));
        return out;
    }

    /**
     * Refines a diff event by the cursor: a take into the cursor becomes {@link #PICK}, a put
     * that left part of the cursor stack becomes {@link #DAB}, and any other put from the cursor
     * becomes {@link #PLACE}.
     */
    public static byte held(byte kind, Object moved, Object carriedA, int countA, Object carriedB, int countB) {
        // Without a moved item the kind is left unchanged.
        if (moved == null) return kind;
        // the moved item arrived on the cursor: new item or more of it
        if (kind == TAKE && Objects.equals(moved, carriedB) && (!Objects.equals(carriedA, carriedB) || countB > countA)) return PICK;
        // the cursor kept the item but lost some of it
        if (kind == PUT && Objects.equals(moved, carriedA) && Objects.equals(carriedA, carriedB) && countB > 0 && countB < countA) return DAB;
        // the moved item came off the cursor
        if (kind == PUT && Objects.equals(moved, carriedA) && (!Objects.equals(carriedA, carriedB) || countB < countA)) return PLACE;
        return kind;
    }

    /**
     * For a loss, dir<0 requires the container's net change to be negative and the player's to be
     * positive; for a gain, the reverse.
     */
    private static boolean mine(Object k, Map<Object, Integer> box, Map<?, Integer> playerA, Map<?, Integer> playerB, int dir) {
        int boxDelta = box.getOrDefault(k, 0), playerDelta = count(playerB, k) - count(playerA, k);
        return dir < 0 ? boxDelta < 0 && playerDelta > 0 : boxDelta > 0 && playerDelta < 0;
    }

    /**
     * A key missing from the map counts as 0.
     */
    private static int count(Map<?, Integer> m, Object k) {
        var v = m.get(k);
        return v == null ? 0 : v;
    }
}
