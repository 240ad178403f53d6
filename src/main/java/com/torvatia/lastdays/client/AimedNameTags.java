package com.torvatia.lastdays.client;

import com.torvatia.lastdays.navigation.AimedIdentity;
import com.torvatia.lastdays.network.NearbyAwarenessPacket;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** AIM-BASED, COLOR-CODED NAMETAGS — driven by the "Nametags + aiming" toggle.
 *      ◦ a mob/player only wears a nametag while the crosshair is actually ON it;
 *      ◦ the name is TINTED by the awareness disposition
 *        (green = 1, red = 2, yellow = anything else);
 *      ◦ with the toggle off, nametags are left to vanilla.
 */
@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class AimedNameTags {

    /** The entity id under the crosshair THIS tick, or -1 when there is none. */
    private static int lookedAt = -1;

    private AimedNameTags() {}

    public static int lookedAt() {
        return lookedAt;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // The client tick fires in both phases; picking only at END updates lookedAt once per
        // tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        NearbyAwarenessPacket state = ClientNearbyAwareness.current();
        // With no awareness state yet, a 24.0 range is used; if either check fails, lookedAt
        // becomes -1.
        LivingEntity target = mc.f_91074_ == null || mc.f_91080_ != null ? null
                : AimedIdentity.pick(mc.f_91074_, state == null ? 24.0 : state.range());
        lookedAt = target == null ? -1 : target.m_19879_();
    }

    /**
     * LOWEST priority makes this run after other handlers, so its result and content win.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderNameTagEvent event) {
        if (!AimedIdentity.identifies(event.getEntity())) return;
        NearbyAwarenessPacket state = ClientNearbyAwareness.current();
        // A null state does not return here; it falls through and ends in DENY, so no tag shows.
        if (state != null && !state.aimNames()) return; // toggle off → vanilla nametags, untouched
        Minecraft mc = Minecraft.m_91087_();
        // F1 hides the whole HUD — including these tags.
        if (mc.f_91074_ == null || mc.f_91080_ != null || mc.f_91066_.f_92062_) {
            event.setResult(Event.Result.DENY);
            return;
        }
        if (event.getEntity() == mc.f_91074_) { // our own tag is never shown
            event.setResult(Event.Result.DENY);
            return;
        }
        // Never the raw vanilla name: either the one coloured line below, or nothing.
        event.setResult(Event.Result.DENY);
        // Only the entity the awareness state targets.
        if (state == null || state.target() != event.getEntity().m_19879_()) return;
        if (lookedAt != state.target()) return; // aim has moved off — no tag
        if (!mc.f_91074_.m_142582_(event.getEntity()) || event.getEntity().m_20177_(mc.f_91074_)) return;

        ChatFormatting color = switch (state.disposition()) {
            case AimedIdentity.FRIEND -> ChatFormatting.GREEN;
            case AimedIdentity.HOSTILE -> ChatFormatting.RED;
            default -> ChatFormatting.YELLOW;
        };
        // The name is rebuilt from the original content's plain string, dropping earlier styling
        // or replacements.
        event.setContent(Component.m_237113_(event.getOriginalContent().getString()).m_130940_(color));
        // ALLOW forces the tag to render even where vanilla would hide it.
        event.setResult(Event.Result.ALLOW);
    }
}
