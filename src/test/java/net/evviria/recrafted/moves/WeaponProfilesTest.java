/*
 * Checks how WeaponProfiles turns an item stack into an archetype, grip, profile id, combo graph
 * and tunings, both for the server's set (false) and for the client's synced copy (true). The
 * tests count what a reload loads, walk the lookup order from tag down to stats, replace the
 * client set with a sync packet and restore it with a reload, and check the reach a held weapon
 * adds.
 */
package net.evviria.recrafted.moves;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

class WeaponProfilesTest {
    @BeforeAll
    static void start() {
        Game.start();
    }

    @Test
    void theReloadLoadsTheBuiltInAndDataPackProfilesAndSkipsABrokenOne() {
        // blade, polearm, heavy, dagger and fist from the jar, war_pick from the test pack; broken is skipped
        assertEquals(6, WeaponProfiles.count(false));
        // war_pick comes only from the test data pack, which makes it a dagger with its own combo
        // graph.
        WeaponProfiles.Resolved r = WeaponProfiles.resolve(new ItemStack(Weapons.WAR_PICK), false);
        assertEquals("recrafted_moves_test:war_pick", r.profile);
        assertEquals(WeaponArchetype.DAGGER, r.archetype);
        // The light input's start node must be the pack's own pick node.
        assertEquals("pick", r.graph.node(r.graph.start(ComboGraph.IN_LIGHT)).id);
        assertEquals(0.5f, r.tune(WeaponProfile.T_BACKSTAB), 1e-6, "tuning it leaves out comes from the dagger default");
    }

    @Test
    void itemsResolveByTagThenProfileThenClassThenStats() {
        // CLUB is a plain Item under the id minecraft:stone_axe, so only the heavy_weapons tag can
        // make it heavy, and it resolves to a two-handed grip.
        WeaponProfiles.Resolved club = WeaponProfiles.resolve(new ItemStack(Weapons.CLUB), false);
        assertEquals(WeaponArchetype.HEAVY, club.archetype, "heavy_weapons tag on a plain item");
        assertEquals("recrafted_moves:heavy", club.profile);
        assertEquals(WeaponArchetype.GRIP_TWO, club.grip);
        WeaponProfiles.Resolved sword = WeaponProfiles.resolve(new ItemStack(new net.minecraft.world.item.SwordItem(new Item.Properties())), false);
        assertEquals(WeaponArchetype.BLADE, sword.archetype, "an unlisted sword by its class");
        assertEquals("recrafted_moves:blade", sword.profile);
        // A bare, unregistered Item matches nothing and must get the shared NONE instance, so it
        // is checked by identity.
        assertSame(WeaponProfiles.Resolved.NONE, WeaponProfiles.resolve(new ItemStack(new Item(new Item.Properties())), false), "no tag, profile, class or stats");
        // An empty stack counts as a fist, not as NONE.
        assertEquals(WeaponArchetype.FIST, WeaponProfiles.resolve(ItemStack.f_41583_, false).archetype);
        assertEquals(WeaponArchetype.DAGGER, WeaponArchetype.fromStats(3f, 4f));
        assertEquals(WeaponArchetype.HEAVY, WeaponArchetype.fromStats(0.9f, 9f));
        assertEquals(WeaponArchetype.NONE, WeaponArchetype.fromStats(4f, 1f));
    }

    @Test
    void theJoiningClientGetsTheServersSetAndASyncReplacesIt() {
        ServerPlayer p = Game.player();
        // The client copy must already match the server set before this test sends anything.
        assertEquals(WeaponProfiles.count(false), WeaponProfiles.count(true), "synced on join");
        assertEquals("recrafted_moves_test:war_pick", WeaponProfiles.resolve(new ItemStack(Weapons.WAR_PICK), true).profile);
        // The finally block reloads whatever the assertions do, so the one-profile client set
        // never leaks into the other tests.
        try {
            // The sync carries profile JSON keyed by profile id; this single entry names war_pick
            // as heavy.
            MovesNetwork.toPlayer(p, new MovePackets.WeaponProfileSync(Map.of("other:only_pick",
                    "{\"archetype\":\"heavy\",\"items\":[\"recrafted_moves_test:war_pick\"]}")));
            // One tick lets the packet arrive; a count of 1 then shows the sync replaced the
            // client set instead of adding to it.
            Game.ticks(1);
            assertEquals(1, WeaponProfiles.count(true));
            WeaponProfiles.Resolved r = WeaponProfiles.resolve(new ItemStack(Weapons.WAR_PICK), true);
            assertEquals(WeaponArchetype.HEAVY, r.archetype);
            assertEquals("recrafted_moves:heavy", WeaponProfiles.resolve(new ItemStack(Weapons.CLUB), true).profile,
                    "defaults the server set lacks come from the built-in set");
        } finally {
            p.f_8924_.standInReload();
        }
        // The reload sends the full set again, and the packet needs a tick to land before the
        // count is back to six.
        Game.ticks(1);
        assertEquals(6, WeaponProfiles.count(true), "a reload syncs every player again");
    }

    @Test
    void aPolearmInHandAddsItsShaftReach() {
        ServerPlayer p = Game.player();
        // Read first, as the value that every reach check below adds to.
        double base = p.getEntityReach();
        Weapons.hold(p, Weapons.TRIDENT);
        // The tests tick once after each change of held item before reading the reach.
        Game.ticks(1);
        assertEquals(base + 0.5, p.getEntityReach(), 1e-6);
        // war_pick resolves as a dagger, yet it adds a full block through its profile's own
        // reach_bonus.
        Weapons.hold(p, Weapons.WAR_PICK);
        Game.ticks(1);
        assertEquals(base + 1.0, p.getEntityReach(), 1e-6, "a profile's own reach_bonus");
        Weapons.hold(p, Weapons.SWORD);
        Game.ticks(1);
        assertEquals(base, p.getEntityReach(), 1e-6, "blades add none");
    }
}
