/*
 * Registers the thrown-item entity type under the recrafted_moves namespace through a deferred
 * register. The builder runs lazily inside the supplier when the registry fires, and init must be
 * given the mod event bus before registration happens, or THROWN_ITEM never resolves.
 */
package net.evviria.recrafted;

import net.evviria.recrafted.moves.ThrownItemEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Entity-type registry (thrown item). */
public final class MovesEntities {

    private MovesEntities() {}

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "recrafted_moves");

    /**
     * The supplier runs only at registration time, so THROWN_ITEM holds no value before then and
     * must not be read during class loading or mod construction.
     */
    public static final RegistryObject<EntityType<ThrownItemEntity>> THROWN_ITEM =
            ENTITIES.register("thrown_item", () ->
                    EntityType.Builder.<ThrownItemEntity>m_20704_(ThrownItemEntity::new, MobCategory.MISC)
                            .m_20699_(0.4f, 0.4f)
                            .m_20702_(64)
                            .m_20717_(1)
                            .m_20712_("thrown_item"));

    public static void init(IEventBus bus) {
        ENTITIES.register(bus);
    }
}
