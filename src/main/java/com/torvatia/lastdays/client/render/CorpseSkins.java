package com.torvatia.lastdays.client.render;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;

/** Resolves appearance profiles to player skin textures, cached per profile id. */
public final class CorpseSkins {
    public static final class Entry {
        final int revision;
        /**
         * Volatile so that a later write from the skin callback is seen by code reading the cached
         * entry.
         */
        public volatile ResourceLocation texture;
        public volatile boolean slim;

        Entry(int revision, ResourceLocation texture, boolean slim) {
            this.revision = revision;
            this.texture = texture;
            this.slim = slim;
        }
    }
    /**
     * Access-ordered map: once it holds more than 256 ids, the least recently used entry is
     * dropped on the next insert.
     */
    private static final Map<UUID, Entry> CACHE = new LinkedHashMap<>(32, 0.75F, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<UUID, Entry> eldest) { return size() > 256; }
    };

    private CorpseSkins() {}

    public static Entry resolve(CompoundTag appearance) {
        CompoundTag profile = appearance.m_128469_("Profile");
        // Null tells callers there is no profile: the renderer then uses the legacy body and
        // texture() uses the NPC skin.
        if (!profile.m_128403_("Id")) return null;
        UUID id = profile.m_128342_("Id");
        // The profile tag's hash detects a changed profile for the same id.
        int revision = profile.hashCode();
        Entry cached = CACHE.get(id);
        if (cached != null && cached.revision == revision) return cached;

        Minecraft mc = Minecraft.m_91087_();
        PlayerInfo info = mc.m_91403_() == null ? null : mc.m_91403_().m_104949_(id);
        // Start with the online player's skin if known, otherwise the local placeholder.
        Entry result = new Entry(revision, info != null && info.m_105335_()
                ? info.m_105337_() : SurvivorSkin.texture(),
                info != null && info.m_105335_() && "slim".equals(info.m_105336_()));
        // Cached before the skin request, so later calls with the same profile return this entry
        // instead of requesting again.
        CACHE.put(id, result);

        GameProfile gameProfile = NbtUtils.m_129228_(profile);
        // If no profile can be built, the first texture chosen above stays for this id and
        // revision.
        if (gameProfile == null) return result;
        // The skin manager updates the entry once the profile's skin is available.
        mc.m_91109_().m_118817_(gameProfile, (type, location, texture) -> {
            if (type == MinecraftProfileTexture.Type.SKIN) {
                result.texture = location;
                result.slim = "slim".equals(texture.getMetadata("model"));
            }
        }, false);
        return result;
    }

    /** Skin texture for an appearance, falling back to a built-in NPC skin when there is no profile. */
    public static ResourceLocation texture(CompoundTag appearance) {
        Entry entry = resolve(appearance);
        if (entry != null) return entry.texture;

        String skin = appearance.m_128461_("BaseSkin");
        if (!java.util.Set.of("infected", "npc_bandit", "npc_trader", "npc_friendly").contains(skin)) skin = "npc_friendly";
        return ResourceLocation.parse("lastdays:textures/entities/" + skin + ".png");
    }
}
