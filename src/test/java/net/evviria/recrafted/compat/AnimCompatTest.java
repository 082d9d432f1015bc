/*
 * Checks how AnimCompat decides which mod owns each part of the player's animation and movement.
 * With no other mod loaded, every mode is tried on the shared class. For the other cases,
 * freshAnimCompat loads a new copy of AnimCompat and of the mod list in a child class loader, and
 * the tests reach that copy only by reflection, by method name and argument count. restoreModes
 * puts the shared class back to the configured client modes and clears the player's server modes
 * after each test.
 */
package net.evviria.recrafted.compat;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alrex.parcool.api.action.ParCoolActionEvent;

import net.evviria.recrafted.Game;
import net.evviria.recrafted.client.PlayerAnimConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;

class AnimCompatTest {
    @AfterEach
    void restoreModes() {
        AnimCompat.setClientModes(PlayerAnimConfig.COMPAT_FP_HANDS.get(), PlayerAnimConfig.COMPAT_PLAYER_ANIMATOR.get(),
                PlayerAnimConfig.COMPAT_PARCOOL.get(), PlayerAnimConfig.COMPAT_GUNS.get());
        AnimCompat.clearServerModes(Game.start().player.m_20148_());
    }

    @Test
    void withNoOtherModEveryModeResolvesToThisMod() {
        Game.start();
        ServerPlayer sp = Game.player();
        LocalPlayer lp = Minecraft.m_91087_().f_91074_;
        assertEquals("none", AnimCompat.describe());
        for (CompatMode m : CompatMode.values()) {
            // Client modes take four values and server modes three bytes, here all set from the
            // same mode; every query below must still report that no other mod is involved.
            AnimCompat.setClientModes(m, m, m, m);
            AnimCompat.setServerModes(sp.m_20148_(), (byte) m.ordinal(), (byte) m.ordinal(), (byte) m.ordinal());
            for (Player p : List.of(sp, lp)) {
                assertFalse(AnimCompat.gunOwnsArms(p) || AnimCompat.gunBlocksMoves(p), m + " guns");
                assertFalse(AnimCompat.parcoolOwnsMovement(p) || AnimCompat.parcoolYields(p), m + " parcool");
                assertFalse(AnimCompat.externalYieldsBody(p) || AnimCompat.externalBlocksSwing(p), m + " animator");
                assertFalse(AnimCompat.externalFirstPersonAnimation(p) || AnimCompat.externalOwnsFpHand(p, InteractionHand.MAIN_HAND), m + " hands");
            }
            assertTrue(AnimCompat.recraftedOwnsSitting(), m + " sitting");
            assertFalse(AnimCompat.emotecraftOwnsEmoteKey() || AnimCompat.blocksBentLimbs() || AnimCompat.pollSittingPlusKeyDown(0L, false), m.key());
            // The brackets open and close without another mod to suppress.
            AnimCompat.beginFpHandPass(lp, true);
            AnimCompat.beginPlayerAnimatorFrame(List.of(lp));
            AnimCompat.endPlayerAnimatorFrame();
            AnimCompat.endFpHandPass();
        }
        Game.ticks(2);
    }

    @Test
    void aModReportedLoadedSwitchesTheModeTable() throws Exception {
        ServerPlayer sp = Game.player();
        Class<?> c = freshAnimCompat("parcool", "emotecraft", "sittingplus");
        assertEquals("ParCool, Emotecraft, Sitting+", call(c, "describe"));
        // Defaults: ParCool OTHER_MOD, player animator MIXED.
        assertEquals(true, call(c, "parcoolOwnsMovement", (Player) null));
        assertEquals(true, call(c, "emotecraftOwnsEmoteKey"));
        assertEquals(true, call(c, "recraftedOwnsSitting"));

        // By the argument order in restoreModes, this sets the player animator mode to OTHER_MOD
        // and the ParCool mode to RECRAFTED, while the nulls put the hands and guns modes at their
        // defaults.
        call(c, "setClientModes", null, CompatMode.OTHER_MOD, CompatMode.RECRAFTED, null);
        assertEquals(false, call(c, "parcoolOwnsMovement", (Player) null));
        assertEquals(false, call(c, "recraftedOwnsSitting"), "Sitting+ sits the player under OTHER_MOD");
        // The player animator mode moves to RECRAFTED, and null for ParCool takes it from
        // RECRAFTED back to its OTHER_MOD default, as the next two checks show.
        call(c, "setClientModes", null, CompatMode.RECRAFTED, null, null);
        assertEquals(false, call(c, "emotecraftOwnsEmoteKey"));
        assertEquals(CompatMode.OTHER_MOD, call(c, "clientMode", AnimCompat.F_PARCOOL), "null restores the default");

        // The server reads each player's own modes; bytes out of range keep the default.
        assertEquals(true, call(c, "parcoolOwnsMovement", sp));
        // Only this player's server modes change; the 9 is the out-of-range byte, and the guns
        // mode stays at its OTHER_MOD default.
        call(c, "setServerModes", sp.m_20148_(), (byte) 0, (byte) 0, (byte) 9);
        assertEquals(false, call(c, "parcoolOwnsMovement", sp));
        assertEquals(CompatMode.OTHER_MOD, call(c, "mode", sp, AnimCompat.F_GUNS));
        call(c, "clearServerModes", sp.m_20148_());
        assertEquals(true, call(c, "parcoolOwnsMovement", sp));
    }

