// Stand-in for Minecraft's AttributeInstance: a base value plus modifiers, computed as vanilla does; not the real game.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AttributeInstance {
    private final Attribute attribute;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private double base;

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        this.base = attribute.m_22082_();
    }

    public double m_22115_() { return base; }
    public void m_22100_(double base) { this.base = base; }

    public AttributeModifier m_22111_(UUID id) { return modifiers.get(id); }
    public boolean m_22109_(AttributeModifier m) { return modifiers.containsKey(m.m_22209_()); }
    public void m_22125_(AttributeModifier m) {
        if (modifiers.putIfAbsent(m.m_22209_(), m) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
    }
    public void m_22120_(UUID id) { modifiers.remove(id); }
    /**
     * Both add methods do the same here; the game keeps permanent modifiers apart from transient
     * ones, for saving.
     */
    public void m_22118_(AttributeModifier m) { m_22125_(m); }

    public double m_22135_() {
        double v = base;
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.ADDITION) v += m.m_22218_();
        double total = v;
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) total += v * m.m_22218_();
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) total *= 1 + m.m_22218_();
        return attribute.m_6740_(total);
    }
}
