// Stand-in for Minecraft's Language: English strings from every assets/<ns>/lang/en_us.json on the classpath; not the real game.
package net.minecraft.locale;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.network.chat.Component;

/**
 * The game sets its instance from the chosen language or a default; this one is built once, on
 * first request, from every en_us.json under assets in class-path folders and jars, later files
 * overwriting earlier keys.
 */
public class Language {
    private static Language instance;
    private final Map<String, String> strings = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language();
        return instance;
    }

    private Language() {
        ClassLoader cl = Language.class.getClassLoader();
        try {
            Enumeration<URL> roots = cl.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("file")) {
                    File[] namespaces = new File(root.toURI()).listFiles(File::isDirectory);
                    if (namespaces != null) for (File ns : namespaces) read(new File(ns, "lang/en_us.json").toURI().toURL());
                } else if (root.openConnection() instanceof JarURLConnection jar) {
                    jar.setUseCaches(false);
                    try (JarFile file = jar.getJarFile()) {
                        for (JarEntry e : java.util.Collections.list(file.entries())) {
                            if (e.getName().matches("assets/[^/]+/lang/en_us\\.json")) read(cl.getResource(e.getName()));
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read the lang files", e);
        }
    }

    private void read(URL url) throws IOException {
        if (url == null || (url.getProtocol().equals("file") && !new File(url.getPath()).isFile())) return;
        try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(r).getAsJsonObject().entrySet())
                strings.put(e.getKey(), e.getValue().getAsString());
        }
    }

    public String getOrDefault(String key) {
        return strings.getOrDefault(key, key);
    }

    /** Fills %s and %1$s with the arguments, components rendered as English. */
    public String format(String key, Object[] args) {
        // format has no counterpart on the game's Language, where translatable text fills in its
        // own arguments.
        String pattern = getOrDefault(key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) { out.append(c); continue; }
            char d = pattern.charAt(i + 1);
            if (d == '%') { out.append('%'); i++; continue; }
            int end = i + 1, index = next;
            while (end < pattern.length() && Character.isDigit(pattern.charAt(end))) end++;
            if (end > i + 1 && end + 1 < pattern.length() && pattern.charAt(end) == '$' && pattern.charAt(end + 1) == 's') {
                index = Integer.parseInt(pattern.substring(i + 1, end)) - 1;
                i = end + 1;
            } else if (d == 's') {
                next++;
                i++;
            } else { out.append(c); continue; }
            Object a = index < args.length ? args[index] : "";
            out.append(a instanceof Component comp ? comp.getString() : String.valueOf(a));
        }
        return out.toString();
    }
}
