// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Arrays;
import java.util.Locale;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

public class SignText {
    /**
     * Lines are kept as plain strings of any count, so styling is lost; the game's codec stores
     * JSON text and requires exactly four lines.
     */
    private static final Codec<Component[]> LINES = Codec.STRING.listOf().xmap(
            list -> list.stream().map(Component::m_237113_).toArray(Component[]::new),
            lines -> Arrays.stream(lines).map(Component::getString).toList());
    /**
     * An unknown color name throws from valueOf here instead of giving a codec error result.
     */
    private static final Codec<DyeColor> COLOR = Codec.STRING.xmap(
            name -> DyeColor.valueOf(name.toUpperCase(Locale.ROOT)), color -> color.name().toLowerCase(Locale.ROOT));
    public static final Codec<SignText> f_276558_ = RecordCodecBuilder.create(i -> i.group(
            LINES.fieldOf("messages").forGetter((SignText t) -> t.messages),
            LINES.optionalFieldOf("filtered_messages", new Component[0]).forGetter((SignText t) -> t.filtered),
            COLOR.optionalFieldOf("color", DyeColor.BLACK).forGetter((SignText t) -> t.color),
            Codec.BOOL.optionalFieldOf("has_glowing_text", false).forGetter((SignText t) -> t.glowing)
    ).apply(i, SignText::new));

    private final Component[] messages;
    private final Component[] filtered;
    private final DyeColor color;
    private final boolean glowing;

    public SignText() { this(blank(), blank(), DyeColor.BLACK, false); }

    public SignText(Component[] messages, Component[] filtered, DyeColor color, boolean glowing) {
        this.messages = messages; this.filtered = filtered; this.color = color; this.glowing = glowing;
    }

    private static Component[] blank() { return new Component[]{Component.m_237119_(), Component.m_237119_(), Component.m_237119_(), Component.m_237119_()}; }

    public Component m_277138_(int line, boolean filteredText) {
        Component[] lines = filteredText && filtered.length > line ? filtered : messages;
        return line < lines.length ? lines[line] : Component.m_237119_();
    }
}
