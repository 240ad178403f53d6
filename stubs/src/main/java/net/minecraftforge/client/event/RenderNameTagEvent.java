// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.Event;

/** DENY hides the tag, ALLOW forces it, DEFAULT leaves it to the renderer. */
@Event.HasResult
public class RenderNameTagEvent extends EntityEvent {
    private final Component originalContent;
    private Component content;

    public RenderNameTagEvent(Entity entity, Component content, EntityRenderer<?> renderer, PoseStack poseStack,
            MultiBufferSource multiBufferSource, int packedLight, float partialTick) {
        super(entity);
        this.originalContent = content;
        this.content = content;
    }

    public Component getOriginalContent() {
        return originalContent;
    }

    public void setContent(Component content) {
        this.content = content;
    }
}
