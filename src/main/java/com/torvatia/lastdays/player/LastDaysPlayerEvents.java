/*
 * Connects the per-player data to Forge: a mod-bus handler registers the LastDaysPlayerData
 * capability type, and a Forge-bus handler attaches a fresh provider to each Player entity. When a
 * player entity is replaced, the clone handler copies the old data into the new entity. It then
 * applies death rules for the zombie role, story, life state, faction contracts and trust. Several
 * player events push state to the client through LastDaysNetwork, and a tick handler resends
 * visual equipment and rules every 20 ticks.
 */
package com.torvatia.lastdays.player;

import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.SpawnSafety;
import com.torvatia.lastdays.gameplay.StoryGroups;
import com.torvatia.lastdays.network.LastDaysNetwork;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class LastDaysPlayerEvents {
    private static final ResourceLocation PLAYER_DATA_ID =
            ResourceLocation.fromNamespaceAndPath("lastdays", "player_data");

    private LastDaysPlayerEvents() {
    }

    @Mod.EventBusSubscriber(modid = "lastdays", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
        private ModBus() {
        }

        @SubscribeEvent
        public static void registerCapabilities(RegisterCapabilitiesEvent event) {
            event.register(LastDaysPlayerData.class);
        }
    }

    @Mod.EventBusSubscriber(modid = "lastdays")
    public static final class ForgeBus {
        private ForgeBus() {
        }

        @SubscribeEvent
        public static void attachPlayerData(AttachCapabilitiesEvent<Entity> event) {
            // Only Player entities get the data. The listener invalidates the provider when the
            // entity's capabilities are invalidated.
            if (event.getObject() instanceof Player) {
                LastDaysPlayerDataProvider provider = new LastDaysPlayerDataProvider();
                event.addCapability(PLAYER_DATA_ID, provider);
                event.addListener(provider::invalidate);
            }
        }

        @SubscribeEvent
        public static void clonePlayerData(PlayerEvent.Clone event) {
            // The original player's capabilities are revived so its data can be read for the copy;
            // they are invalidated again after copying.
            event.getOriginal().reviveCaps();
            event.getOriginal().getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(oldCap -> {
                LastDaysPlayerData oldData = oldCap;
                event.getEntity().getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(newCap -> {
                    LastDaysPlayerData newData = newCap;
                    // Everything is copied first, and each later step overwrites part of that
                    // copy, so this order decides which old values survive. A clone that is not a
                    // death keeps the full copy.
                    newData.copyFrom(oldData);
                    if (event.isWasDeath() && oldData.zombieRole()) {
                        // A player who died in the zombie role loses all state, including karma
                        // and equipment, and restarts at zero thirst.
                        newData.resetLife(0, true, false);
                    }
                    if (event.isWasDeath() && LastDaysRules.lifeActive(event.getEntity().m_9236_())) {
                        GameRules rules = LastDaysRules.rules(event.getEntity().m_9236_());
                        // Unless KEEP_STORY is on, a server player leaves its story group before
                        // the story is reset.
                        if (!rules.m_46207_(LastDaysRules.KEEP_STORY)) {
                            if (event.getEntity() instanceof ServerPlayer sp) {
                                StoryGroups.get(sp).leave(sp, false);
                            }
                            newData.story().reset();
                        }
                        // Start thirst comes from the START_THIRST rule, bounded to 0..MAX_THIRST.
                        // Karma resets according to RESET_KARMA, and equipment is kept only when
                        // game rule f_46133_ is on.
                        newData.resetLife(
                                LastDaysRules.bounded(event.getEntity().m_9236_(), LastDaysRules.START_THIRST, 0, LastDaysPlayerData.MAX_THIRST),
                                rules.m_46207_(LastDaysRules.RESET_KARMA),
                                rules.m_46207_(GameRules.f_46133_));
                    }
                    if (event.isWasDeath()) {
                        // On every death, even when lifeActive is false, factions restart and only
                        // recorded outcomes carry over. An open contract is then recorded as
                        // FAILED with the given message.
                        newData.factions().reset();
                        newData.factions().copyOutcomeFrom(oldData.factions());
                        if (!oldData.factions().contract().isEmpty()) {
                            newData.factions().outcome(oldData.factions().contract(),
                                    "FAILED", "Вы погибли.");
                        }
                        // Trust carries over only for a player who was not a zombie, and only
                        // while KEEP_FACTION_TRUST is on.
                        if (!oldData.zombieRole()
                                && LastDaysRules.rules(event.getEntity().m_9236_())
                                        .m_46207_(LastDaysRules.KEEP_FACTION_TRUST)) {
                            newData.factions().copyTrustFrom(oldData.factions());
                        }
                    }
                });
            });
            event.getOriginal().invalidateCaps();
            if (event.getEntity() instanceof ServerPlayer serverPlayer) {
                LastDaysNetwork.syncAllLocal(serverPlayer);
            }
        }

        @SubscribeEvent
        public static void syncOnLogin(PlayerEvent.PlayerLoggedInEvent event) {
            if (event.getEntity() instanceof ServerPlayer serverPlayer) {
                LastDaysNetwork.syncAllLocal(serverPlayer);
            }
        }

        @SubscribeEvent
        public static void syncOnRespawn(PlayerEvent.PlayerRespawnEvent event) {
            if (event.getEntity() instanceof ServerPlayer serverPlayer) {
                // Spawn safety starts on every respawn except the one that follows conquering the
                // End.
                if (!event.isEndConquered()) SpawnSafety.start(serverPlayer);
                LastDaysNetwork.syncAllLocal(serverPlayer);
            }
        }

        @SubscribeEvent
        public static void syncOnChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
            if (event.getEntity() instanceof ServerPlayer serverPlayer) {
                LastDaysNetwork.syncAllLocal(serverPlayer);
            }
        }

        @SubscribeEvent
        public static void syncOnStartTracking(PlayerEvent.StartTracking event) {
            // When one server player starts tracking another, the tracker receives the tracked
            // player's visual equipment.
            if (event.getEntity() instanceof ServerPlayer tracker
                    && event.getTarget() instanceof ServerPlayer tracked) {
                LastDaysNetwork.syncVisualEquipmentTo(tracker, tracked);
            }
        }

        @SubscribeEvent
        public static void syncCarriedAccessories(TickEvent.PlayerTickEvent event) {
            // Continues only in the END phase, for server players, and when f_19797_ is a multiple
            // of 20, so ticks 20, 40 and 60 send while the nineteen ticks between them do not.
            if (event.phase != TickEvent.Phase.END
                    || !(event.player instanceof ServerPlayer player)
                    || player.f_19797_ % 20 != 0) {
                return;
            }
            LastDaysNetwork.syncVisualEquipment(player);
            LastDaysNetwork.syncRules(player);
        }
    }
}
