/*
 * Resolves a held item to a Resolved record holding its archetype, grip, combo graph and merged
 * tuning, taken from one generation of weapon profiles. A Set parses raw JSON strings, picks the
 * highest-priority default profile for each archetype, and fills gaps from the built-in set read
 * from the jar. Each Set caches results per Item under its own lock. The reload listener rebuilds
 * the server Set, and on datapack sync its raw strings go to players, whose receive builds the
 * same Set on the client. Tag updates clear every cache. The attribute hook calls the resolver to
 * add reach, with a guard against re-entry while a resolve is computing.
 */
package net.evviria.recrafted.moves;

import com.google.common.collect.Multimap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.evviria.recrafted.MovesConfig;
import net.evviria.recrafted.RecraftedMoves;
import net.evviria.recrafted.RecraftedMovesApi;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.util.thread.EffectiveSide;

/**
 * The active weapon profile per held item. Resolution: built-in class tags → {@link RecraftedMovesApi#BLADES} →
 * a matching profile's archetype → item class and stats. Server side reads the datapack set
 * ({@code data/<namespace>/recrafted_moves/weapon_profiles/}), client side the set synced from the server; both
 * fall back to the built-in profiles shipped in the jar.
 */
public final class WeaponProfiles {

    /**
     * The path is relative to a datapack namespace; builtin() also reads the same folder from the
     * classpath.
     */
    public static final String DIR = "recrafted_moves/weapon_profiles";

    /** Built-in class tags. */
    public static final TagKey<Item> DAGGERS = tag("daggers");
    public static final TagKey<Item> POLEARMS = tag("polearms");
    public static final TagKey<Item> HEAVY = tag("heavy_weapons");

