// Stand-in for Minecraft's TieredItem: a tool or weapon of some material; not the real game.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class TieredItem extends Item {
    /** The tier of a material the stand-in doesn't name: wood's, which adds no damage. */
    private static final Tier OTHER = () -> 0;
    /** The main-hand attack modifiers every weapon shares, so that holding another replaces them. */
    private static final java.util.UUID DAMAGE_ID = java.util.UUID.nameUUIDFromBytes("stand-in weapon damage".getBytes());
    private static final java.util.UUID SPEED_ID = java.util.UUID.nameUUIDFromBytes("stand-in weapon speed".getBytes());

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

    /** A weapon's main-hand attack damage (on top of the tier's) and attack speed, as the game's weapons give them. */
    protected Multimap<Attribute, AttributeModifier> weapon(EquipmentSlot slot, float damage, float speed) {
        if (slot != EquipmentSlot.MAINHAND) return super.m_7167_(slot);
        return ImmutableMultimap.of(
                Attributes.f_22281_, new AttributeModifier(DAMAGE_ID, "Stand-in weapon", damage + m_43314_().m_6631_(), AttributeModifier.Operation.ADDITION),
                Attributes.f_22283_, new AttributeModifier(SPEED_ID, "Stand-in weapon", speed, AttributeModifier.Operation.ADDITION));
    }
}
