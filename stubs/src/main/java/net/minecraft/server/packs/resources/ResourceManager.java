// Stand-in for Minecraft's ResourceManager: the data packs a reload reads; here, the data/ folders on the class path (the mods' own and any pack put there); not the real game.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** Host: the class path's data packs. */
    static ResourceManager standInClasspath() {
        return new ResourceManager() {};
    }

    /** Host: every data/&lt;namespace&gt;/&lt;dir&gt;/**.json, parsed, by namespace:relative path without ".json" (a later root replaces an earlier one). */
    default Map<ResourceLocation, JsonElement> standInJson(String dir) {
        Map<ResourceLocation, JsonElement> out = new TreeMap<>();
        try {
            // Reads every data folder on the class path rather than the enabled data packs the
            // game's manager would hold, so a pack's selection and priority play no part, and a
            // root found later simply overwrites an id an earlier one gave.
            for (URL root : Collections.list(Thread.currentThread().getContextClassLoader().getResources("data"))) {
                if (root.getProtocol().equals("jar")) {
                    JarURLConnection c = (JarURLConnection) root.openConnection();
                    try (JarFile jar = new JarFile(c.getJarFileURL().getPath())) {
                        for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                            JarEntry je = e.nextElement();
                            if (!je.getName().startsWith("data/")) continue;
                            ResourceLocation id = id(je.getName().substring("data/".length()), dir);
                            if (id != null)
                                try (InputStream in = jar.getInputStream(je)) { out.put(id, parse(in)); }
                        }
                    }
                } else {
                    Path data = Paths.get(root.toURI());
                    try (Stream<Path> files = Files.walk(data)) {
                        for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                            ResourceLocation id = id(data.relativize(f).toString().replace('\\', '/'), dir);
                            if (id != null) try (InputStream in = Files.newInputStream(f)) { out.put(id, parse(in)); }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read the data packs", e);
        }
        return out;
    }

    /** "ns/dir/sub/name.json" under dir gives ns:sub/name; anything else null. */
    private static ResourceLocation id(String path, String dir) {
        int slash = path.indexOf('/');
        if (slash < 0 || !path.endsWith(".json")) return null;
        String rest = path.substring(slash + 1);
        if (!rest.startsWith(dir + "/")) return null;
        return new ResourceLocation(path.substring(0, slash), rest.substring(dir.length() + 1, rest.length() - ".json".length()));
    }

    private static JsonElement parse(InputStream in) throws IOException {
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            // A malformed file throws out of the whole reload here, whereas the game's JSON reload
            // listener logs the bad file and goes on with the rest.
            return JsonParser.parseReader(r);
        }
    }
}
