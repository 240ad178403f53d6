// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import java.util.Objects;
import net.minecraft.ChatFormatting;

/** Immutable text style: colour, the five format flags (null = inherit) and click/hover events. */
public final class Style {
    public static final Style f_131099_ = new Style(null, null, null, null, null, null, null, null);
    private final TextColor color;
    private final Boolean bold, italic, underlined, strikethrough, obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated, ClickEvent click, HoverEvent hover) {
        this.color = color; this.bold = bold; this.italic = italic; this.underlined = underlined; this.strikethrough = strikethrough;
        this.obfuscated = obfuscated; this.clickEvent = click; this.hoverEvent = hover;
    }

    public Style m_131140_(ChatFormatting format) { return new Style(format == null ? null : TextColor.of(format), bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }

    public Style m_131142_(ClickEvent click) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, click, hoverEvent); }

    public Style m_131144_(HoverEvent hover) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hover); }

    /** A colour replaces the colour; a format code sets its flag; RESET clears everything. */
    Style apply(ChatFormatting f) {
        return switch (f) {
            case BOLD -> new Style(color, true, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
            case ITALIC -> new Style(color, bold, true, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
            case UNDERLINE -> new Style(color, bold, italic, true, strikethrough, obfuscated, clickEvent, hoverEvent);
            case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true, obfuscated, clickEvent, hoverEvent);
            case OBFUSCATED -> new Style(color, bold, italic, underlined, strikethrough, true, clickEvent, hoverEvent);
            case RESET -> f_131099_;
            default -> m_131140_(f);
        };
    }

    void writeJson(JsonObject o) {
        if (color != null) o.addProperty("color", color.serialize());
        if (bold != null) o.addProperty("bold", bold);
        if (italic != null) o.addProperty("italic", italic);
        if (underlined != null) o.addProperty("underlined", underlined);
        if (strikethrough != null) o.addProperty("strikethrough", strikethrough);
        if (obfuscated != null) o.addProperty("obfuscated", obfuscated);
        if (clickEvent != null) {
            JsonObject c = new JsonObject();
            c.addProperty("action", clickEvent.m_130622_().name().toLowerCase(java.util.Locale.ROOT));
            c.addProperty("value", clickEvent.m_130623_());
            o.add("clickEvent", c);
        }
        // Only a show_text event with a component value is written; Minecraft writes every hover
        // action.
        if (hoverEvent != null && hoverEvent.value() instanceof Component text) {
            JsonObject h = new JsonObject();
            h.addProperty("action", "show_text");
            h.add("contents", com.google.gson.JsonParser.parseString(Component.Serializer.m_130703_(text)));
            o.add("hoverEvent", h);
        }
    }

    /**
     * Insertion and font keys are ignored here; Minecraft's style also keeps them.
     */
    static Style readJson(JsonObject o) {
        Style s = f_131099_;
        TextColor color = o.has("color") ? TextColor.parse(o.get("color").getAsString()) : null;
        ClickEvent click = null;
        HoverEvent hover = null;
        if (o.has("clickEvent")) {
            JsonObject c = o.getAsJsonObject("clickEvent");
            // An unknown action name throws here and open_file is accepted; Minecraft drops the
            // click event in both cases.
            click = new ClickEvent(ClickEvent.Action.valueOf(c.get("action").getAsString().toUpperCase(java.util.Locale.ROOT)), c.get("value").getAsString());
        }
        // Any hover action's contents are read as text here; Minecraft parses by action and drops
        // unknown ones.
        if (o.has("hoverEvent") && o.getAsJsonObject("hoverEvent").has("contents")) {
            hover = new HoverEvent(HoverEvent.Action.f_130831_, Component.Serializer.m_130701_(o.getAsJsonObject("hoverEvent").get("contents").toString()));
        }
        return new Style(color, flag(o, "bold"), flag(o, "italic"), flag(o, "underlined"), flag(o, "strikethrough"), flag(o, "obfuscated"), click, hover);
    }

    private static Boolean flag(JsonObject o, String key) { return o.has(key) ? o.get(key).getAsBoolean() : null; }

    @Override public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(s.color, color) && Objects.equals(s.bold, bold) && Objects.equals(s.italic, italic)
            && Objects.equals(s.underlined, underlined) && Objects.equals(s.strikethrough, strikethrough) && Objects.equals(s.obfuscated, obfuscated)
            && Objects.equals(s.clickEvent, clickEvent) && Objects.equals(s.hoverEvent, hoverEvent);
    }

    @Override public int hashCode() { return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
}
