// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message {
    ComponentContents m_214077_();

    Style m_7383_();

    List<Component> m_7360_();

    /** The text of this part followed by its siblings'. */
    @Override default String getString() {
        StringBuilder out = new StringBuilder(m_214077_().text());
        for (Component c : m_7360_()) out.append(c.getString());
        return out.toString();
    }

    default MutableComponent m_6881_() { return MutableComponent.copyOf(this); }

    /**
     * The whole text gets only this component's own style here, so siblings' styles are lost;
     * Minecraft keeps each part's style in the ordered text.
     */
    default FormattedCharSequence m_7532_() { return FormattedCharSequence.m_13714_(getString(), m_7383_()); }

    static MutableComponent m_237113_(String text) { return new MutableComponent(new LiteralContents(text)); }

    static MutableComponent literal(String text) { return m_237113_(text); }

    static MutableComponent m_237115_(String key) { return new MutableComponent(new TranslatableContents(key, null, new Object[0])); }

    static MutableComponent translatable(String key) { return m_237115_(key); }

    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(new TranslatableContents(key, null, args)); }

    static MutableComponent m_237117_(String name) { return new MutableComponent(new KeybindContents(name)); }

    static MutableComponent m_237119_() { return m_237113_(""); }

    static MutableComponent empty() { return m_237119_(); }

    /** JSON text form: {"text"|"translate"|"keybind", "with", style keys, "extra"}. */
    class Serializer {
        public static String m_130703_(Component c) { return toJson(c).toString(); }

        public static MutableComponent m_130701_(String json) {
            if (json == null || json.isEmpty()) return null;
            return fromJson(JsonParser.parseString(json));
        }

        private static JsonElement toJson(Component c) {
            JsonObject o = new JsonObject();
            ComponentContents contents = c.m_214077_();
            if (contents instanceof TranslatableContents t) {
                o.addProperty("translate", t.m_237508_());
                if (t.fallback() != null) o.addProperty("fallback", t.fallback());
                if (t.m_237523_().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object a : t.m_237523_()) with.add(a instanceof Component ac ? toJson(ac) : new com.google.gson.JsonPrimitive(String.valueOf(a)));
                    o.add("with", with);
                }
            } else if (contents instanceof KeybindContents k) o.addProperty("keybind", k.name());
            else o.addProperty("text", contents.text());
            c.m_7383_().writeJson(o);
            if (!c.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component s : c.m_7360_()) extra.add(toJson(s));
                o.add("extra", extra);
            }
            return o;
        }

        private static MutableComponent fromJson(JsonElement e) {
            if (e.isJsonPrimitive()) return m_237113_(e.getAsString());
            if (e.isJsonArray()) {
                MutableComponent out = null;
                for (JsonElement part : e.getAsJsonArray()) {
                    MutableComponent c = fromJson(part);
                    if (out == null) out = c; else out.m_7220_(c);
                }
                // An empty array gives an empty component here; Minecraft rejects it with a
                // JsonParseException.
                return out == null ? m_237119_() : out;
            }
            JsonObject o = e.getAsJsonObject();
            MutableComponent c;
            if (o.has("translate")) {
                Object[] args = new Object[0];
                if (o.has("with")) args = o.getAsJsonArray("with").asList().stream().map(a -> a.isJsonPrimitive() ? (Object) a.getAsString() : fromJson(a)).toArray();
                c = new MutableComponent(new TranslatableContents(o.get("translate").getAsString(), o.has("fallback") ? o.get("fallback").getAsString() : null, args));
            } else if (o.has("keybind")) c = m_237117_(o.get("keybind").getAsString());
            else c = m_237113_(o.has("text") ? o.get("text").getAsString() : "");
            c.m_6270_(Style.readJson(o));
            if (o.has("extra")) for (JsonElement s : o.getAsJsonArray("extra")) c.m_7220_(fromJson(s));
            return c;
        }
    }
}
