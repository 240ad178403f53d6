/*
 * Registers the client-only command ldwardrobe, which opens the clothing preview screen and
 * reports success by returning 1.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.client.screen.ClothingPreviewScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class ClothingPreviewCommands {
    @SubscribeEvent
    public static void register(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("ldwardrobe").executes(context -> {
            // The screen change is queued on the client's own task loop through execute instead of
            // being made directly inside command execution.
            Minecraft.m_91087_().execute(() -> Minecraft.m_91087_().m_91152_(new ClothingPreviewScreen()));
            return 1;
        }));
    }
}
