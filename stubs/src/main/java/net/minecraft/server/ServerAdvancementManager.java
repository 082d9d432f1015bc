// Stand-in for Minecraft's ServerAdvancementManager: reads data/<ns>/advancements/<path>.json from the classpath on demand; not the real game.
package net.minecraft.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;

/**
 * Each advancement is read on its first request and then cached, a missing one as empty, instead
 * of all at data-pack load; only criteria names and requirement groups are kept.
 */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, Optional<Advancement>> loaded = new ConcurrentHashMap<>();

    public Advancement getAdvancement(ResourceLocation id) {
        return loaded.computeIfAbsent(id, ServerAdvancementManager::load).orElse(null);
    }

    private static Optional<Advancement> load(ResourceLocation id) {
        String path = "data/" + id.getNamespace() + "/advancements/" + id.getPath() + ".json";
        try (InputStream in = ServerAdvancementManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return Optional.empty();
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            List<String> criteria = new ArrayList<>(json.getAsJsonObject("criteria").keySet());
            List<List<String>> requirements = new ArrayList<>();
            if (json.has("requirements")) {
                for (JsonElement group : json.getAsJsonArray("requirements")) {
                    List<String> g = new ArrayList<>();
                    for (JsonElement c : group.getAsJsonArray()) g.add(c.getAsString());
                    requirements.add(g);
                }
            } else {
                for (String c : criteria) requirements.add(List.of(c));
            }
            return Optional.of(new Advancement(id, criteria, requirements));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read advancement " + path, e);
        }
    }
}
