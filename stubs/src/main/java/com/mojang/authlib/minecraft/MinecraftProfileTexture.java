// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package com.mojang.authlib.minecraft;

import java.util.Map;

/** A profile's texture (skin, cape): its address and metadata such as the skin model. */
public class MinecraftProfileTexture {
    private final String url;
    private final Map<String, String> metadata;

    public MinecraftProfileTexture(String url, Map<String, String> metadata) { this.url = url; this.metadata = metadata; }

    public String getMetadata(String key) { return metadata == null ? null : metadata.get(key); }

    public enum Type { SKIN, CAPE, ELYTRA }
}
