// Stand-in for Minecraft's Projectile: a thrown or shot entity; not the real game.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Keeps the owner and its id, finding the owner again by scanning the level's entities; the id is
 * saved as a string under Owner, whereas the game stores a UUID.
 */
public abstract class Projectile extends Entity {
    private Entity owner;
    private UUID ownerId;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void m_5602_(Entity owner) {
        this.owner = owner;
        this.ownerId = owner == null ? null : owner.m_20148_();
    }

    /** The owner, found again by its id after a load. */
    public Entity m_19749_() {
        if (owner == null && ownerId != null)
            for (Entity e : m_9236_().allEntities()) if (e.m_20148_().equals(ownerId)) owner = e;
        return owner;
    }

    /** A living, non-spectating target that does not ride with the owner. */
    protected boolean m_5603_(Entity target) {
        Entity o = m_19749_();
        return !target.m_5833_() && target.m_6084_() && (o == null || !o.m_20365_(target));
    }

    protected void m_6532_(HitResult hit) {
        if (hit instanceof EntityHitResult e) m_5790_(e);
        else if (hit instanceof BlockHitResult b) m_8060_(b);
    }

    protected void m_5790_(EntityHitResult hit) {}

    protected void m_8060_(BlockHitResult hit) {}

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (ownerId != null) tag.m_128359_("Owner", ownerId.toString());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128425_("Owner", 8)) {
            ownerId = UUID.fromString(tag.m_128461_("Owner"));
            owner = null;
        }
    }
}
