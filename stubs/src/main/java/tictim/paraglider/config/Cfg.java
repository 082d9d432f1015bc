// Stand-in for the Paraglider mod's config: the default values only; not the real mod.
package tictim.paraglider.config;

public final class Cfg {
    private static final Cfg INSTANCE = new Cfg();

    public static Cfg get() { return INSTANCE; }

    public int startingStamina() { return 1000; }
}
