// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraftforge.client.event;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** Collects overlays in draw order under the namespace of the mod the event is delivered to. */
public class RegisterGuiOverlaysEvent extends Event implements IModBusEvent {
    private final String namespace;
    private final List<NamedGuiOverlay> overlays;

    public RegisterGuiOverlaysEvent(String namespace, List<NamedGuiOverlay> overlays) {
        this.namespace = namespace;
        this.overlays = overlays;
    }

    public void registerAboveAll(String id, IGuiOverlay overlay) {
        ResourceLocation key = new ResourceLocation(namespace, id);
        if (overlays.stream().anyMatch(o -> o.id().equals(key))) throw new IllegalStateException("Duplicate overlay " + key);
        overlays.add(new NamedGuiOverlay(key, overlay));
    }
}
