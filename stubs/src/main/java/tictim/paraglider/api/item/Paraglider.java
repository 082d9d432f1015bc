// Stand-in for the Paraglider mod's Paraglider item API: only what this mod calls; not the real mod.
package tictim.paraglider.api.item;

import net.minecraft.world.item.ItemStack;

public interface Paraglider {
    boolean isParagliding(ItemStack stack);

    void setParagliding(ItemStack stack, boolean paragliding);
}
