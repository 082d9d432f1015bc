/*
 * Decides each bare-fist swing's beat from the previous beat, the tick of the previous swing and
 * the swing's charge, and maps beats to a punch index, a hand and the finisher.
 */
package net.evviria.recrafted.moves;

/**
 * Bare-fist chain rules: swings with enough charge inside a short window climb
 * one beat each, up to the finisher on the fourth beat. Pure rules class with
 * no Minecraft types.
 */
public final class FistCombo {
    private FistCombo() {
    }

    /** Most ticks between two swings that still continue the chain. */
    public static final int WINDOW = 25;
    /** A beat must read as a swing, not a twitch. */
    public static final float MIN_CHARGE = 0.6f;
    /** Fourth beat is the finisher: chain ends there (no fifth). */
    public static final int LENGTH = 4;

    /**
     * @param lastTick tick of the previous fist swing
     * @return the beat, 1..4, or 0 when the swing is too weak to count
     */
    public static int next(int beat, int lastTick, int now, float charge) {
        // A weak swing breaks the chain; otherwise it continues inside the
        // window or starts over at beat 1.
        if (charge < MIN_CHARGE) return 0;
        // The chain continues only from beats 1 to 3, within WINDOW ticks and with time not
        // running backwards: beat 2 at tick 100 followed by a swing at 120 gives 3, at 126 gives
        // 1, and after beat 4 the chain always restarts at 1.
        boolean inWindow = beat > 0 && beat < LENGTH
                && now - lastTick <= WINDOW && now >= lastTick;
        return inWindow ? beat + 1 : 1;
    }

    /** True on the finisher beat. */
    public static boolean finisher(int beat) {
        return beat == LENGTH;
    }

    /** Zero-based punch index for a beat (0..3). */
    public static int punch(int beat) {
        // Clamps out-of-range beats: 0 gives 0, 4 gives 3 and 6 gives 3.
        return Math.max(0, Math.min(LENGTH, beat) - 1);
    }

    /** Beats 2 and 4 are thrown with the off hand. */
    public static boolean offHand(int beat) {
        return beat == 2 || beat == 4;
    }
}
