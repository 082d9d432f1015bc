// Stand-in for Minecraft's TagKey: membership is read from data/<ns>/tags/<folder>/<path>.json on the classpath; not the real game.
package net.minecraft.tags;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static final Map<String, String> FOLDERS = Map.of("item", "items", "block", "blocks",
            "entity_type", "entity_types", "fluid", "fluids", "game_event", "game_events");
    private static final Map<TagKey<?>, Set<ResourceLocation>> CACHE = new ConcurrentHashMap<>();

    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation id) {
        return new TagKey<>(registry, id);
    }

    /** True when the tag (with its nested #tags) lists this registry id. */
    public boolean contains(ResourceLocation id) {
        // The set is built once per key and kept for the life of the JVM, so unlike the game,
        // which rebinds tags on each data-pack reload, a reload here changes no membership.
        return id != null && CACHE.computeIfAbsent(this, k -> k.load(new HashSet<>())).contains(id);
    }

    private Set<ResourceLocation> load(Set<ResourceLocation> visiting) {
        Set<ResourceLocation> out = new HashSet<>();
        if (!visiting.add(location)) return out;
        String folder = FOLDERS.getOrDefault(registry.location().getPath(), registry.location().getPath());
        String path = "data/" + location.getNamespace() + "/tags/" + folder + "/" + location.getPath() + ".json";
        try {
            Enumeration<URL> urls = TagKey.class.getClassLoader().getResources(path);
            while (urls.hasMoreElements()) {
                try (Reader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) out.clear();
                    for (JsonElement v : json.getAsJsonArray("values")) {
                        String entry = v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString();
                        if (entry.startsWith("#")) out.addAll(new TagKey<T>(registry, new ResourceLocation(entry.substring(1))).load(visiting));
                        else out.add(new ResourceLocation(entry));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read tag " + path, e);
        }
        return out;
    }
}
