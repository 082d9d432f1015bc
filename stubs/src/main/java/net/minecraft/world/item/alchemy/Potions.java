// Stand-in for Minecraft's Potions: only the potions this mod names; not the real game.
package net.minecraft.world.item.alchemy;

import java.util.LinkedHashMap;
import java.util.Map;

public class Potions {
    static final Map<String, Potion> BY_NAME = new LinkedHashMap<>();

    public static final Potion f_43598_ = register(new Potion("empty"));
    public static final Potion f_43599_ = register(new Potion("water"));

    private static Potion register(Potion p) {
        BY_NAME.put(p.name(), p);
        return p;
    }
}
