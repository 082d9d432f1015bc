package net.evviria.recrafted;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * Public contract for other Recrafted mods.
 */
public final class RecraftedMovesApi {
    private RecraftedMovesApi() {}

    /** Tag of entity types treated as bosses by Recrafted Moves. */
    public static final TagKey<EntityType<?>> BOSSES = TagKey.m_203882_(
            Registries.f_256939_, new ResourceLocation(RecraftedMoves.MOD_ID, "bosses"));

    /** The shared forge:bosses entity type tag, also treated as bosses. */
    public static final TagKey<EntityType<?>> FORGE_BOSSES = TagKey.m_203882_(
            Registries.f_256939_, new ResourceLocation("forge", "bosses"));

    /** Tag of entity types that are never knocked into a fall. */
    public static final TagKey<EntityType<?>> NO_FALL = TagKey.m_203882_(
            Registries.f_256939_, new ResourceLocation(RecraftedMoves.MOD_ID, "no_fall"));

    /** Tag of entity types built like people, which topple over when they fall. */
    public static final TagKey<EntityType<?>> HUMANOID = TagKey.m_203882_(
            Registries.f_256939_, new ResourceLocation(RecraftedMoves.MOD_ID, "humanoid"));

    /** Tag of entity types that are pushed but never pinned or staggered. */
    public static final TagKey<EntityType<?>> NO_PIN = TagKey.m_203882_(
            Registries.f_256939_, new ResourceLocation(RecraftedMoves.MOD_ID, "no_pin"));

    /** Tag of entity types that raise a guard against a flurry of player hits. */
    public static final TagKey<EntityType<?>> GUARDS = TagKey.m_203882_(
            Registries.f_256939_, new ResourceLocation(RecraftedMoves.MOD_ID, "guards"));

    /** Tag of entity types that hop back from a close player. */
    public static final TagKey<EntityType<?>> TACTICAL = TagKey.m_203882_(
            Registries.f_256939_, new ResourceLocation(RecraftedMoves.MOD_ID, "tactical"));

    /** Tag of entity types that get the telegraphed heavy attack. */
    public static final TagKey<EntityType<?>> HEAVY_ATTACKERS = TagKey.m_203882_(
            Registries.f_256939_, new ResourceLocation(RecraftedMoves.MOD_ID, "heavy_attackers"));

    /** Item tag marking blades. */
    public static final TagKey<Item> BLADES = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation(RecraftedMoves.MOD_ID, "blades"));

    /** Block tag: blocks with a block entity that open as a box to rummage in. */
    public static final TagKey<Block> SEARCHABLE = TagKey.m_203882_(
            Registries.f_256747_, new ResourceLocation(RecraftedMoves.MOD_ID, "searchable"));

    /** Block tag: blocks that never open as a rummage. */
    public static final TagKey<Block> NOT_SEARCHABLE = TagKey.m_203882_(
            Registries.f_256747_, new ResourceLocation(RecraftedMoves.MOD_ID, "not_searchable"));

    public static boolean isBoss(Entity entity) {
        // An entity counts as a boss if either tag lists its type, so a pack can opt a mob in
        // through this mod's tag or the shared forge one.
        return entity.m_6095_().m_204039_(BOSSES) || entity.m_6095_().m_204039_(FORGE_BOSSES);
    }

    /* ===== [ Procedural tension ] ===== */

    private static volatile java.util.function.Supplier<Float> tension = () -> 0f;

    /**
     * Other mods supply the local player's tension. A null source is ignored.
     */
    public static void setTension(final java.util.function.Supplier<Float> source) {
        if (source != null) tension = source;
    }

    /** Current tension (0 if the source returns null or a non-finite value, or throws). */
    public static float tension() {
        // Any failure in a foreign provider, including Errors, is swallowed so another mod's bug
        // never breaks this mod's animation.
        try {
            final Float v = tension.get();
            // NaN or infinity from a provider would spread into every pose value, so those also
            // fall back to 0.
            return (v == null || !Float.isFinite(v)) ? 0f : v;
        } catch (final Throwable t) {
            return 0f;
        }
    }

    /* ===== [ Trail colors ] ===== */

    private static volatile java.util.function.Function<ItemStack, Integer> trail = s -> null;

    /** Other mods supply the RGB color for an item's trail; null = use the default white. */
    public static void setTrailColor(final java.util.function.Function<ItemStack, Integer> f) {
        if (f != null) trail = f;
    }

    /** The trail color for a held item (default white if the provider returns null or throws). */
    public static int trailColor(final ItemStack s) {
        try {
            final Integer c = trail.apply(s);
            // The result is used as given; nothing here limits it to 24 bits or strips alpha.
            return c == null ? 0xFFFFFF : c;
        } catch (final Throwable t) {
            return 0xFFFFFF;
        }
    }
}
