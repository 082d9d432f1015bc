// Stand-in for Minecraft's SimpleJsonResourceReloadListener: hands the JSON files of one data folder to apply; not the real game.
package net.minecraft.server.packs.resources;

import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimpleJsonResourceReloadListener implements PreparableReloadListener {
    private final String directory;

    protected SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.directory = directory;
    }

    protected abstract void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler);

    @Override
    public void standInReload(ResourceManager manager) {
        m_5787_(manager.standInJson(directory), manager, new ProfilerFiller() {});
    }
}
