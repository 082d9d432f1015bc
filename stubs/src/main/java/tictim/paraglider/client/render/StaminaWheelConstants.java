// Stand-in for the Paraglider mod's stamina wheel colours; not the real mod.
package tictim.paraglider.client.render;

public final class StaminaWheelConstants {
    private StaminaWheelConstants() {}

    /** Blinks every 200 ms: red while depleted, white otherwise, against a dark red. */
    public static int getBlinkColor(long ms, boolean depleted) {
        return ms / 200 % 2 == 0 ? (depleted ? 0xFFD02020 : 0xFFFFFFFF) : 0xFF602020;
    }
}
