// Stand-in for the Paraglider mod's stamina wheel renderer: the wheel's segments are built and nothing is drawn; not the real mod.
package tictim.paraglider.client.render;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;

public abstract class StaminaWheelRenderer {
    public void renderStamina(GuiGraphics g, int x, int y, double radius) {
        Player p = Minecraft.m_91087_().f_91074_;
        if (p != null) makeWheel(p, new Wheel());
    }

    protected abstract void makeWheel(Player player, Wheel wheel);

    public static class Wheel {
        /** Each fill as {from, to, colour} in stamina units. */
        public final List<int[]> fills = new ArrayList<>();

        public void fill(int from, int to, int color) { fills.add(new int[] {from, to, color}); }
    }
}
