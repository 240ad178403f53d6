// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** A player chosen by @s, @p, @r, a name or a UUID. */
public class EntitySelector {
    private static final SimpleCommandExceptionType NO_PLAYERS = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    private final String text;

    public EntitySelector(String text) { this.text = text; }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = source.m_81377_() == null ? List.of() : source.m_81377_().m_6846_().m_11314_();
        ServerPlayer found = switch (text) {
            case "@s" -> source.m_81373_() instanceof ServerPlayer self ? self : null;
            case "@p" -> players.stream().min(Comparator.comparingDouble(p -> p.m_20182_().m_82557_(source.m_81371_()))).orElse(null);
            case "@r" -> players.isEmpty() ? null : players.get(new java.util.Random().nextInt(players.size()));
            default -> {
                ServerPlayer byName = source.m_81377_() == null ? null : source.m_81377_().m_6846_().m_11255_(text);
                if (byName != null || text.length() != 36) yield byName;
                try {
                    yield source.m_81377_().m_6846_().m_11259_(UUID.fromString(text));
                } catch (IllegalArgumentException e) {
                    yield null;
                }
            }
        };
        if (found == null) throw NO_PLAYERS.create();
        return found;
    }
}
