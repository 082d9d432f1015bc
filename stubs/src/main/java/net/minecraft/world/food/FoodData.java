// Stand-in for Minecraft's FoodData: food level, saturation and exhaustion; not the real game.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturation = 5f, exhaustion;

    public int m_38702_() { return foodLevel; }
    public float getExhaustionLevel() { return exhaustion; }

    /** Every 4 points of exhaustion take one point of saturation, or of food once saturation is gone. */
    public void m_38703_(float amount) {
        exhaustion = Math.min(exhaustion + amount, 40f);
        while (exhaustion >= 4f) {
            exhaustion -= 4f;
            if (saturation > 0) saturation = Math.max(0, saturation - 1);
            else foodLevel = Math.max(0, foodLevel - 1);
        }
    }
}
