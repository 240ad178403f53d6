// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Who runs a command: output target, position, level, permission level, server and entity. */
public class CommandSourceStack implements SharedSuggestionProvider {
    private static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permission;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permission, String textName, Component displayName, MinecraftServer server, Entity entity) {
        this(source, position, level, permission, textName, displayName, server, entity, false);
    }

    private CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permission, String textName, Component displayName, MinecraftServer server, Entity entity, boolean silent) {
        this.source = source; this.position = position; this.level = level; this.permission = permission; this.textName = textName;
        this.displayName = displayName; this.server = server; this.entity = entity; this.silent = silent;
    }

    public CommandSourceStack m_81325_(int level) { return new CommandSourceStack(source, position, this.level, level, textName, displayName, server, entity, silent); }

    public CommandSourceStack m_81324_() { return new CommandSourceStack(source, position, level, permission, textName, displayName, server, entity, true); }

    public boolean m_6761_(int level) { return permission >= level; }

    public Vec3 m_81371_() { return position; }

    public ServerLevel m_81372_() { return level; }

    public Entity m_81373_() { return entity; }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw ERROR_NOT_PLAYER.create();
    }

    public MinecraftServer m_81377_() { return server; }

    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        // broadcastToAdmins is ignored; the game also relays the message to operators when it is
        // true and the source allows it.
        if (!silent && source.m_6999_()) source.m_213846_(message.get());
    }

    public void m_81352_(Component message) {
        if (!silent && source.m_7028_()) source.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
    }
}
