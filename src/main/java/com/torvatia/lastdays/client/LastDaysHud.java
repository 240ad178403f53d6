/*
 * Registers a status overlay that stacks warning tiles upward from the bottom-right corner, and
 * hides three vanilla bars while that overlay is active. Survivors see tiles for health, thirst,
 * food, recovery, bleeding, fracture, infection, temperature and wetness. Zombie-role players see
 * energy and two ability cooldowns in place of those. A spawn-grace tile and a vehicle speed and
 * fuel line apply in both modes. All values come from ClientPlayerData, ClientWorldSettings and
 * the local player, and active() gates both the overlay and the vanilla hiding.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.entity.UtilityVehicleEntity;
import com.torvatia.lastdays.gameplay.ClientWorldSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@SuppressWarnings("null")
@Mod.EventBusSubscriber(modid = "lastdays", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LastDaysHud {
    /**
     * Sprite sheet for tiles with ids 0 to 4, read as 256-by-256.
     */
    private static final ResourceLocation STATS = ResourceLocation.fromNamespaceAndPath("lastdays",
            "textures/gui/survival_stats.png");

    private LastDaysHud() {
    }

    @SubscribeEvent
    public static void registerOverlays(RegisterGuiOverlaysEvent event) {
        // Each shown tile moves y up by 22: 20 for the tile and 2 for the gap. The order of the
        // checks therefore fixes the vertical order, with the earliest tile at the bottom.
        event.registerAboveAll("player_stats", (gui, graphics, partialTick, width, height) -> {
            if (!active())
                return;
            var minecraft = Minecraft.m_91087_();
            var player = minecraft.f_91074_;
            // Warnings stack upwards from the bottom-right corner.
            int x = width - 50, y = height - 24;

            // Max health is clamped to at least 1 to avoid dividing by zero. For example, 6 of 20
            // gives 0.30, which shows "30" and is critical.
            float health = player.m_21223_() / Math.max(1, player.m_21233_());
            if (health < .95f) {
                warning(graphics, x, y, 0, "" + Math.round(health * 100), health <= .30f);
                y -= 22;
            }
            if (ClientPlayerData.zombieRole()) {
                // Scales energy against 12 000. For example, 6000 gives 50, which is shown because
                // it is below 60, but is not critical.
                int energy = ClientPlayerData.zombieEnergy() * 100 / 12_000;
                if (energy < 60) {
                    warning(graphics, x, y, 2, Integer.toString(energy), energy < 20);
                    y -= 22;
                }
                if (ClientPlayerData.pounceCooldown() > 0) {
                    // (ticks + 19) / 20 rounds up to whole seconds, so 21 ticks shows 2.
                    warning(graphics, x, y, 8, "G " + (ClientPlayerData.pounceCooldown() + 19) / 20, false);
                    y -= 22;
                }
                if (ClientPlayerData.roarCooldown() > 0) {
                    warning(graphics, x, y, 8, "V " + (ClientPlayerData.roarCooldown() + 19) / 20, false);
                    y -= 22;
                }
            } else {
                // Converts the stored thirst into a remaining value. For example, 1500 gives 100 -
                // 15 = 85, which is shown because it is at or below 90.
                int thirst = 100 - ClientPlayerData.thirst() / 100;
                // Multiplies the food level by 5. A level of 18 gives 90, which is the highest
                // value still shown.
                int food = player.m_36324_().m_38702_() * 5;
                if (ClientPlayerData.thirstEnabled() && thirst <= 90) {
                    warning(graphics, x, y, 1, Integer.toString(thirst), thirst <= 20);
                    y -= 22;
                }
                if (food <= 90) {
                    warning(graphics, x, y, 2, Integer.toString(food), food <= 20);
                    y -= 22;
                }
                if (ClientPlayerData.recoveryTicks() > 0 || ClientPlayerData.healingTicks() > 0) {
                    recovery(graphics, x, y, ClientPlayerData.recoveryTicks(), ClientPlayerData.healingTicks() > 0);
                    y -= 22;
                }
                if (ClientPlayerData.bleeding() > 0) {
                    warning(graphics, x, y, 5, Integer.toString(ClientPlayerData.bleeding()), true);
                    y -= 22;
                }
                if (ClientPlayerData.fractured()) {
                    warning(graphics, x, y, 6, ClientPlayerData.painReliefTicks() > 0 ? "+" : "!",
                            ClientPlayerData.painReliefTicks() == 0);
                    y -= 22;
                }
                if (ClientWorldSettings.bool("virus") && ClientPlayerData.infectionTicks() > 0) {
                    // Duration is at least 12 000 ticks, at 1200 ticks per minute. The long
                    // multiply keeps ticks * 100 from overflowing, and Math.max(1, …) shows at
                    // least 1 once infection has started.
                    int duration = Math.max(12000, ClientWorldSettings.integer("virusMinutes") * 1200);
                    int percent = (int) Math.min(100, ClientPlayerData.infectionTicks() * 100L / duration);
                    warning(graphics, x, y, 7, Integer.toString(Math.max(1, percent)), percent >= 50);
                    y -= 22;
                }
                if (ClientWorldSettings.bool("temperature")) {
                    int temperature = ClientPlayerData.temperature();
                    // Shown from a magnitude of 200 and critical from 650. The value is divided by
                    // 10, so -235 displays as "-23".
                    if (Math.abs(temperature) >= 200) {
                        warning(graphics, x, y, 3, (temperature < 0 ? "-" : "+") + Math.abs(temperature) / 10,
                                Math.abs(temperature) >= 650);
                        y -= 22;
                    }
                    if (ClientPlayerData.wetness() >= 40) {
                        warning(graphics, x, y, 9, Integer.toString(ClientPlayerData.wetness()),
                                ClientPlayerData.wetness() >= 80);
                        y -= 22;
                    }
                }
            }
            // Drawn last, so y is not moved afterwards.
            if (ClientPlayerData.spawnGraceTicks() > 0)
                warning(graphics, x, y, 4, Integer.toString((ClientPlayerData.spawnGraceTicks() + 19) / 20), false);
            // Shows speed times 72 as km/h, and fuel as an integer percentage of TANK, at a fixed
            // spot on the left rather than in the stack.
            if (player.m_20202_() instanceof UtilityVehicleEntity utilityVehicle) {
                graphics.m_280056_(minecraft.f_91062_,
                        Math.round(Math.abs(utilityVehicle.speed()) * 72.0) + " км/ч  "
                                + utilityVehicle.fuel() * 100 / UtilityVehicleEntity.TANK + "%",
                        8, height - 92, 0xFFE1D5B9, true);
            }
        });
    }

    /**
     * Same tile frame as warning, with a cross icon and a progress bar filled over 200 ticks. For
     * example, 100 ticks fills 22 of 44 pixels and shows (200 - 100 + 19) / 20 = 5s. While
     * healing, the bar is full and the label is "+".
     */
    private static void recovery(GuiGraphics graphics, int x, int y, int ticks, boolean healing) {
        int accent = 0xFF92D9A7;
        graphics.m_280509_(x - 2, y - 2, x + 46, y + 18, 0xA0141B1D);
        graphics.m_280509_(x + 3, y + 6, x + 13, y + 10, accent);
        graphics.m_280509_(x + 6, y + 3, x + 10, y + 13, accent);
        String label = healing ? "+" : Math.max(1, (200 - ticks + 19) / 20) + "s";
        graphics.m_280056_(Minecraft.m_91087_().f_91062_, label, x + 19, y + 4, accent, false);
        graphics.m_280509_(x, y + 16, x + 44, y + 18, 0xFF35473C);
        graphics.m_280509_(x, y + 16, x + (healing ? 44 : 44 * ticks / 200), y + 18, accent);
    }

    /**
     * Draws one 48-by-20 tile: an icon chosen by id, then the value in red when critical and amber
     * otherwise.
     */
    private static void warning(GuiGraphics graphics, int x, int y, int id, String value, boolean critical) {
        int accent = critical ? 0xFFFF7367 : 0xFFE3C17F;
        graphics.m_280509_(x - 2, y - 2, x + 46, y + 18, 0xA0141B1D);
        // Ids 0 to 4 take a 30-by-30 cell from row 196 at column id * 30 of the sheet, drawn at 16
        // pixels.
        if (id <= 4) {
            graphics.m_280411_(STATS, x, y, 16, 16, id * 30f, 196f, 30, 30, 256, 256);
        } else if (id == 5 || id == 9) {
            graphics.m_280509_(x + 7, y + 1, x + 9, y + 4, accent);
            graphics.m_280509_(x + 5, y + 4, x + 11, y + 7, accent);
            graphics.m_280509_(x + 3, y + 7, x + 13, y + 12, accent);
            graphics.m_280509_(x + 5, y + 12, x + 11, y + 15, accent);
            if (id == 9)
                graphics.m_280509_(x + 1, y + 14, x + 15, y + 16, 0xFF86BDCC);
        } else if (id == 6) {
            graphics.m_280509_(x + 2, y + 2, x + 6, y + 6, accent);
            graphics.m_280509_(x + 5, y + 5, x + 8, y + 8, accent);
            graphics.m_280509_(x + 9, y + 9, x + 12, y + 12, accent);
            graphics.m_280509_(x + 11, y + 11, x + 15, y + 15, accent);
            graphics.m_280509_(x + 1, y + 4, x + 4, y + 7, accent);
            graphics.m_280509_(x + 10, y + 13, x + 13, y + 16, accent);
        } else if (id == 7) {
            graphics.m_280509_(x + 5, y + 5, x + 11, y + 11, accent);
            graphics.m_280509_(x + 6, y + 1, x + 10, y + 3, accent);
            graphics.m_280509_(x + 6, y + 13, x + 10, y + 15, accent);
            graphics.m_280509_(x + 1, y + 6, x + 3, y + 10, accent);
            graphics.m_280509_(x + 13, y + 6, x + 15, y + 10, accent);
            graphics.m_280509_(x + 2, y + 2, x + 5, y + 5, accent);
            graphics.m_280509_(x + 11, y + 11, x + 14, y + 14, accent);
        } else {
            graphics.m_280509_(x + 3, y + 6, x + 13, y + 10, accent);
            graphics.m_280509_(x + 6, y + 3, x + 10, y + 13, accent);
        }
        graphics.m_280056_(Minecraft.m_91087_().f_91062_, value, x + 19, y + 4, accent, false);
    }

    /**
     * Requires a player, the same two client states that the compass checks being clear,
     * ClientPlayerData.enabled(), and two further player-state checks.
     */
    private static boolean active() {
        var minecraft = Minecraft.m_91087_();
        return minecraft.f_91074_ != null && minecraft.f_91080_ == null && !minecraft.f_91066_.f_92062_
                && ClientPlayerData.enabled() && !minecraft.f_91074_.m_7500_()
                && !minecraft.f_91074_.m_5833_();
    }

    /**
     * Listens on the default event bus, because render-overlay events are not posted to the mod
     * bus that the outer class uses for registration.
     */
    @Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
    public static final class VanillaBars {
        // Hides the vanilla bars that the custom overlay replaces.
        @SubscribeEvent
        public static void before(RenderGuiOverlayEvent.Pre event) {
            if (!active())
                return;
            NamedGuiOverlay overlay = event.getOverlay();
            // Cancels only health, food and armour, and only while the custom overlay would draw,
            // so the vanilla bars return whenever active() is false.
            if (overlay == VanillaGuiOverlay.PLAYER_HEALTH.type() || overlay == VanillaGuiOverlay.FOOD_LEVEL.type()
                    || overlay == VanillaGuiOverlay.ARMOR_LEVEL.type())
                event.setCanceled(true);
        }
    }
}
