/*
 * Checks the Paraglider bridge both ways. Without the mod, ParagliderCompat answers from
 * Recrafted's own stamina and never reports paragliding. With it, present() runs
 * ParagliderPresentRun in a class loader of its own, and the test checks the plain values that run
 * collected in a map.
 */
package net.evviria.recrafted.compat;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.evviria.recrafted.Game;
import net.minecraft.server.level.ServerPlayer;

class ParagliderTest {
    @Test
    void withoutParagliderTheBridgeFallsBackToRecraftedStamina() {
        ServerPlayer p = Game.player();
        assertFalse(ParagliderCompat.isLoaded());
        assertFalse(ParagliderCompat.usesParagliderStamina(p));
        assertTrue(ParagliderCompat.hasEnoughStamina(p, 80));
        assertEquals(100f, ParagliderCompat.toRecraftedPercent(p));
        assertFalse(ParagliderCompat.isDepleted(p));
        p.m_7678_(0.5, 20, 0.5, 0, 0);
        Game.ticks(5);
        assertFalse(ParagliderCompat.isParagliding(p));
    }

    @Test
    void withParagliderPresentAGlideSpendsItsStaminaAndARunningMoveEndsParagliding() throws Exception {
        Map<String, Object> r = present();
        assertEquals(true, r.get("loaded"));
        assertEquals(true, r.get("uses"));
        assertEquals(true, r.get("gliding"));
        // The map holds boxed values. Integer, Float and Boolean come from the boot loader that
        // both class loaders share, so these casts and equals calls work across them.
        assertTrue((int) r.get("wheel") < 1000, "the wheel paid for the glide: " + r.get("wheel"));
        assertTrue((float) r.get("percent") < 100f);
        assertEquals(true, r.get("foldedEmpty"), "an empty wheel folds the glider");
        assertEquals(true, r.get("foldSent"));

        assertEquals(true, r.get("paragliding"), "Paraglider opened on the fall");
        assertEquals(true, r.get("moving"));
        assertEquals(false, r.get("paraglidingDuringMove"), "the plug-in's branch back to idle");
        assertEquals(false, r.get("itemOpenDuringMove"));

        assertEquals(800, r.get("kickWheel"), "a kick drains the wheel");
        assertEquals(100f, r.get("kickPool"), "and not the pool");
    }

    /**
     * Runs ParagliderPresentRun in a class loader of its own, where the mod and the stand-ins start afresh. LWJGL stays
     * shared: its native library can be loaded by one class loader only.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> present() throws Exception {
        List<URL> urls = new ArrayList<>();
        // Each class path entry becomes a URL, so the new loader can find the same classes, mod
        // and game included.
        for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) urls.add(Paths.get(e).toUri().toURL());
        Thread t = Thread.currentThread();
        ClassLoader old = t.getContextClassLoader();
        ClassLoader shared = ParagliderTest.class.getClassLoader();
        // With the platform loader as parent, application classes are not taken from the test's
        // loader but loaded again from those URLs; only names starting with org.lwjgl. are handed
        // to the shared loader.
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                return name.startsWith("org.lwjgl.") ? shared.loadClass(name) : super.loadClass(name, resolve);
            }
        }) {
            // Code that looks classes up through the thread's context loader sees the new copy
            // meanwhile; finally puts the old loader back even if run throws.
            t.setContextClassLoader(loader);
            // Reached by reflection, since the new loader's ParagliderPresentRun is a different
            // class from the one this file names.
            return (Map<String, Object>) loader.loadClass(ParagliderPresentRun.class.getName()).getMethod("run").invoke(null);
        } finally {
            t.setContextClassLoader(old);
        }
    }
}