    @Test
    void parCoolActionsThatOverlapAreCancelledForRecraftedPlayers() throws Exception {
        ServerPlayer sp = Game.player();
        Class<?> c = freshAnimCompat("parcool");
        call(c, "registerParCoolCommonHooks");
        // Forge's post returns true when a listener cancels the event, so false here means ParCool
        // may start the action.
        assertFalse(MinecraftForge.EVENT_BUS.post(new ParCoolActionEvent.TryToStart(sp, new Dodge())), "OTHER_MOD lets ParCool act");
        call(c, "setServerModes", sp.m_20148_(), (byte) 1, (byte) 0, (byte) 1);
        assertTrue(MinecraftForge.EVENT_BUS.post(new ParCoolActionEvent.TryToStart(sp, new Dodge())));
        assertFalse(MinecraftForge.EVENT_BUS.post(new ParCoolActionEvent.TryToStart(sp, new FastRun())), "not an overlapping action");
        call(c, "clearServerModes", sp.m_20148_());
    }

    /**
     * Empty action types. Under the same modes Dodge is cancelled and FastRun is not, so the hook
     * tells actions apart by the action object it is given.
     */
    static final class Dodge {}
    static final class FastRun {}

    /** AnimCompat and the mod list loaded anew, so the load-time flags see these mod ids and the shared list stays as it was. */
    private static Class<?> freshAnimCompat(String... modIds) throws Exception {
        ClassLoader parent = AnimCompatTest.class.getClassLoader();
        ClassLoader fresh = new ClassLoader(parent) {
            @Override
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Only AnimCompat, its nested classes (whose names share its prefix) and ModList
                // are defined anew. Everything else, CompatMode and Player included, comes from
                // the parent, so values passed in by reflection have the types the fresh methods
                // expect.
                if (!name.startsWith(AnimCompat.class.getName()) && !name.equals("net.minecraftforge.fml.ModList"))
                    return super.loadClass(name, resolve);
                // A class this loader has already defined is returned as is, since defining the
                // same name twice in one loader fails.
                Class<?> done = findLoadedClass(name);
                if (done != null) return done;
                // A missing class file leaves the stream null; the failure that follows is turned
                // into a ClassNotFoundException.
                try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] b = in.readAllBytes();
                    return defineClass(name, b, 0, b.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        Object list = call(fresh.loadClass("net.minecraftforge.fml.ModList"), "get");
        for (String id : modIds) callOn(list, "add", id);
        return fresh.loadClass(AnimCompat.class.getName());
    }

    private static Object call(Class<?> c, String name, Object... args) throws Exception {
        return invoke(c, null, name, args);
    }

    private static Object callOn(Object self, String name, Object... args) throws Exception {
        // Uses the object's runtime class, so the methods of the freshly loaded ModList are found
        // rather than those of the shared one.
        return invoke(self.getClass(), self, name, args);
    }

    private static Object invoke(Class<?> c, Object self, String name, Object... args) throws Exception {
        // Matches on name and parameter count only and takes the first public method found; each
        // name used here must have a single public overload with that count.
        for (Method m : c.getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(self, args);
        throw new NoSuchMethodException(name);
    }
}
