/*
 * Loads the community link list once, when the class is initialized, from a bundled JSON resource;
 * all then returns that same unmodifiable list every time. load reads the links array, checks each
 * row and builds Link records. A missing resource, a read error or an invalid row throws, so class
 * initialization fails instead of producing a partial list.
 */
package com.torvatia.lastdays.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class CommunityLinks {
    /**
     * Displayed text comes from translation keys built from id, e.g. id forum gives
     * community.lastdays.forum.title; the title and description strings read from the JSON are
     * stored but not used by these two methods.
     */
    public record Link(String id, String title, String description, String url) {
        public Component titleComponent() {
            return Component.m_237115_("community.lastdays." + id + ".title");
        }

        public Component descriptionComponent() {
            return Component.m_237115_("community.lastdays." + id + ".description");
        }
    }

    private static final List<Link> LINKS = load();
    private CommunityLinks() {}
    public static List<Link> all() { return LINKS; }

    private static List<Link> load() {
        try (InputStream stream = CommunityLinks.class.getResourceAsStream("/assets/lastdays/content/community_links.json")) {
            if (stream == null) throw new IllegalStateException("Missing community links");
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                .getAsJsonObject();
            ArrayList<Link> result = new ArrayList<>();
            HashSet<String> ids = new HashSet<>();
            for (JsonElement value : root.getAsJsonArray("links")) {
                JsonObject row = value.getAsJsonObject();
                String id = row.get("id").getAsString();
                String url = row.get("url").getAsString();
                URI uri = URI.create(url);
                // Ids must be unique and links plain https without user info.
                if (!ids.add(id) || !"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) {
                    throw new IllegalStateException("Invalid community link");
                }
                result.add(new Link(id, row.get("title").getAsString(), row.get("description").getAsString(), url));
            }
            return List.copyOf(result);
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }
}
