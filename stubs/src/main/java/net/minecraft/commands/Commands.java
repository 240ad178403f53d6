// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.Message;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** The server's command manager: one dispatcher, filled by RegisterCommandsEvent listeners. */
public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final CommandSelection selection;

    /**
     * The dispatcher starts empty, whereas the game's constructor registers the built-in commands
     * and posts RegisterCommandsEvent.
     */
    public Commands(CommandSelection selection) { this.selection = selection; }

    public CommandSelection selection() { return selection; }

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) { return RequiredArgumentBuilder.argument(name, type); }

    public CommandDispatcher<CommandSourceStack> m_82094_() { return dispatcher; }

    /** Runs the command (a leading '/' is dropped); errors go to the source's failure output and give 0. */
    public int m_230957_(CommandSourceStack source, String command) {
        String text = command.startsWith("/") ? command.substring(1) : command;
        try {
            // Unlike Forge, no CommandEvent is posted before running, so listeners cannot cancel
            // the command.
            return dispatcher.execute(dispatcher.parse(text, source));
        } catch (CommandSyntaxException e) {
            source.m_81352_(component(e.getRawMessage()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int at = Math.min(e.getInput().length(), e.getCursor());
                MutableComponent where = Component.m_237119_().m_130940_(ChatFormatting.GRAY);
                if (at > 10) where.m_130946_("...");
                where.m_130946_(e.getInput().substring(Math.max(0, at - 10), at));
                // The game also underlines this tail and makes the line click to refill the
                // command.
                if (at < e.getInput().length()) where.m_7220_(Component.m_237113_(e.getInput().substring(at)).m_130940_(ChatFormatting.RED));
                where.m_7220_(Component.m_237113_("<--[HERE]"));
                source.m_81352_(where);
            }
            return 0;
        } catch (RuntimeException e) {
            org.slf4j.LoggerFactory.getLogger(Commands.class).error("Command exception: /{}", text, e);
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: " + e));
            return 0;
        }
    }

    static Component component(Message message) { return message instanceof Component c ? c : Component.m_237113_(message.getString()); }

    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }
}