    /**
     * All three class tags live in the recrafted_moves namespace, e.g. recrafted_moves:daggers.
     */
    private static TagKey<Item> tag(String path) {
        return TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("recrafted_moves", path));
    }

    /** Everything a read needs about one weapon, built once per item and cached. */
    public static final class Resolved {
        /**
         * Shared result for non-weapons: one-handed grip, no graph, and tuning that is a damage
         * multiplier of 1 with every other field 0.
         */
        public static final Resolved NONE = new Resolved(WeaponArchetype.NONE, WeaponArchetype.GRIP_ONE, null,
                WeaponProfile.defaults(WeaponArchetype.NONE), "none");

        public final byte archetype;
        public final byte grip;
        /** The weapon's combo graph; null when no profile provides one. */
        public final ComboGraph graph;
        /** Merged tuning: own profile, then the archetype's default profile, then the built-in default. */
        final float[] tuning;
        /** The resolving profile id, or "builtin"/"none". */
        public final String profile;

        Resolved(byte archetype, byte grip, ComboGraph graph, float[] tuning, String profile) {
            this.archetype = archetype;
            this.grip = grip;
            this.graph = graph;
            this.tuning = tuning;
            this.profile = profile;
        }

        /**
         * Unlike WeaponProfile.tune, an out-of-range field reads 0 here, so callers always get a
         * usable number.
         */
        public float tune(int field) {
            return field < 0 || field >= tuning.length ? 0f : tuning[field];
        }

        /**
         * FIST and NONE both count as not a weapon; only blade, polearm, heavy and dagger do.
         */
        public boolean weapon() {
            return archetype > WeaponArchetype.FIST;
        }
    }

    /** One loaded generation. The {@link #raw} strings are sent to clients as-is (same parse both sides). */
    static final class Set {
        final List<WeaponProfile> profiles;
        /**
         * Indexed by archetype code; filled in the constructor and not changed afterward.
         */
        final WeaponProfile[] defaults = new WeaponProfile[WeaponArchetype.COUNT];
        final Map<String, String> raw;
        /**
         * Keyed by Item identity, so every stack of one item shares the first result computed
         * until the cache is cleared; guarded by this Set's monitor.
         */
        final Map<Item, Resolved> cache = new IdentityHashMap<>();

        Set(Map<String, String> raw, Set fallbackGeneration) {
            this.raw = raw;
            this.profiles = new ArrayList<>();
            // Iterates raw in its map order; with the >= test below, the later of two
            // equal-priority defaults for the same archetype wins.
            for (Map.Entry<String, String> e : raw.entrySet()) {
                try {
                    WeaponProfile p = WeaponProfile.parse(e.getKey(),
                            JsonParser.parseString(e.getValue()).getAsJsonObject());
                    profiles.add(p);
                    if (WeaponArchetype.valid(p.defaultFor)) {
                        WeaponProfile cur = defaults[p.defaultFor];
                        if (cur == null || p.priority >= cur.priority) defaults[p.defaultFor] = p;
                    }
                } catch (RuntimeException ex) {
                    // Any failure, including malformed JSON, skips only that entry; the rest of
                    // the generation still loads.
                    RecraftedMoves.LOGGER.warn("Recrafted Moves: weapon profile {} skipped: {}", e.getKey(), ex.getMessage());
                }
            }
            // Archetypes with no default in this generation borrow the fallback's default, so a
            // datapack need not redefine them; the built-in set passes null and keeps its gaps.
            Set fb = fallbackGeneration;
            if (fb != null) for (int i = 0; i < defaults.length; i++)
                if (defaults[i] == null) defaults[i] = fb.defaults[i];
        }

        int size() {
            return profiles.size();
        }

        /**
         * Synchronized on the Set, which tagsUpdated also locks when it clears the cache.
         */
        synchronized Resolved resolve(ItemStack stack) {
            Resolved r = cache.get(stack.m_41720_());
            if (r == null) {
                // compute() reads the item's attribute modifiers, which fires ItemAttributeModifierEvent again;
                // the flag keeps the attribute hook from re-entering the resolver.
                COMPUTING.set(Boolean.TRUE);
                try { r = compute(stack); } finally { COMPUTING.set(Boolean.FALSE); }
                cache.put(stack.m_41720_(), r);
            }
            return r;
        }

        private Resolved compute(ItemStack stack) {
            if (stack.m_41619_()) {                                    // bare hand = the fist archetype
                // Without a fist default profile, the graph is null, the tuning is built-in and
                // the profile id is "builtin".
                WeaponProfile fd = defaults[WeaponArchetype.FIST];
                return new Resolved(WeaponArchetype.FIST, WeaponArchetype.GRIP_ONE,
                        fd == null ? null : fd.graph, WeaponProfile.merge(null, fd, WeaponArchetype.FIST),
                        fd == null ? "builtin" : fd.id);
            }
            // The class tags decide first, in this order, so an item in both daggers and polearms
            // is a dagger; a profile's archetype and the item class count only when no tag
            // matches.
            byte arch = stack.m_204117_(DAGGERS) ? WeaponArchetype.DAGGER
                    : stack.m_204117_(POLEARMS) ? WeaponArchetype.POLEARM
                    : stack.m_204117_(HEAVY) ? WeaponArchetype.HEAVY
                    : stack.m_204117_(RecraftedMovesApi.BLADES) ? WeaponArchetype.BLADE
                    : WeaponArchetype.NONE;
            WeaponProfile own = match(stack);
            // A matched profile with no archetype (-1) leaves arch as NONE, so the class check
            // still runs.
            if (arch == WeaponArchetype.NONE && own != null) arch = own.archetype;
            if (arch == WeaponArchetype.NONE) arch = WeaponProfiles.byClass(stack);
            // So a profile that declares archetype fist for a held item still resolves as not a
            // weapon.
            if (arch == WeaponArchetype.NONE || arch == WeaponArchetype.FIST) {
                return Resolved.NONE;   // not a weapon
            }
            WeaponProfile def = defaults[arch];
            // The own profile's graph wins, then the archetype default's. The grip falls back the
            // same way and finally to the archetype's natural grip, so a dagger with no grip set
            // anywhere is reverse-gripped.
            ComboGraph g = own != null && own.graph != null ? own.graph : def == null ? null : def.graph;
            byte grip = own != null && own.grip >= 0 ? own.grip
                    : def != null && def.grip >= 0 ? def.grip
                    : WeaponArchetype.defaultGrip(arch);
            return new Resolved(arch, grip, g,
                    WeaponProfile.merge(own, def, arch), own != null ? own.id : def != null ? def.id : "builtin");
        }

        /** Profiles naming the item id first, then item tags; the higher priority wins. */
        private WeaponProfile match(ItemStack stack) {
            // An unregistered item gives an empty id, which no profile lists because parse drops
            // blank entries.
            ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            String id = key == null ? "" : key.toString();
            WeaponProfile best = null;
            for (WeaponProfile p : profiles) {
                // The >= test lets the later of equal-priority item profiles win; the tag pass
                // below runs only when no profile lists the id.
                if (p.items.contains(id) && (best == null || p.priority >= best.priority)) best = p;
            }
            if (best != null) return best;
            // In the tag pass a later profile needs a strictly higher priority, so on a tie the
            // first profile in load order keeps the item; tag names that yield no location are
            // skipped.
            for (WeaponProfile p : profiles) {
                for (String t : p.tags) {
                    ResourceLocation tid = ResourceLocation.m_135820_(t);
                    if (tid != null && stack.m_204117_(TagKey.m_203882_(Registries.f_256913_, tid))
                            && (best == null || p.priority > best.priority)) best = p;
                }
            }
            return best;
        }
    }

    /** Re-entrancy guard for the attribute hook (see {@link Set#resolve}). */
    private static final ThreadLocal<Boolean> COMPUTING = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /** Archetype from the vanilla item class, else from the item's main-hand attack modifiers; -1 = not a weapon. */
    static byte byClass(ItemStack stack) {
        // SwordItem, AxeItem and TridentItem decide directly; AxeItem is tested before DiggerItem
        // because vanilla axes are digger items too.
        Item item = stack.m_41720_();
        if (item instanceof SwordItem) return WeaponArchetype.BLADE;
        if (item instanceof AxeItem) return WeaponArchetype.HEAVY;
        if (item instanceof TridentItem) return WeaponArchetype.POLEARM;
        if (item instanceof DiggerItem) return WeaponArchetype.NONE;       // pickaxe/shovel/hoe: never a weapon
        Multimap<Attribute, AttributeModifier> mods = stack.m_41638_(EquipmentSlot.MAINHAND);
        if (!mods.containsKey(Attributes.f_22281_)) return WeaponArchetype.NONE;   // no attack damage modifier
        // Starts from the bases fromStats expects and sums only ADDITION modifiers, ignoring
        // multiplying ones. Example: +5 damage and -2.4 speed give damage 6 and speed 1.6, which
        // is a BLADE.
        float dmg = 1f, speed = 4f;
        for (AttributeModifier m : mods.get(Attributes.f_22281_))
            if (m.m_22217_() == AttributeModifier.Operation.ADDITION)
                dmg += (float) m.m_22218_();
        for (AttributeModifier m : mods.get(Attributes.f_22283_))
            if (m.m_22217_() == AttributeModifier.Operation.ADDITION)
                speed += (float) m.m_22218_();
        return WeaponArchetype.fromStats(speed, dmg);
    }

    // ---- the built-in set ----

    private static final String[] BUILTIN = {"blade", "polearm", "heavy", "dagger", "fist"};

    /**
     * Built lazily once from jar resources. A missing file is skipped silently and an unreadable
     * one is logged; the Set is still created from whatever was read.
     */
    static synchronized Set builtin() {
        if (builtin == null) {
            Map<String, String> raw = new LinkedHashMap<>();
            for (String id : BUILTIN) {
                String path = "/data/recrafted_moves/" + DIR + "/" + id + ".json";
                try (InputStream in = WeaponProfiles.class.getResourceAsStream(path)) {
                    // Re-serializing the parsed JSON gives the same compact string form as the
                    // datapack path, and the ids become recrafted_moves:<name>.
                    if (in != null) raw.put("recrafted_moves:" + id,
                            JsonParser.parseReader(
                                    new InputStreamReader(in, StandardCharsets.UTF_8)).toString());
                } catch (Exception ex) {
                    RecraftedMoves.LOGGER.warn("Recrafted Moves: built-in weapon profile {} unreadable: {}", id, ex.toString());
                }
            }
            builtin = new Set(raw, null);
        }
        return builtin;
    }

    /**
     * Whole generations are swapped by assignment; volatile lets other threads see the new Set,
     * and readers copy the field to a local before use.
     */
    private static volatile Set server = null;
    private static volatile Set client = null;
    private static Set builtin = null;

    static final class Loader extends SimpleJsonResourceReloadListener {
        Loader() {
            // The parent collects the JSON files under DIR in every namespace, keyed by resource
            // location, and hands them to the override below.
            super(GSON, DIR);
        }

        @Override
        protected void m_5787_(Map<ResourceLocation, JsonElement> map, ResourceManager rm, ProfilerFiller p) {
            Map<String, String> raw = new LinkedHashMap<>();
            // Sorting by id makes load order, and so equal-priority tie-breaking, the same on
            // every reload and on clients that rebuild from these strings.
            map.keySet().stream().sorted().forEach(id -> raw.put(id.toString(), map.get(id).toString()));
            // The built-in set is the fallback for missing archetype defaults; the previous server
            // generation is dropped along with its cache.
            server = new Set(raw, builtin());
            RecraftedMoves.LOGGER.info("Recrafted Moves: {} weapon profiles loaded", server.size());
        }
    }

    private static final Gson GSON = new GsonBuilder().create();

    @SubscribeEvent
    public static void addReloadListener(AddReloadListenerEvent e) {
        e.addListener(new Loader());
    }

    @SubscribeEvent
    public static void tagsUpdated(TagsUpdatedEvent e) {
        // Caches hold archetypes derived from tags, so any tag change must empty them; each cache
        // is cleared under its Set's lock so the clear cannot interleave with a resolve.
        Set s = server;
        if (s != null) synchronized (s) {
            s.cache.clear();
        }
        Set c = client;
        if (c != null) synchronized (c) {
            c.cache.clear();
        }
        Set b = builtin;
        if (b != null) synchronized (b) {
            b.cache.clear();
        }
    }

    /** Sends the loaded profile set to one joining player, or to all players on a datapack reload. */
    @SubscribeEvent
    public static void datapackSync(OnDatapackSyncEvent e) {
        Set s = server;
        // Nothing is sent before the first reload, so clients keep resolving from the built-in
        // set.
        if (s == null) return;
        // Sends the raw strings, not parsed profiles, so the client runs the same parse and skips
        // the same entries.
        MovePackets.WeaponProfileSync msg = new MovePackets.WeaponProfileSync(s.raw);
        if (e.getPlayer() != null) MovesNetwork.toPlayer(e.getPlayer(), msg);
        else for (ServerPlayer p : e.getPlayerList().m_11314_()) MovesNetwork.toPlayer(p, msg);
    }

    public static void receive(Map<String, String> raw) {
        // Each server generation replaces the previous client one, keeping the built-in defaults
        // as the fallback.
        client = new Set(raw, builtin());
        RecraftedMoves.LOGGER.info("Recrafted Moves: {} weapon profiles from the server", client.size());
    }

    /** Resolves from the side's loaded set, or from the built-in set before anything is loaded. */
    public static Resolved resolve(ItemStack stack, boolean clientSide) {
        // Before any set is loaded for that side, or after clearClient, the built-in set answers.
        Set s = clientSide ? client : server;
        if (s == null) {
            s = builtin();
        }
        return s.resolve(stack);
    }

    /** Convenience: resolve the player's main-hand weapon for the right side. */
    public static Resolved of(Player player) {
        // The level's client flag chooses between the client and server sets.
        return resolve(player.m_21205_(), player.m_9236_().f_46443_);
    }

    public static int count(boolean client) {
        Set s = client ? WeaponProfiles.client : server;
        // -1 means that side has no loaded set yet; the built-in set is not counted.
        return s == null ? -1 : s.size();
    }

    // ---- attributes ----

    private static final UUID REACH_ID = UUID.fromString("5b1f3c3e-2f7d-4c39-9a7e-1d6f0c4ab140");

    /** Adds the weapon's reach bonus to the main-hand entity reach while weapon stances are on. */
    @SubscribeEvent
    public static void attributes(ItemAttributeModifierEvent event) {
        // Only main-hand, non-empty stacks get reach.
        if (event.getSlotType() != EquipmentSlot.MAINHAND || event.getItemStack().m_41619_()) return;
        // Returns while a resolve on this thread is computing, because compute reads these same
        // modifiers and would otherwise re-enter the resolver; it also returns when stances are
        // disabled.
        if (COMPUTING.get() || !MovesConfig.weaponStances()) return;
        // the event carries no entity: pick the resolver by the logical side
        boolean client = EffectiveSide.get().isClient();
        Resolved r = resolve(event.getItemStack(), client);
        // Non-weapons get no reach even if a profile sets one; with only the built-in tuning a
        // polearm adds 0.5 blocks, while blades and fists add nothing.
        float reach = r.weapon() ? r.tune(WeaponProfile.T_REACH_BONUS) : 0f;
        if (reach > 0f)
            event.addModifier(ForgeMod.ENTITY_REACH.get(),
                    new AttributeModifier(REACH_ID, "Recrafted Moves shaft reach", reach, AttributeModifier.Operation.ADDITION));
    }

    public static void clearClient() {
        // Dropping the client set makes client-side resolves fall back to the built-in set until
        // the next sync arrives.
        client = null;
    }
}
