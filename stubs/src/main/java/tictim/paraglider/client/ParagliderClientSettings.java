// Stand-in for the Paraglider mod's client settings: where the stamina wheel sits, as fractions of the screen; not the real mod.
package tictim.paraglider.client;

public final class ParagliderClientSettings {
    private static final ParagliderClientSettings INSTANCE = new ParagliderClientSettings();

    public static ParagliderClientSettings get() { return INSTANCE; }

    public double staminaWheelX() { return 0.5; }

    public double staminaWheelY() { return 0.5; }
}
