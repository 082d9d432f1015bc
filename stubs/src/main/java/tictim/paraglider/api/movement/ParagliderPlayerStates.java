// Stand-in for the Paraglider mod's ParagliderPlayerStates: the ids of the movement states and flags this mod uses; not the real mod.
package tictim.paraglider.api.movement;

import net.minecraft.resources.ResourceLocation;

public final class ParagliderPlayerStates {
    public static final ResourceLocation IDLE = new ResourceLocation("paraglider", "idle");
    public static final ResourceLocation PARAGLIDING = new ResourceLocation("paraglider", "paragliding");

    private ParagliderPlayerStates() {}

    public static final class Flags {
        public static final ResourceLocation FLAG_PARAGLIDING = new ResourceLocation("paraglider", "paragliding");
        public static final ResourceLocation FLAG_ASCENDING = new ResourceLocation("paraglider", "ascending");

        private Flags() {}
    }
}
