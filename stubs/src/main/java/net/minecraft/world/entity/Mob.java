// Stand-in for Minecraft's Mob: a living entity with a target, goals and a straight-line navigation; not the real game.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    public final net.minecraft.world.entity.ai.goal.GoalSelector f_21345_ = new net.minecraft.world.entity.ai.goal.GoalSelector();
    private final PathNavigation navigation = new PathNavigation(this);
    private final net.minecraft.world.entity.ai.control.LookControl lookControl = new net.minecraft.world.entity.ai.control.LookControl(this);
    private final net.minecraft.world.entity.ai.Brain<Mob> brain = new net.minecraft.world.entity.ai.Brain<>();
    private LivingEntity target;
    private boolean aggressive;
    private boolean leftHanded;
    private final java.util.Set<EquipmentSlot> sureDrops = java.util.EnumSet.noneOf(EquipmentSlot.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public PathNavigation m_21573_() { return navigation; }
    public net.minecraft.world.entity.ai.Brain<?> m_6274_() { return brain; }

    /** The mob's idle cry, played where it stands. */
    public void m_8032_() {
        m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                net.minecraft.sounds.SoundEvent.m_262824_(new net.minecraft.resources.ResourceLocation("entity.mob.ambient")),
                m_5720_(), 1f, 1f);
    }
    public LivingEntity m_5448_() { return target; }
    public boolean m_21526_() { return leftHanded; }
    public void m_21559_(boolean left) { leftHanded = left; }
    public boolean m_5912_() { return aggressive || target != null; }
    public void m_21561_(boolean aggressive) { this.aggressive = aggressive; }
    /** Nothing leashes mobs in the stand-in. */
    public boolean m_21523_() { return false; }
    public boolean m_21525_() { return false; }
    public net.minecraft.world.entity.ai.control.LookControl m_21563_() { return lookControl; }
    /** Marks the slot's item as a sure drop. */
    public void m_21166_(EquipmentSlot slot) { sureDrops.add(slot); }

    /** A mob drops the equipment marked as sure drops. */
    @Override
    protected java.util.List<net.minecraft.world.item.ItemStack> standInDrops() {
        java.util.List<net.minecraft.world.item.ItemStack> out = new java.util.ArrayList<>();
        for (EquipmentSlot s : sureDrops) if (!m_6844_(s).m_41619_()) out.add(m_6844_(s));
        return out;
    }
    /** Forge's LivingChangeTargetEvent first: cancelled keeps the old target, else its (maybe changed) new one is taken. */
    public void m_6710_(LivingEntity target) {
        var e = new net.minecraftforge.event.entity.living.LivingChangeTargetEvent(this, target,
                net.minecraftforge.event.entity.living.LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(e)) return;
        this.target = e.getNewTarget();
    }

    /** On the server a living mob's goals and navigation run before it moves. */
    @Override
    public void m_8107_() {
        if (!m_9236_().f_46443_ && !m_21224_()) {
            f_21345_.m_25373_();
            navigation.m_7638_();
        }
        super.m_8107_();
    }
}
