// Stand-in for Forge's loader and the game's main loop: loads the mod, fires its events in Forge's order, runs a level and a console; not the real game.
package net.minecraftforge.fml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import tictim.paraglider.ParagliderMod;

public class StandInStart {
    private static final String END = new String("end");
    private static final Pattern MOD_ID = Pattern.compile("\\s*modId\\s*=\\s*\"([^\"]+)\".*");
    private static final String MOD_ANNOTATION = "Lnet/minecraftforge/fml/common/Mod;";

    public final boolean client;
    public final List<String> modIds = new ArrayList<>();
    public final List<Object> mods = new ArrayList<>();
    public final FMLJavaModLoadingContext context = new FMLJavaModLoadingContext();
    public Commands commands;
    public final List<String> output = new ArrayList<>();
    public MinecraftServer server;
    public ServerLevel level;
    public ServerPlayer player;

    private StandInStart(boolean client) {
        this.client = client;
    }

    /** Loads the mods on the class path and joins one player to a new level, as the game's start does. */
    public static StandInStart boot(boolean client) throws Exception {
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        StandInStart s = new StandInStart(client);
        s.load();
        s.join();
        return s;
    }

    private void load() throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            List<String> ids = new ArrayList<>();
            try (InputStream in = url.openStream()) {
                // Only the [[mods]] tables declare mods; [[dependencies.*]] tables name others.
                String section = "";
                // The file is read line by line rather than parsed as TOML, so a modId is found
                // only when it sits on its own line as modId="...".
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    if (line.trim().startsWith("[")) section = line.trim();
                    Matcher m = MOD_ID.matcher(line);
                    if (section.equals("[[mods]]") && m.matches()) ids.add(m.group(1));
                }
            }
            ids.forEach(ModList.get()::add);
            modIds.addAll(ids);
            for (String cls : modClasses(url)) {
                Class<?> c = Class.forName(cls, true, loader);
                Mod mod = c.getAnnotation(Mod.class);
                if (mod == null || !ids.contains(mod.value())) continue;
                // Every mod gets the same context and so shares one mod event bus, unlike Forge,
                // which gives each mod its own. Only a constructor taking that context is tried,
                // so a mod with only a no-argument constructor fails with NoSuchMethodException,
                // which Forge accepts.
                mods.add(c.getConstructor(FMLJavaModLoadingContext.class).newInstance(context));
                log("Constructed mod " + mod.value() + " (" + c.getName() + ")");
            }
        }
        // Paraglider, when reported present, is the host's own stand-in: it loads the plug-ins that the mods carry.
        if (ModList.get().isLoaded(ParagliderMod.MODID)) {
            ParagliderMod.instance().load(annotatedClasses(ParagliderMod.PLUGIN_ANNOTATION));
            log("Loaded the Paraglider stand-in");
        }
        IEventBus bus = context.getModEventBus();
        for (IForgeRegistry<?> r : ForgeRegistries.all()) bus.post(new RegisterEvent(r));
        // Configs load before common setup; a saved change reloads them as Forge's file watcher does.
        for (ModConfig c : ModLoadingContext.get().configs) {
            c.getSpec().standInOnReload(() -> bus.post(new ModConfigEvent.Reloading(c)));
            bus.post(new ModConfigEvent.Loading(c));
        }
        FMLCommonSetupEvent common = new FMLCommonSetupEvent();
        // Listeners run one after another on this thread, while Forge dispatches the setup events
        // to mods in parallel and runs the enqueued work afterwards on the main thread.
        bus.post(common);
        common.runEnqueuedWork();
        if (client) {
            FMLClientSetupEvent setup = new FMLClientSetupEvent();
            bus.post(setup);
            setup.runEnqueuedWork();
            for (Object m : mods) Minecraft.m_91087_().standInLoad(bus, m.getClass().getAnnotation(Mod.class).value());
        }
        // The creative tabs are filled once the mods are set up, as the game builds them for its inventory screen.
        CreativeModeTabs.tabs().forEach((key, tab) -> bus.post(new BuildCreativeModeTabContentsEvent(key, tab)));
        for (IForgeRegistry<?> r : ForgeRegistries.all()) {
            long n = r.getValues().stream().filter(v -> modIds.contains(r.getKey(cast(v)).getNamespace())).count();
            log("Registered " + n + " entries in " + r.getRegistryName());
        }
        NetworkRegistry.CHANNELS.forEach(c -> log("Registered channel " + c));
        ModLoadingContext.get().configs.forEach(c -> log("Registered " + c.getType() + " config with " + c.getSpec().getValues().size() + " values"));
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) { return (T) o; }

    /** The classes of the mod file holding this mods.toml that carry @Mod, found by their bytes so that nothing else loads. */
    private static List<String> modClasses(URL modsToml) throws Exception {
        return classesWith(modsToml, MOD_ANNOTATION);
    }

    /** The classes of every mod file on the class path that carry the annotation (a class-file descriptor), as a mod finds its plug-ins. */
    public static List<String> annotatedClasses(String annotation) throws Exception {
        List<String> out = new ArrayList<>();
        for (URL url : Collections.list(Thread.currentThread().getContextClassLoader().getResources("META-INF/mods.toml")))
            out.addAll(classesWith(url, annotation));
        return out;
    }

    private static List<String> classesWith(URL modsToml, String annotation) throws Exception {
        List<String> out = new ArrayList<>();
        if (modsToml.getProtocol().equals("jar")) {
            String jarPath = modsToml.getPath().substring("file:".length(), modsToml.getPath().indexOf("!/"));
            try (JarFile jar = new JarFile(Paths.get(new URI("file:" + jarPath)).toFile())) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                    JarEntry je = e.nextElement();
                    if (je.getName().endsWith(".class") && has(jar.getInputStream(je).readAllBytes(), annotation)) out.add(className(je.getName()));
                }
            }
            return out;
        }
        Path root = Paths.get(modsToml.toURI()).getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                if (has(Files.readAllBytes(f), annotation)) out.add(className(root.relativize(f).toString()));
            }
        }
        return out;
    }

    private static boolean has(byte[] b, String annotation) {
        // This is a plain search of the bytes, so a class file that holds the descriptor anywhere
        // matches, not only one it annotates, while Forge reads annotations from its class scan.
        return new String(b, StandardCharsets.ISO_8859_1).contains(annotation);
    }

    private static String className(String path) {
        return path.substring(0, path.length() - 6).replace('/', '.').replace('\\', '.');
    }

    private void join() {
        server = new MinecraftServer();
        level = server.m_129783_();
        server.standInReload();
        commands = new Commands();
        for (int x = -16; x <= 16; x++)
            for (int z = -16; z <= 16; z++) level.m_7731_(new BlockPos(x, 0, z), Blocks.f_50069_.m_49966_(), 3);
        level.m_8733_(new BlockPos(0, 1, 0), 0);
        player = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), "Dev"));
        player.m_6034_(0.5, 1, 0.5);
        if (client) player.standInPermissionLevel = 4;
        server.m_6846_().m_11261_(new Connection(player), player);
        if (client) Minecraft.m_91087_().standInJoin(level, player);
        log("Level started with player " + player.m_36316_().getName() + (client ? " and the client joined" : ""));
    }

    /** One game tick: the server (the packets its players sent first), then the client when there is one. */
    public void tick() {
        for (ServerPlayer p : server.m_6846_().m_11314_()) Connection.run(p.f_8906_.f_9742_.toServer);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        server.standInTick();
        level.m_8793_(() -> true);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        if (client) {
            Minecraft.m_91087_().standInTick();
            Minecraft.m_91087_().standInFrame(1f);
        }
    }

    /** Runs a typed command line as the console (operator level 4) and returns what it printed. */
    public List<String> command(String line) {
        List<String> said = new ArrayList<>();
        CommandSourceStack src = new CommandSourceStack((Component msg) -> said.add(msg.getString()), 4, server, null);
        commands.m_230957_(src, line);
        said.forEach(this::log);
        return said;
    }

    private void log(String line) {
        output.add(line);
        System.out.println("[start] " + line);
    }

    /** Ticks twenty times a second and runs each line typed on standard input; ends when the input does. */
    public static void main(String[] args) throws Exception {
        StandInStart s = boot(List.of(args).contains("--client"));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null;) lines.add(line);
            } catch (IOException ignored) {
            }
            lines.add(END);
        }, "console");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long next = System.nanoTime() + 50_000_000L;
            s.tick();
            for (String line; (line = lines.poll()) != null;) {
                if (line == END) {
                    s.log("Console closed after " + s.level.m_46467_() + " ticks");
                    System.exit(0);
                }
                if (!line.isBlank()) s.command(line.trim());
            }
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
        }
    }
}
