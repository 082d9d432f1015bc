// Stand-in for Minecraft's CommandSourceStack: only what this mod and the command stand-in call; not the real game.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final Consumer<Component> output;
    private final int permissionLevel;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(Consumer<Component> output, int permissionLevel, MinecraftServer server, Entity entity) {
        this.output = output;
        this.permissionLevel = permissionLevel;
        this.server = server;
        this.entity = entity;
    }

    public boolean m_6761_(int level) { return permissionLevel >= level; }

    public MinecraftServer m_81377_() { return server; }

    public Entity m_81373_() { return entity; }

    /**
     * The broadcast flag is ignored here; in the game, true also sends the message to other online
     * operators.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) { output.accept(message.get()); }

    public void m_81352_(Component message) { output.accept(message); }
}
