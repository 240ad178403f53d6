// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** "x y z", each absolute or relative to the source ("~", "~2"). */
public class BlockPosArgument implements ArgumentType<Coordinates> {
    private static final SimpleCommandExceptionType INCOMPLETE = new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)"));
    private static final SimpleCommandExceptionType LOCAL = new SimpleCommandExceptionType(new LiteralMessage("Local coordinates (^) are not supported here"));

    public static BlockPosArgument m_118239_() { return new BlockPosArgument(); }

    public static BlockPos m_264582_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).m_119568_(context.getSource());
    }

    private record Axis(boolean relative, double value) {
        double resolve(double origin) { return relative ? origin + value : value; }
    }

    private static Axis axis(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead()) throw INCOMPLETE.createWithContext(reader);
        // The game accepts '^' local coordinates here and resolves them against the source's
        // facing; this stub rejects them.
        if (reader.peek() == '^') throw LOCAL.createWithContext(reader);
        boolean relative = reader.peek() == '~';
        if (relative) reader.skip();
        if (!reader.canRead() || reader.peek() == ' ') return new Axis(relative, 0);
        // Absolute values are read as decimals, so "1.5" is accepted and later floored; the game
        // requires whole numbers for absolute block coordinates.
        double value = reader.readDouble();
        return new Axis(relative, value);
    }

    @Override public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Axis x = axis(reader);
        if (!reader.canRead() || reader.peek() != ' ') { reader.setCursor(start); throw INCOMPLETE.createWithContext(reader); }
        reader.skip();
        Axis y = axis(reader);
        if (!reader.canRead() || reader.peek() != ' ') { reader.setCursor(start); throw INCOMPLETE.createWithContext(reader); }
        reader.skip();
        Axis z = axis(reader);
        return source -> {
            Vec3 at = source.m_81371_();
            return BlockPos.m_274561_(x.resolve(at.f_82479_), y.resolve(at.f_82480_), z.resolve(at.f_82481_));
        };
    }
}
