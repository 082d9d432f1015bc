// Stand-in for Minecraft's LightningBolt: only what this mod calls; not the real game.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityStruckByLightningEvent;

/** A bolt that strikes once where it stands, then fades after two more ticks. */
public class LightningBolt extends Entity {
    private int life = 2;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    /**
     * The first tick strikes every entity within 3 blocks around and 9 above the bolt: Forge's
     * EntityStruckByLightningEvent first (cancelled spares it), then 8 seconds of fire and 5 lightning damage.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (life == 2 && !m_9236_().f_46443_) {
            AABB area = new AABB(m_20185_() - 3, m_20186_() - 3, m_20189_() - 3, m_20185_() + 3, m_20186_() + 9, m_20189_() + 3);
            for (Entity e : m_9236_().m_6249_(this, area, Entity::m_6084_)) {
                if (MinecraftForge.EVENT_BUS.post(new EntityStruckByLightningEvent(e))) continue;
                e.m_20254_(8);
                e.m_6469_(m_9236_().m_269111_().standIn("lightning_bolt"), 5f);
            }
        }
        if (--life < 0) m_146870_();
    }
}
