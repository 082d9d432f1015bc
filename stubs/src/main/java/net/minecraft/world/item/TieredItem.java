// Stand-in for Minecraft's TieredItem: a tool or weapon of some material; not the real game.
package net.minecraft.world.item;

public class TieredItem extends Item {
    /** The tier of a material the stand-in doesn't name. */
    private static final Tier OTHER = new Tier() {};

    public TieredItem(Item.Properties properties) {
        super(properties);
    }

    /** The tier, named by the start of the item's id (iron_sword: iron, golden_axe: gold). */
    public Tier m_43314_() {
        String id = String.valueOf(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this));
        return switch (id.substring(id.indexOf(':') + 1).split("_")[0]) {
            case "iron" -> Tiers.IRON;
            case "golden" -> Tiers.GOLD;
            case "netherite" -> Tiers.NETHERITE;
            default -> OTHER;
        };
    }
}
