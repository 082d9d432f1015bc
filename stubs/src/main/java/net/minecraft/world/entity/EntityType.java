// Stand-in for Minecraft's EntityType: a factory, category and size per kind of entity; not the real game.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<ArmorStand> f_20529_ = register("armor_stand", Builder.m_20704_(ArmorStand::new, MobCategory.MISC).m_20699_(0.5f, 1.975f));
    public static final EntityType<Creeper> f_20558_ = register("creeper", Builder.m_20704_(Creeper::new, MobCategory.MONSTER).m_20699_(0.6f, 1.7f));
    public static final EntityType<Pig> f_20510_ = register("pig", Builder.m_20704_(Pig::new, MobCategory.CREATURE).m_20699_(0.9f, 0.9f));
    public static final EntityType<Zombie> f_20501_ = register("zombie", Builder.m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6f, 1.95f));
    public static final EntityType<ExperienceOrb> f_20570_ = register("experience_orb", Builder.<ExperienceOrb>m_20704_(ExperienceOrb::new, MobCategory.MISC).m_20699_(0.5f, 0.5f));
    public static final EntityType<Player> f_20532_ = register("player", Builder.<Player>m_20704_((t, l) -> null, MobCategory.MISC).m_20699_(0.6f, 1.8f));

    // Types the stand-in never spawns: they exist to be named and compared.
    public static final EntityType<Entity> f_20454_ = register("giant", Builder.<Entity>m_20704_((t, l) -> null, MobCategory.MISC));
    public static final EntityType<Entity> f_20458_ = register("husk", Builder.<Entity>m_20704_((t, l) -> null, MobCategory.MISC));
    public static final EntityType<Entity> f_20459_ = register("illusioner", Builder.<Entity>m_20704_((t, l) -> null, MobCategory.MISC));
    public static final EntityType<Entity> f_20461_ = register("item", Builder.<Entity>m_20704_((t, l) -> null, MobCategory.MISC));
    public static final EntityType<Entity> f_20492_ = register("villager", Builder.<Entity>m_20704_((t, l) -> null, MobCategory.MISC));
    public static final EntityType<Entity> f_20493_ = register("vindicator", Builder.<Entity>m_20704_((t, l) -> null, MobCategory.MISC));
    public static final EntityType<Entity> f_20494_ = register("wandering_trader", Builder.<Entity>m_20704_((t, l) -> null, MobCategory.MISC));
    public static final EntityType<Entity> f_20495_ = register("witch", Builder.<Entity>m_20704_((t, l) -> null, MobCategory.MISC));
    public static final EntityType<Entity> f_20497_ = register("wither_skeleton", Builder.<Entity>m_20704_((t, l) -> null, MobCategory.MISC));
    public static final EntityType<Entity> f_20513_ = register("pillager", Builder.<Entity>m_20704_((t, l) -> null, MobCategory.MISC));
    public static final EntityType<Entity> f_20568_ = register("evoker", Builder.<Entity>m_20704_((t, l) -> null, MobCategory.MISC));
    public static final EntityType<Chicken> f_20555_ = register("chicken", Builder.m_20704_(Chicken::new, MobCategory.CREATURE).m_20699_(0.4f, 0.7f));
    public static final EntityType<LightningBolt> f_20465_ = register("lightning_bolt", Builder.<LightningBolt>m_20704_(LightningBolt::new, MobCategory.MISC).m_20699_(0f, 0f));
    /**
     * Its factory makes nothing, so m_20615_ gives null for arrows, while the game creates an
     * arrow.
     */
    public static final EntityType<net.minecraft.world.entity.projectile.Arrow> f_20548_ = register("arrow",
            Builder.<net.minecraft.world.entity.projectile.Arrow>m_20704_((t, l) -> null, MobCategory.MISC).m_20699_(0.5f, 0.5f));

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;

    private EntityType(EntityFactory<T> factory, EntityDimensions dimensions) {
        this.factory = factory;
        this.dimensions = dimensions;
    }

    private static <T extends Entity> EntityType<T> register(String id, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, new ResourceLocation(id), builder.m_20712_(id));
    }

    public T m_20615_(Level level) { return factory.m_20721_(this, level); }
    public EntityDimensions m_20680_() { return dimensions; }
    /** The id without its namespace when that is minecraft. */
    public String m_147048_() {
        // The game always gives just the path, whatever the namespace.
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? "?" : "minecraft".equals(id.getNamespace()) ? id.getPath() : id.toString();
    }

    public boolean m_204039_(TagKey<EntityType<?>> tag) { return tag.contains(BuiltInRegistries.ENTITY_TYPE.getKey(this)); }

    @Override public String toString() { return "EntityType{" + BuiltInRegistries.ENTITY_TYPE.getKey(this) + "}"; }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private EntityDimensions dimensions = new EntityDimensions(0.6f, 1.8f);

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        /**
         * The category is dropped; the game keeps it on the built type.
         */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory);
        }

        public Builder<T> m_20699_(float width, float height) {
            dimensions = new EntityDimensions(width, height);
            return this;
        }

        // How far clients track the entity and how often it is synced: the stand-in's client shares the server's entities.
        public Builder<T> m_20702_(int chunks) { return this; }
        public Builder<T> m_20717_(int ticks) { return this; }

        public EntityType<T> m_20712_(String id) { return new EntityType<>(factory, dimensions); }
    }
}
