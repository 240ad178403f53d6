/*
 * Renders magazine items lying on the ground, using the mesh and texture that
 * WeaponMagazinePresentation gives for each item id. The map from item path to mesh and texture is
 * built lazily on the first ground render. A resource reload sets it to null, either through the
 * listener registered on the mod bus or through m_6213_, so the next render rebuilds it. Any other
 * display context, any item from another namespace and any unknown item draws nothing.
 */
package com.torvatia.lastdays.client.render;

import com.google.gson.JsonElement;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "lastdays", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LegacyMagazineItemRenderer extends BlockEntityWithoutLevelRenderer {
    private static LegacyMagazineItemRenderer instance;
    private Map<String, Entry> entries;

    private LegacyMagazineItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    public static LegacyMagazineItemRenderer getInstance() {
        if (instance == null) {
            instance = new LegacyMagazineItemRenderer();
        }
        return instance;
    }

    @SubscribeEvent
    public static void registerReload(RegisterClientReloadListenersEvent event) {
        // Only clears an instance that already exists; before the first getInstance there is no
        // cached map to drop.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            if (instance != null) {
                instance.entries = null;
            }
        });
    }

    @Override
    public void m_6213_(ResourceManager resourceManager) {
        entries = null;
    }

    /**
     * clearSources runs before the map is refilled, and the map is created again from empty, so
     * entries from an earlier load never survive.
     */
    private void loadEntries() {
        WeaponMagazinePresentation.clearSources();
        this.entries = new HashMap<>();
        Minecraft.m_91087_().m_167973_();
        // Adds one entry per key of WeaponMagazinePresentation.items(). The source for each key is
        // used directly, so each key needs a mesh and texture from source().
        for (Map.Entry<String, JsonElement> item : WeaponMagazinePresentation.items().entrySet()) {
            WeaponMagazinePresentation.ModelPartAndTexture source = WeaponMagazinePresentation.source(item.getKey());
            this.entries.put(item.getKey(), new Entry(source.mesh(), source.texture()));
        }
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers,
                          int light, int overlay) {
        // Only the GROUND context draws here; every other context returns before touching the pose
        // or the buffers.
        if (context != ItemDisplayContext.GROUND) {
            return;
        }
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null || !"lastdays".equals(id.m_135827_())) {
            return;
        }
        // A null map means the renderer has not loaded yet or a reload has run since, so it loads
        // here on demand.
        if (this.entries == null) {
            loadEntries();
        }
        Entry entry = this.entries.get(id.m_135815_());
        if (entry == null) {
            return;
        }
        pose.m_85836_();
        // The ground pose is applied before the weapon pose, and both compose onto the current
        // matrix.
        WeaponMagazinePresentation.applyGroundPose(pose, id.m_135815_());
        WeaponMagazinePresentation.applyWeaponPose(pose, id.m_135815_());
        entry.magazine.m_104301_(pose, buffers.m_6299_(RenderType.m_110452_(entry.texture)), light, overlay);
        pose.m_85849_();
    }

    private record Entry(ModelPart magazine, ResourceLocation texture) {
    }
}
