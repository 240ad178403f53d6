/*
 * Runs an automated, screenshot-recording walk through the mod's gameplay fixtures and settings
 * screens inside one dedicated single-player save, with the scenario picked by JVM boolean system
 * properties. Each tick() call advances a state machine held in the static phase field. Phase 0
 * seeds the integrated server, and later phases press buttons by label or position, type into edit
 * boxes and wait for client-synced values before moving on. A step that wants a picture stores its
 * name in capture; rendered(boolean) writes that PNG on a matching frame and clears the name,
 * which many phases wait for. finish writes result.txt with PASS or FAIL and then calls m_91395_,
 * and it acts only once.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.block.LegacyBonfireBlock;
import com.torvatia.lastdays.block.entity.LegacyModelBlockEntity;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.client.screen.BossSettingsScreen;
import com.torvatia.lastdays.client.screen.FactionRulesScreen;
import com.torvatia.lastdays.client.screen.NpcCityRulesScreen;
import com.torvatia.lastdays.client.screen.NpcTaskJournalScreen;
import com.torvatia.lastdays.client.screen.NpcTaskScreen;
import com.torvatia.lastdays.client.screen.StoryJournalScreen;
import com.torvatia.lastdays.client.screen.WorldSettingsScreen;
import com.torvatia.lastdays.client.screen.ZombieRulesScreen;
import com.torvatia.lastdays.entity.CombatHelicopterEntity;
import com.torvatia.lastdays.entity.HeavyInfectedEntity;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.entity.InfectedEntity;
import com.torvatia.lastdays.entity.RescueHelicopterEntity;
import com.torvatia.lastdays.gameplay.CampfireFuel;
import com.torvatia.lastdays.gameplay.ClientWorldSettings;
import com.torvatia.lastdays.gameplay.EvacuationHaven;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.NpcCatalog;
import com.torvatia.lastdays.gameplay.StoryGroups;
import com.torvatia.lastdays.gameplay.StoryService;
import com.torvatia.lastdays.gameplay.ZombieRole;
import com.torvatia.lastdays.item.RefillableWaterItem;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * All state is static and finished is never cleared, so a JVM runs the driver at most once; after
 * finish, tick() and rendered() return at once.
 */
public final class GameplayLiveRegression {
    /**
     * The driver runs only when lastdays.gameplayLiveRegression is true and each of the seven
     * survival properties is unset or false. Boolean.getBoolean reads these when the class
     * initialises, so changing the properties later has no effect on this flag or any other flag
     * here.
     */
    private static final boolean ENABLED = Boolean.getBoolean("lastdays.gameplayLiveRegression")
            && !Boolean.getBoolean("lastdays.survivalRouteLiveRegression")
            && !Boolean.getBoolean("lastdays.survivalCampLiveRegression")
            && !Boolean.getBoolean("lastdays.survivalCareLiveRegression")
            && !Boolean.getBoolean("lastdays.survivalDeathLiveRegression")
            && !Boolean.getBoolean("lastdays.survivalWaterLiveRegression")
            && !Boolean.getBoolean("lastdays.survivalWeatherLiveRegression")
            && !Boolean.getBoolean("lastdays.survivalTentExitLiveRegression");
    /**
     * Each scenario flag picks branches in seeding and in the phase chain. When several are set,
     * the order of the ternaries and if-else chains decides which one wins; for example, WATER is
     * tested before FACTION in phase 3, so a run with both follows only the water steps there.
     */
    private static final boolean WATER = Boolean.getBoolean("lastdays.waterSupplyLiveRegression");
    private static final boolean CITY = Boolean.getBoolean("lastdays.npcCityLiveRegression");
    private static final boolean FACTION = Boolean.getBoolean("lastdays.factionTasksLiveRegression");
    private static final boolean ZOMBIE = Boolean.getBoolean("lastdays.zombieRoleLiveRegression");
    private static final boolean HELI = Boolean.getBoolean("lastdays.combatHelicopterLiveRegression");
    private static final boolean COMMANDER = Boolean.getBoolean("lastdays.commanderLiveRegression");
    private static final boolean BOSS = Boolean.getBoolean("lastdays.heavyBossLiveRegression");
    private static final boolean EVACUATION = Boolean.getBoolean("lastdays.evacuationLiveRegression");
    private static final boolean FLIGHT = Boolean.getBoolean("lastdays.rescueFlightLiveRegression");
    /**
     * Lets phase 20 write the RESCUE_WAIT rule of 30 only once. The first pass sets it, resets
     * ticks and returns, so the button search starts on a later call.
     */
    private static boolean flightConfigured;
    private static final boolean DEFENCE = Boolean.getBoolean("lastdays.rescueDefenceLiveRegression");
    private static final boolean WAIT = Boolean.getBoolean("lastdays.rescueWaitLiveRegression");
    private static final boolean LANDING = Boolean.getBoolean("lastdays.landingLiveRegression");
    private static final boolean GROUP = Boolean.getBoolean("lastdays.groupLiveRegression");
    private static final boolean SIGNAL = Boolean.getBoolean("lastdays.signalLiveRegression");
    private static final boolean STORY = Boolean.getBoolean("lastdays.storyLiveRegression");
    private static final boolean RESCUE = Boolean.getBoolean("lastdays.rescueLiveRegression");
    /**
     * CITY and FACTION imply NPC, so those runs also spawn the four human NPC types and need four
     * HumanNpc entities in phase 2.
     */
    private static final boolean NPC = CITY || FACTION || Boolean.getBoolean("lastdays.npcLiveRegression");
    /**
     * Holds every PNG and result.txt; the default "gameplay-live" is relative, so it resolves
     * against the working directory of the process.
     */
    private static final Path OUT = Path.of(System.getProperty("lastdays.gameplayCaptureDir", "gameplay-live"));
    /**
     * Exact labels of the WorldSettingsScreen tab buttons, matched in phase 4. page indexes this
     * array, and reaching its length of 10 ends the settings tour.
     */
    private static final String[] TABS = {"Режим", "Мир", "Припасы", "Лут", "Жизнь", "Враги", "Костёр", "Пресеты", "Люди", "События"};

    /**
     * Current step. The values are labels, not an order: story runs use 9 to 43, faction runs 66
     * to 80 and then 74 to 77, water runs 96 to 99, and every settings tour loops through 4, 5 and
     * 6.
     */
    private static int phase;
    /**
     * Counts tick() calls since the last phase change; most branches wait for it to pass 20 so
     * that server work and sync packets arrive first. Because each phase change resets it, the
     * 2400 limit in tick() bounds a single phase, not the whole run.
     */
    private static int ticks;
    /**
     * PNGs written so far; phase 3 needs exactly 1, and finish reports the total.
     */
    private static int captures;
    /**
     * Index of the next settings tab in TABS. It is never reset, so the tour through the ten tabs
     * runs once.
     */
    private static int page;
    /**
     * Set on the client thread only after the server-side seeding task has finished, including its
     * sync call.
     */
    private static boolean seeded;
    private static boolean finished;
    /**
     * Name of the pending screenshot without extension. While it is non-null, rendered() tries to
     * write it, and phases that must follow that picture test capture == null before acting.
     */
    private static String capture;

    private GameplayLiveRegression() {
    }

    /**
     * Advances the run by at most one phase step per call. Guards come first: a disabled or
     * finished run does nothing, and a phase stuck beyond 2400 calls fails with its number. A save
     * whose folder is not named exactly "LastDays Gameplay Regression" is refused and the client
     * stopped, so no other world is reseeded.
     */
    public static void tick() {
        if (!ENABLED || finished) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // ticks grows before the null checks, so a player or level that never appears still ends
        // in a timeout.
        if (++ticks > 2400) {
            finish("Timed out at phase " + phase);
            return;
        }
        // Waits without failing while the local player, client level or integrated server is
        // absent, as during world loading.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null) {
            return;
        }
        // The check uses only the last element of the absolute, normalised path that the server
        // returns for LevelResource.f_78182_.
        if (!mc.m_91092_().m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize().getFileName()
                .toString().equals("LastDays Gameplay Regression")) {
            finish("Refused non-regression world");
            return;
        }
        // f_92126_ is cleared on every call, not only once, so it stays false throughout the run.
        mc.f_91066_.f_92126_ = false;
        // Phase 0 runs once. phase becomes 1 before the seeding task is queued on the server
        // thread with execute, so later calls cannot queue it again while it is pending.
        if (phase == 0) {
            phase = 1;
            ticks = 0;
            mc.m_91268_().m_166447_(854, 480);
            mc.m_91092_().execute(() -> {
                IntegratedServer server = mc.m_91092_();
                ServerLevel world = server.m_129783_();
                ServerPlayer player = server.m_6846_().m_11259_(mc.f_91074_.m_20148_());
                // WATER runs use the COOP preset; all others use LOCAL.
                LastDaysRules.apply(server, WATER ? LastDaysRules.Preset.COOP : LastDaysRules.Preset.LOCAL);
                server.m_129827_(Difficulty.NORMAL, true);
                // INFECTED_WORLD_LIMIT is set to 0 here and NPC_WORLD_LIMIT to 0 further down,
                // both before any fixture mob is spawned.
                world.m_46469_().m_46170_(LastDaysRules.INFECTED_WORLD_LIMIT).m_151489_(0, server);
                world.m_8615_(6000L);
                world.m_8606_(12000, 0, false, false);
                player.m_8127_();
                // Helicopters are collected first and removed after the loop, so the level's
                // entity iteration is not changed while it is running.
                List<Entity> oldFlights = new ArrayList<>();
                for (Entity entity : world.m_8583_()) {
                    if (entity instanceof RescueHelicopterEntity || entity instanceof CombatHelicopterEntity) {
                        oldFlights.add(entity);
                    }
                }
                oldFlights.forEach(Entity::m_146870_);
                // Survival mode for WATER, ZOMBIE and FACTION runs; creative mode for every other
                // run.
                player.m_143403_(WATER || ZOMBIE || FACTION ? GameType.SURVIVAL : GameType.CREATIVE);
                player.m_150109_().m_6211_();
                player.m_21153_(player.m_21233_());
                // Player data is reset and equipment is cleared. With lastdays.virusLiveRegression
                // set, the player starts at 36000 infection ticks and notice 3; otherwise both
                // values are 0.
                player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> {
                    data.resetLife(0, true, false);
                    data.clearEquipment();
                    if (Boolean.getBoolean("lastdays.virusLiveRegression")) {
                        data.setInfectionTicks(36000);
                        data.setInfectionNotice(3);
                    } else {
                        data.setInfectionTicks(0);
                        data.setInfectionNotice(0);
                    }
                });
                // Infected here, and human NPCs below, inside the box from (-16, 98, -16) to (16,
                // 110, 16) are removed, so reruns in the same save start with only the new
                // fixtures there.
                for (InfectedEntity existing : world.m_45976_(InfectedEntity.class,
                        new AABB(-16, 98, -16, 16, 110, 16))) {
                    existing.m_146870_();
                }
                // Builds the floor: radius 8 covers x and z from -8 to 8, which is 17 by 17
                // columns, and ZOMBIE's radius 16 covers 33 by 33. Each column gets
                // Blocks.f_50069_ at y 99 and Blocks.f_50016_ from y 100 to 105.
                int radius = ZOMBIE ? 16 : 8;
                for (int x = -radius; x <= radius; x++) {
                    for (int z = -radius; z <= radius; z++) {
                        world.m_7731_(new BlockPos(x, 99, z), Blocks.f_50069_.m_49966_(), 3);
                        for (int y = 100; y <= 105; y++) {
                            world.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 3);
                        }
                    }
                }
                player.m_8999_(world, 0.5, 100, 0.5, 0.0F, 0.0F);
                world.m_46469_().m_46170_(LastDaysRules.NPC_WORLD_LIMIT).m_151489_(0, server);
                for (HumanNpc npc : world.m_45976_(HumanNpc.class,
                        new AABB(-16, 98, -16, 16, 110, 16))) {
                    npc.m_146870_();
                }
                // index places each fixture mob in turn along x.
                int index = 0;
                // One fixture list is chosen, in the priority HELI, COMMANDER, BOSS, NPC, then the
                // three infected types. Phase 2 later needs at least 1 CombatHelicopterEntity for
                // HELI, 1 HumanNpc for COMMANDER, 1 InfectedEntity for BOSS, 4 HumanNpc for NPC
                // and 3 InfectedEntity otherwise.
                List<? extends EntityType<? extends Mob>> types = HELI
                        ? List.of(LDEntityTypes.COMBAT_HELICOPTER.get())
                        : COMMANDER ? List.of(LDEntityTypes.BANDIT_COMMANDER.get()) : BOSS
                        ? List.of(LDEntityTypes.HEAVY_INFECTED.get()) : NPC
                        ? List.of(LDEntityTypes.NPC_SURVIVOR.get(), LDEntityTypes.NPC_BANDIT.get(),
                        LDEntityTypes.NPC_TRADER.get(), LDEntityTypes.NPC_MILITARY.get())
                        : List.of(LDEntityTypes.INFECTED.get(), LDEntityTypes.INFECTED_RUNNER.get(),
                        LDEntityTypes.INFECTED_SCREAMER.get());
                for (var type : types) {
                    Mob mob = type.m_20615_(world);
                    // Mobs are spaced 2 apart along x at z 5.5. With the NPC offset of 1.5, the
                    // four x values are -2.5, -0.5, 1.5 and 3.5; with 1.0, the three infected get
                    // -1.5, 0.5 and 2.5. A combat helicopter is then given 0.5, 100, 10.5 instead.
                    mob.m_7678_((index++ - (NPC ? 1.5 : 1.0)) * 2.0 + 0.5, 100, 5.5, 180.0F, 0.0F);
                    if (mob instanceof CombatHelicopterEntity) {
                        mob.m_7678_(0.5, 100, 10.5, 180.0F, 0.0F);
                    }
                    if (mob instanceof HumanNpc npc) {
                        npc.initializeGear();
                        // Faction fixtures carry LastDaysRankNatural = true in their persistent
                        // data.
                        if (FACTION) {
                            npc.getPersistentData().m_128379_("LastDaysRankNatural", true);
                        }
                        // In RESCUE runs, the survivor is flagged as wounded and m_21153_ is given
                        // 6.0F; phase 2 then waits until the client sees at least one wounded NPC.
                        if (RESCUE && npc.kind() == HumanNpc.Kind.SURVIVOR) {
                            npc.setRescueWounded(true);
                            npc.m_21153_(6.0F);
                        }
                    }
                    mob.m_5616_(180.0F);
                    mob.f_20883_ = 180.0F;
                    mob.m_21557_(true);
                    // HeavyPhase 1 and HeavyTicks 24 are set by saving the entity to a new tag,
                    // editing it and loading it back; phase 3 of BOSS runs repeats this round trip
                    // with 3 and 40.
                    if (mob instanceof HeavyInfectedEntity heavy) {
                        var data = heavy.m_20240_(new CompoundTag());
                        data.m_128405_("HeavyPhase", 1);
                        data.m_128405_("HeavyTicks", 24);
                        heavy.m_20258_(data);
                    }
                    // Wounded rescue survivors get the custom name "Раненый выживший"; every other
                    // fixture gets the component from m_6095_().m_20676_().
                    mob.m_6593_(RESCUE && mob instanceof HumanNpc npc && npc.rescueWounded()
                            ? Component.m_237113_("Раненый выживший") : mob.m_6095_().m_20676_());
                    mob.m_20340_(true);
                    world.m_7967_(mob);
                }
                // The story fixture puts item_radio in the main hand, leaves any story group,
                // resets story progress and starts the story; phase 9 waits for Stage 1 in the
                // journal snapshot.
                if (STORY) {
                    player.m_21008_(InteractionHand.MAIN_HAND,
                            new ItemStack(LDItems.ITEMS_BY_NAME.get("item_radio").get()));
                    StoryGroups.get(player).leave(player, false);
                    player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> data.story().reset());
                    StoryService.start(player);
                }
                // The water fixture is a Blocks.f_152476_ cauldron at (2, 100, 2) with level 3 and
                // a drink_flask tagged WaterEmpty in slot 0. Phase 96 uses the flask on it, and
                // phase 97 expects a filled, dirty flask with the level down from 3 to 2.
                if (WATER) {
                    world.m_7731_(new BlockPos(2, 100, 2),
                            Blocks.f_152476_.m_49966_().m_61124_(LayeredCauldronBlock.f_153514_, 3), 3);
                    ItemStack flask = new ItemStack(LDItems.ITEMS_BY_NAME.get("drink_flask").get());
                    flask.m_41784_().m_128379_("WaterEmpty", true);
                    player.m_150109_().m_6836_(0, flask);
                }
                // Three item_rag go into slot 0; the survivor_rags task is taken in phase 69 and
                // handed in at phase 71.
                if (FACTION) {
                    player.m_150109_().m_6836_(0, new ItemStack(
                            NpcCatalog.item("item_rag"), 3));
                }
                // The player becomes a zombie before the sync, so phase 2 can wait for
                // ClientPlayerData.zombieRole().
                if (ZOMBIE) {
                    player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                            .ifPresent(data -> ZombieRole.turn(player, data));
                }
                // seeded and ticks are written back on the client thread through mc.execute, so
                // phase 1's wait of 20 calls counts from the end of seeding, not from when the
                // task was queued.
                LastDaysNetwork.syncAllLocal(player);
                mc.execute(() -> {
                    seeded = true;
                    ticks = 0;
                });
            });
        } else if (phase == 1 && seeded && ticks > 20) {
            // Phase 1 sets the m_231928_ option to max(1, m_85442_() / 240) using integer
            // division: a value of 854 gives 3, and anything below 480 gives 1. It then passes
            // 0.0F to m_146922_ and m_146926_ and null to m_91152_, so no screen is open for the
            // first capture.
            mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.m_91268_().m_85442_() / 240));
            mc.m_5741_();
            mc.f_91074_.m_146922_(0.0F);
            mc.f_91074_.m_146926_(0.0F);
            mc.m_91152_(null);
            phase = 2;
            ticks = 0;
        } else if (phase == 2 && ticks > 20) {
            // Phase 2 waits until the client sees enough fixtures, at least one wounded NPC in
            // RESCUE runs, and ClientWorldSettings.received(). After 400 calls it fails, reporting
            // the count and whether the settings arrived.
            int count = 0;
            for (Entity entity : mc.f_91073_.m_104735_()) {
                if (HELI ? entity instanceof CombatHelicopterEntity : (NPC || COMMANDER ? entity instanceof HumanNpc : entity instanceof InfectedEntity)) {
                    count++;
                }
            }
            int wounded = 0;
            if (RESCUE) {
                for (Entity entity : mc.f_91073_.m_104735_()) {
                    if (entity instanceof HumanNpc npc && npc.rescueWounded()) {
                        wounded++;
                    }
                }
            }
            if (count < (HELI || BOSS || COMMANDER ? 1 : NPC ? 4 : 3) || (RESCUE && wounded < 1)
                    || !ClientWorldSettings.received()) {
                if (ticks > 400) {
                    finish("Client infected=" + count + "; rules received=" + ClientWorldSettings.received());
                }
                return;
            }
            // ZOMBIE runs also need the zombie role on the client. Because ticks has already
            // passed 20 here, the 80-call limit leaves about 60 calls for it.
            if (ZOMBIE && !ClientPlayerData.zombieRole()) {
                if (ticks > 80) {
                    finish("Zombie role not received in survival fixture");
                }
                return;
            }
            if (ZOMBIE) {
                // ZOMBIE pictures use CameraType.THIRD_PERSON_FRONT, which phase 59 sets back to
                // FIRST_PERSON.
                mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
                mc.f_91065_.m_93076_().m_93795_(false);
            }
            // The first capture's name follows the same flag priority, with "01-infected" when no
            // scenario flag matches.
            capture = WATER ? "01-apartment-water"
                    : FACTION ? "01-faction-npcs"
                    : ZOMBIE ? "01-zombie-player"
                    : HELI ? "01-combat-helicopter"
                    : COMMANDER ? "01-bandit-commander"
                    : BOSS ? "01-heavy-boss"
                    : RESCUE ? "01-wounded-npc" : NPC ? "01-npcs" : "01-infected";
            phase = 3;
            ticks = 0;
        } else if (phase == 3 && capture == null && captures == 1) {
            if (WATER) {
                phase = 96;
                ticks = 0;
            } else if (FACTION) {
                mc.m_91092_().execute(() -> {
                    // On the server thread, the first trader found supplies its coordinates to
                    // m_8999_ with z reduced by 2.0. Phase 66 then begins the client-side
                    // interaction.
                    ServerPlayer player = mc.m_91092_().m_6846_().m_11259_(mc.f_91074_.m_20148_());
                    for (Entity entity : mc.m_91092_().m_129783_().m_8583_()) {
                        if (entity instanceof HumanNpc trader && trader.kind() == HumanNpc.Kind.TRADER) {
                            player.m_8999_(mc.m_91092_().m_129783_(), trader.m_20185_(),
                                    trader.m_20186_(), trader.m_20189_() - 2.0, 0.0F, 0.0F);
                            break;
                        }
                    }
                });
                phase = 66;
                ticks = 0;
            } else if (ZOMBIE) {
                // m_90835_ is called with the POUNCE and ROAR keys; phase 58 then waits for
                // pounceCooldown and roarCooldown both to be positive.
                KeyMapping.m_90835_(ZombiePlayerClientEvents.POUNCE.getKey());
                KeyMapping.m_90835_(ZombiePlayerClientEvents.ROAR.getKey());
                phase = 58;
                ticks = 0;
            } else if (COMMANDER || HELI) {
                mc.m_91152_(new WorldSettingsScreen(null));
                phase = 4;
                ticks = 0;
            } else if (BOSS) {
                mc.m_91092_().execute(() -> {
                    // The heavy fixture is moved to HeavyPhase 3 with HeavyTicks 40 through the
                    // same save, edit and load round trip; phase 46 captures it 20 calls later as
                    // "02-heavy-recovery".
                    for (Entity entity : mc.m_91092_().m_129783_().m_8583_()) {
                        if (entity instanceof HeavyInfectedEntity heavy) {
                            CompoundTag data = heavy.m_20240_(new CompoundTag());
                            data.m_128405_("HeavyPhase", 3);
                            data.m_128405_("HeavyTicks", 40);
                            heavy.m_20258_(data);
                        }
                    }
                });
                phase = 46;
                ticks = 0;
            } else if (STORY) {
                mc.m_91152_(new StoryJournalScreen());
                phase = 9;
                ticks = 0;
            } else if (NPC) {
                // NPC runs call m_6071_ on the first trader from the server side; phase 7 then
                // waits for a MerchantScreen.
                mc.m_91092_().execute(() -> {
                    ServerLevel world = mc.m_91092_().m_129783_();
                    ServerPlayer player = mc.m_91092_().m_6846_().m_11259_(mc.f_91074_.m_20148_());
                    for (Entity entity : world.m_8583_()) {
                        if (entity instanceof HumanNpc trader && trader.kind() == HumanNpc.Kind.TRADER) {
                            trader.m_6071_(player, InteractionHand.MAIN_HAND);
                            break;
                        }
                    }
                });
                phase = 7;
                ticks = 0;
            } else {
                mc.m_91152_(new WorldSettingsScreen(null));
                phase = 4;
                ticks = 0;
            }
        } else if (phase == 9 && ticks > 20
                && mc.f_91080_ instanceof StoryJournalScreen) {
            // Phase 9 waits for the journal screen and Stage 1 in the snapshot before taking
            // "02-story-journal".
            if (StoryJournalClient.snapshot().m_128451_("Stage") != 1) {
                return;
            }
            capture = "02-story-journal";
            phase = 10;
        } else if (phase == 10 && capture == null) {
            // Phase 10 builds the workshop on the server. It places a block_utility_crate at (2,
            // 100, 2) marked as a world container, puts 4, 3 and 2 items into slots 1 to 3, and
            // then calls StoryService.visit and send. Phase 11 waits until the snapshot reports
            // CanAssemble.
            mc.m_91092_().execute(() -> {
                IntegratedServer server = mc.m_91092_();
                ServerLevel world = server.m_129783_();
                ServerPlayer player = server.m_6846_().m_11259_(mc.f_91074_.m_20148_());
                BlockPos workshop = new BlockPos(2, 100, 2);
                world.m_7731_(workshop, LDBlocks.BLOCKS_BY_NAME.get("block_utility_crate").get()
                        .m_49966_(), 3);
                ((StorageBlockEntity) world.m_7702_(workshop)).markWorldContainer();
                player.m_150109_().m_6836_(1, new ItemStack(Items.f_42451_, 4));
                player.m_150109_().m_6836_(2, new ItemStack(Items.f_42416_, 3));
                player.m_150109_().m_6836_(3, new ItemStack(Items.f_151052_, 2));
                StoryService.visit(player, workshop);
                StoryService.send(player, false);
            });
            phase = 11;
            ticks = 0;
        } else if (phase == 11 && ticks > 20
                && StoryJournalClient.snapshot().m_128471_("CanAssemble")) {
            // Looks up the button labelled "Собрать передатчик". While it is missing or inactive,
            // the phase repeats on each call until the timeout; the text-matched button lookups
            // below work the same way.
            Button button = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof Button b
                            && b.m_6035_().getString().equals("Собрать передатчик"))
                    .map(child -> (Button) child).findFirst().orElse(null);
            if (button != null && button.f_93623_) {
                button.m_5691_();
                phase = 12;
                ticks = 0;
            }
        } else if (phase == 12 && ticks > 20
                && StoryJournalClient.snapshot().m_128451_("Stage") == 2) {
            // Stage 2 confirms the assembly before "03-story-ready" is taken.
            capture = "03-story-ready";
            phase = 13;
        } else if (phase == 13 && capture == null) {
            // Phase 13 routes story runs: GROUP opens the "Группа" tab, SIGNAL builds the signal
            // site, and any other run goes to the settings tour.
            if (GROUP) {
                Button button = mc.f_91080_.m_6702_().stream()
                        .filter(child -> child instanceof Button b
                                && b.m_6035_().getString().equals("Группа"))
                        .map(child -> (Button) child).findFirst().orElse(null);
                if (button != null) {
                    button.m_5691_();
                    phase = 16;
                    ticks = 0;
                }
            } else if (SIGNAL) {
                mc.m_91092_().execute(() -> {
                    IntegratedServer server = mc.m_91092_();
                    ServerLevel world = server.m_129783_();
                    ServerPlayer player = server.m_6846_().m_11259_(mc.f_91074_.m_20148_());
                    // The signal site clears x 39 to 45 and z -1 to 6, which is 7 by 8 columns,
                    // with a floor at y 99 and air from y 100 to 103; m_46865_ is called on each
                    // column first. A block_military_chest at (42, 100, 2) is marked as a world
                    // container, and its block's m_6227_ is invoked with a BlockHitResult on
                    // Direction.UP at Vec3.m_82512_(site). Phase 14 waits for Stage 3.
                    BlockPos site = new BlockPos(42, 100, 2);
                    for (int x = 39; x <= 45; x++) {
                        for (int z = -1; z <= 6; z++) {
                            world.m_46865_(new BlockPos(x, 100, z));
                            world.m_7731_(new BlockPos(x, 99, z), Blocks.f_50069_.m_49966_(), 3);
                            for (int y = 100; y <= 103; y++) {
                                world.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 3);
                            }
                        }
                    }
                    world.m_7731_(site, LDBlocks.BLOCKS_BY_NAME.get("block_military_chest").get()
                            .m_49966_(), 3);
                    ((StorageBlockEntity) world.m_7702_(site)).markWorldContainer();
                    player.m_8999_(world, 42.5, 100, 4.5, 180.0F, 0.0F);
                    world.m_8055_(site).m_60734_().m_6227_(world.m_8055_(site), world, site, player,
                            InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(site),
                                    Direction.UP, site, false));
                });
                phase = 14;
                ticks = 0;
            } else {
                mc.m_91152_(new WorldSettingsScreen(null));
                phase = 4;
                ticks = 0;
            }
        } else if (phase == 16 && ticks > 20) {
            // Phases 16 and 17 press "Создать группу" and wait for Grouped in the snapshot; phase
            // 18 then opens the settings tour.
            Button button = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof Button b
                            && b.m_6035_().getString().equals("Создать группу"))
                    .map(child -> (Button) child).findFirst().orElse(null);
            if (button != null && button.f_93623_) {
                button.m_5691_();
                phase = 17;
                ticks = 0;
            }
        } else if (phase == 17 && ticks > 20
                && StoryJournalClient.snapshot().m_128471_("Grouped")) {
            capture = "04-story-group";
            phase = 18;
        } else if (phase == 18 && capture == null) {
            mc.m_91152_(new WorldSettingsScreen(null));
            phase = 4;
            ticks = 0;
        } else if (phase == 14 && ticks > 20
                && StoryJournalClient.snapshot().m_128451_("Stage") == 3) {
            // Stage 3 marks the signal step as accepted, and the picture is "04-story-signal".
            capture = "04-story-signal";
            phase = 15;
        } else if (phase == 15 && capture == null) {
            // Phase 15 builds the landing site, or, without LANDING, starts the settings tour.
            if (LANDING) {
                mc.m_91092_().execute(() -> {
                    IntegratedServer server = mc.m_91092_();
                    ServerLevel world = server.m_129783_();
                    ServerPlayer player = server.m_6846_().m_11259_(mc.f_91074_.m_20148_());
                    // The landing site clears x 67 to 81 and z -5 to 9, which is 15 by 15 columns,
                    // with Blocks.f_50493_ at y 99 and air up to y 112. A lit bonfire four blocks
                    // along x, at (78, 100, 2), gets 6000 fuel and starts burning on the
                    // CampfireFuel clock. The item from m_21205_() then has m_6225_ run on the UP
                    // face of feet.m_7495_(), and phase 19 waits for Stage 4.
                    BlockPos feet = new BlockPos(74, 100, 2);
                    BlockPos fire = feet.m_7918_(4, 0, 0);
                    for (int x = 67; x <= 81; x++) {
                        for (int z = -5; z <= 9; z++) {
                            world.m_46865_(new BlockPos(x, 100, z));
                            world.m_7731_(new BlockPos(x, 99, z),
                                    Blocks.f_50493_.m_49966_(), 3);
                            for (int y = 100; y <= 112; y++) {
                                world.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 3);
                            }
                        }
                    }
                    world.m_7731_(fire, LDBlocks.BLOCKS_BY_NAME.get("block_bonfire").get()
                            .m_49966_().m_61124_(LegacyBonfireBlock.LIT, true), 3);
                    LegacyModelBlockEntity tile = (LegacyModelBlockEntity) world.m_7702_(fire);
                    tile.addFuel(6_000);
                    tile.startBurning(CampfireFuel.clock(world));
                    player.m_8999_(world, 74.5, 100, 5.5, 180.0F, 0.0F);
                    player.m_21205_().m_41720_().m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND,
                            new BlockHitResult(Vec3.m_82539_(feet), Direction.UP,
                                    feet.m_7495_(), false)));
                });
                phase = 19;
                ticks = 0;
            } else {
                mc.m_91152_(new WorldSettingsScreen(null));
                phase = 4;
                ticks = 0;
            }
        } else if (phase == 19 && ticks > 20
                && StoryJournalClient.snapshot().m_128451_("Stage") == 4) {
            capture = "05-story-landing";
            phase = 20;
        } else if (phase == 20 && capture == null) {
            // With WAIT, phase 20 presses "Вызвать спасателей" and moves to 21; without WAIT, it
            // starts the settings tour.
            if (WAIT) {
                // In FLIGHT runs, RESCUE_WAIT is first set to 30 on the server.
                if (FLIGHT && !flightConfigured) {
                    mc.m_91092_().execute(() -> LastDaysRules.rules(mc.m_91092_().m_129783_())
                            .m_46170_(LastDaysRules.RESCUE_WAIT).m_151489_(30, mc.m_91092_()));
                    flightConfigured = true;
                    ticks = 0;
                    return;
                }
                Button button = mc.f_91080_.m_6702_().stream()
                        .filter(child -> child instanceof Button b
                                && b.m_6035_().getString().equals("Вызвать спасателей"))
                        .map(child -> (Button) child).findFirst().orElse(null);
                if (button != null && button.f_93623_) {
                    button.m_5691_();
                    phase = 21;
                    ticks = 0;
                }
            } else {
                mc.m_91152_(new WorldSettingsScreen(null));
                phase = 4;
                ticks = 0;
            }
        } else if (phase == 21 && ticks > 40
                && StoryJournalClient.snapshot().m_128451_("Stage") == 5
                && StoryJournalClient.snapshot().m_128451_("RescueTicks") < 9_600) {
            // Phase 21 captures the waiting state once Stage 5 is reached and RescueTicks is below
            // 9600, no earlier than 40 calls after the button press.
            capture = "06-story-rescue-wait";
            phase = 22;
        } else if (phase == 22 && capture == null) {
            // FLIGHT skips ahead to phase 27, DEFENCE opens the "Спасение" tab for the wave-size
            // edit, and other runs start the settings tour.
            if (FLIGHT) {
                phase = 27;
                ticks = 0;
            } else if (DEFENCE) {
                Button button = mc.f_91080_.m_6702_().stream()
                        .filter(child -> child instanceof Button b
                                && b.m_6035_().getString().equals("Спасение"))
                        .map(child -> (Button) child).findFirst().orElse(null);
                if (button != null) {
                    button.m_5691_();
                    phase = 23;
                    ticks = 0;
                }
            } else {
                mc.m_91152_(new WorldSettingsScreen(null));
                phase = 4;
                ticks = 0;
            }
        } else if (phase == 23 && ticks > 20) {
            // Phases 23 to 26 find the EditBox and Button whose m_252907_() is 112. They write
            // "3", wait for rescueWaveSize 3 and capture, then write "2" and wait for 2 before the
            // settings tour. The button must be active in phase 23 but not in phase 25.
            EditBox input = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof EditBox box && box.m_252907_() == 112)
                    .map(child -> (EditBox) child).findFirst().orElse(null);
            Button button = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof Button b && b.m_252907_() == 112)
                    .map(child -> (Button) child).findFirst().orElse(null);
            if (input != null && button != null && button.f_93623_) {
                input.m_94144_("3");
                button.m_5691_();
                phase = 24;
                ticks = 0;
            }
        } else if (phase == 24 && ticks > 20
                && ClientWorldSettings.integer("rescueWaveSize") == 3) {
            capture = "07-story-rescue-rules";
            phase = 25;
        } else if (phase == 25 && capture == null) {
            EditBox input = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof EditBox box && box.m_252907_() == 112)
                    .map(child -> (EditBox) child).findFirst().orElse(null);
            Button button = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof Button b && b.m_252907_() == 112)
                    .map(child -> (Button) child).findFirst().orElse(null);
            if (input != null && button != null) {
                input.m_94144_("2");
                button.m_5691_();
                phase = 26;
                ticks = 0;
            }
        } else if (phase == 26 && ticks > 20
                && ClientWorldSettings.integer("rescueWaveSize") == 2) {
            mc.m_91152_(new WorldSettingsScreen(null));
            phase = 4;
            ticks = 0;
        } else if (phase == 27 && StoryJournalClient.snapshot().m_128451_("Stage") == 7) {
            mc.m_91152_(null);
            mc.m_91092_().execute(() -> {
                IntegratedServer server = mc.m_91092_();
                server.m_6846_().m_11259_(mc.f_91074_.m_20148_()).m_8999_(
                        server.m_129783_(), 80.5, 100, -3.5, 45.0F, 2.0F);
            });
            phase = 28;
            ticks = 0;
        } else if (phase == 28 && ticks > 20) {
            capture = "07-rescue-helicopter";
            phase = 29;
        } else if (phase == 29 && capture == null) {
            // Phase 29 passes 74.5, 100, 5.5 to m_8999_, the same values used when the landing
            // site was built; phase 33 then looks for the transport.
            mc.m_91092_().execute(() -> {
                IntegratedServer server = mc.m_91092_();
                server.m_6846_().m_11259_(mc.f_91074_.m_20148_()).m_8999_(
                        server.m_129783_(), 74.5, 100, 5.5, 180.0F, 0.0F);
            });
            phase = 33;
            ticks = 0;
        } else if (phase == 33 && ticks > 20) {
            // Interacts with the rescue helicopter whose phase() is 1 and whose UUID equals the
            // snapshot's Transport entry. m_128403_ is tested first, so m_128342_ is read only
            // when that test passes. The return stops after the first match; if there is none, the
            // phase waits until the timeout.
            for (Entity entity : mc.f_91073_.m_104735_()) {
                if (entity instanceof RescueHelicopterEntity helicopter
                        && helicopter.phase() == 1
                        && StoryJournalClient.snapshot().m_128403_("Transport")
                        && helicopter.m_20148_().equals(StoryJournalClient.snapshot().m_128342_("Transport"))) {
                    mc.f_91072_.m_105226_(mc.f_91074_, helicopter, InteractionHand.MAIN_HAND);
                    phase = 30;
                    ticks = 0;
                    return;
                }
            }
        } else if (phase == 30 && ticks > 20 && mc.f_91074_.m_20202_() instanceof RescueHelicopterEntity) {
            mc.m_91152_(new StoryJournalScreen());
            phase = 31;
            ticks = 0;
        } else if (phase == 31 && ticks > 20
                && StoryJournalClient.snapshot().m_128471_("Aboard")) {
            capture = "08-story-aboard";
            phase = 32;
        } else if (phase == 32 && capture == null) {
            // EVACUATION presses "Вылететь"; otherwise the settings tour starts. Phase 34 then
            // waits for Stage 8 without a tick delay.
            if (EVACUATION) {
                Button button = mc.f_91080_.m_6702_().stream()
                        .filter(child -> child instanceof Button b
                                && b.m_6035_().getString().equals("Вылететь"))
                        .map(child -> (Button) child).findFirst().orElse(null);
                if (button != null && button.f_93623_) {
                    button.m_5691_();
                    phase = 34;
                    ticks = 0;
                }
            } else {
                mc.m_91152_(new WorldSettingsScreen(null));
                phase = 4;
                ticks = 0;
            }
        } else if (phase == 34
                && StoryJournalClient.snapshot().m_128451_("Stage") == 8) {
            capture = "09-story-evacuating";
            phase = 35;
            // Resetting ticks here makes phase 35's 20-call wait count from the evacuation picture
            // request.
            ticks = 0;
        } else if (phase == 35 && capture == null && ticks > 20
                && StoryJournalClient.snapshot().m_128471_("Escaped")
                && EvacuationHaven.isHaven(mc.f_91073_)) {
            // Phase 35 also needs capture to be null, because phase 34 set one, and needs
            // EvacuationHaven.isHaven to accept the client level.
            capture = "10-story-escaped";
            phase = 36;
        } else if (phase == 36 && capture == null) {
            // Phases 36 and 37 close the screen and take "11-safe-haven" with no screen open,
            // which rendered() writes on a call whose flag is false.
            mc.m_91152_(null);
            phase = 37;
            ticks = 0;
        } else if (phase == 37 && ticks > 20) {
            capture = "11-safe-haven";
            phase = 38;
        } else if (phase == 38 && capture == null) {
            // Phases 38 to 40 reopen the journal, press "Вернуться в мир", and wait until the
            // client level is no longer the haven while Escaped stays set.
            mc.m_91152_(new StoryJournalScreen());
            phase = 39;
            ticks = 0;
        } else if (phase == 39 && ticks > 20) {
            Button button = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof Button b
                            && b.m_6035_().getString().equals("Вернуться в мир"))
                    .map(child -> (Button) child).findFirst().orElse(null);
            if (button != null && button.f_93623_) {
                button.m_5691_();
                phase = 40;
                ticks = 0;
            }
        } else if (phase == 40 && ticks > 20 && !EvacuationHaven.isHaven(mc.f_91073_)
                && StoryJournalClient.snapshot().m_128471_("Escaped")) {
            capture = "12-story-returned";
            phase = 41;
        } else if (phase == 41 && capture == null) {
            // Phase 41 presses the "Спасение" tab without checking that it is active, and phase 42
            // captures it as "13-rescue-settings".
            Button button = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof Button b
                            && b.m_6035_().getString().equals("Спасение"))
                    .map(child -> (Button) child).findFirst().orElse(null);
            if (button != null) {
                button.m_5691_();
                phase = 42;
                ticks = 0;
            }
        } else if (phase == 42 && ticks > 20) {
            capture = "13-rescue-settings";
            phase = 43;
        } else if (phase == 43 && capture == null) {
            mc.m_91152_(new WorldSettingsScreen(null));
            phase = 4;
            ticks = 0;
        } else if (phase == 7 && ticks > 20
                && mc.f_91080_ instanceof MerchantScreen) {
            // The merchant screen that follows the server-side m_6071_ call in phase 3 is captured
            // as "02-npc-trade".
            capture = "02-npc-trade";
            phase = 8;
        } else if (phase == 8 && capture == null) {
            // m_6915_ is called on the local player before the settings screen replaces the
            // merchant screen.
            mc.f_91074_.m_6915_();
            mc.m_91152_(new WorldSettingsScreen(null));
            phase = 4;
            ticks = 0;
        } else if (phase == 46 && ticks > 20) {
            // The heavy fixture is captured 20 calls after its HeavyPhase 3 update.
            capture = "02-heavy-recovery";
            phase = 47;
        } else if (phase == 47 && capture == null) {
            mc.m_91152_(new WorldSettingsScreen(null));
            phase = 4;
            ticks = 0;
        } else if (phase == 66 && ticks > 20) {
            // Phases 66 and 67 set the f_92090_ mapping with m_7249_(true) for one phase, interact
            // with the first trader the client sees, and set it back to false. Phase 68 then waits
            // for NpcTaskScreen.
            mc.f_91066_.f_92090_.m_7249_(true);
            phase = 67;
            ticks = 0;
        } else if (phase == 67 && ticks > 10) {
            for (Entity entity : mc.f_91073_.m_104735_()) {
                if (entity instanceof HumanNpc npc && npc.kind() == HumanNpc.Kind.TRADER) {
                    mc.f_91072_.m_105226_(mc.f_91074_, npc, InteractionHand.MAIN_HAND);
                    break;
                }
            }
            mc.f_91066_.f_92090_.m_7249_(false);
            phase = 68;
            ticks = 0;
        } else if (phase == 68 && ticks > 20
                && mc.f_91080_ instanceof NpcTaskScreen) {
            // The task board is captured before any task is taken.
            capture = "02-npc-task-board";
            phase = 69;
        } else if (phase == 69 && capture == null) {
            // Unlike the orElse(null) lookups, orElseThrow throws NoSuchElementException out of
            // tick() when "Взять поручение" is missing, instead of waiting.
            Button button = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof Button b
                            && b.m_6035_().getString().equals("Взять поручение"))
                    .map(child -> (Button) child).findFirst().orElseThrow();
            if (button.f_93623_) {
                button.m_5691_();
                phase = 70;
                ticks = 0;
            }
        } else if (phase == 70 && ticks > 20
                && ClientNpcTasks.snapshot().m_128461_("Active").equals("survivor_rags")) {
            // The synced NPC task snapshot shows survivor_rags as Active.
            capture = "03-npc-task-active";
            phase = 78;
        } else if (phase == 78 && capture == null) {
            // Phases 78 to 80 open the task journal, capture it once ClientFactionProgress reports
            // the same contract, and reopen NpcTaskScreen for the hand-in.
            mc.m_91152_(new NpcTaskJournalScreen(null));
            phase = 79;
            ticks = 0;
        } else if (phase == 79 && ticks > 20
                && ClientFactionProgress.data().contract().equals("survivor_rags")) {
            capture = "03b-task-journal";
            phase = 80;
        } else if (phase == 80 && capture == null) {
            mc.m_91152_(new NpcTaskScreen());
            phase = 71;
            ticks = 0;
        } else if (phase == 71 && capture == null) {
            // Phase 71 has no tick delay; it presses "Сдать" as soon as the button is active.
            Button button = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof Button b
                            && b.m_6035_().getString().equals("Сдать"))
                    .map(child -> (Button) child).findFirst().orElseThrow();
            if (button.f_93623_) {
                button.m_5691_();
                phase = 72;
                ticks = 0;
            }
        } else if (phase == 72 && ticks > 20
                && ClientNpcTasks.snapshot().m_128461_("Active").isEmpty()
                && ClientNpcTasks.snapshot().m_128451_("SURVIVORS") == 10
                && ClientPlayerData.karma() == 2) {
            // Completion is confirmed by three synced values at once: no Active task, SURVIVORS at
            // 10 and karma at 2.
            capture = "04-npc-task-completed";
            phase = 73;
        } else if (phase == 73 && capture == null) {
            mc.m_91152_(new WorldSettingsScreen(null));
            phase = 4;
            ticks = 0;
        } else if (phase == 74 && ticks > 20) {
            // Phases 74 to 77 set taskCooldown through the EditBox and Button at m_252907_() 130.
            // They write "1" and capture "15-faction-rules", then write "30", and the run passes
            // once 30 is synced.
            EditBox input = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof EditBox box && box.m_252907_() == 130)
                    .map(child -> (EditBox) child).findFirst().orElseThrow();
            Button button = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof Button b && b.m_252907_() == 130)
                    .map(child -> (Button) child).findFirst().orElseThrow();
            if (button.f_93623_) {
                input.m_94144_("1");
                button.m_5691_();
                phase = 75;
                ticks = 0;
            }
        } else if (phase == 75 && ticks > 20
                && ClientWorldSettings.integer("taskCooldown") == 1) {
            capture = "15-faction-rules";
            phase = 76;
        } else if (phase == 76 && capture == null) {
            EditBox input = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof EditBox box && box.m_252907_() == 130)
                    .map(child -> (EditBox) child).findFirst().orElseThrow();
            Button button = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof Button b && b.m_252907_() == 130)
                    .map(child -> (Button) child).findFirst().orElseThrow();
            input.m_94144_("30");
            button.m_5691_();
            phase = 77;
            ticks = 0;
        } else if (phase == 77 && ticks > 20
                && ClientWorldSettings.integer("taskCooldown") == 30) {
            finish(null);
        } else if (phase == 58 && ticks > 20 && ClientPlayerData.pounceCooldown() > 0
                && ClientPlayerData.roarCooldown() > 0) {
            // With both cooldowns positive, m_8999_ is given 0.5, 100, -5.5 on the server, and
            // phase 65 captures 20 calls later.
            mc.m_91092_().execute(() -> {
                ServerPlayer player = mc.m_91092_().m_6846_().m_11259_(mc.f_91074_.m_20148_());
                player.m_8999_(mc.m_91092_().m_129783_(), 0.5, 100, -5.5, 0.0F, 0.0F);
            });
            phase = 65;
            ticks = 0;
        } else if (phase == 65 && ticks > 20) {
            // Before "02-zombie-abilities", the m_93076_().m_93795_(false) call is repeated and
            // m_93063_ gets an empty component.
            mc.f_91065_.m_93076_().m_93795_(false);
            mc.f_91065_.m_93063_(Component.m_237119_(), false);
            capture = "02-zombie-abilities";
            phase = 59;
        } else if (phase == 59 && capture == null) {
            // Phase 59 returns the camera to first person before the settings tour, so those
            // pictures use that view.
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            mc.m_91152_(new WorldSettingsScreen(null));
            phase = 4;
            ticks = 0;
        } else if (phase == 60 && ticks > 20) {
            // Phases 60 to 63 press the ZombieRulesScreen button at m_252907_() 54 twice. The
            // first press must turn zombiePlayers off for "13-zombie-settings", and the second
            // turns it back on. Phase 63 then closes the screen so "14-zombie-hand" is taken from
            // the world view, and phase 64 finishes.
            Button button = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof Button b && b.m_252907_() == 54)
                    .map(child -> (Button) child).findFirst().orElseThrow();
            if (button.f_93623_) {
                button.m_5691_();
                phase = 61;
                ticks = 0;
            }
        } else if (phase == 61 && ticks > 20
                && !ClientWorldSettings.bool("zombiePlayers")) {
            capture = "13-zombie-settings";
            phase = 62;
        } else if (phase == 62 && capture == null) {
            Button button = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof Button b && b.m_252907_() == 54)
                    .map(child -> (Button) child).findFirst().orElseThrow();
            button.m_5691_();
            phase = 63;
            ticks = 0;
        } else if (phase == 63 && ticks > 20
                && ClientWorldSettings.bool("zombiePlayers")) {
            mc.m_91152_(null);
            capture = "14-zombie-hand";
            phase = 64;
        } else if (phase == 64 && capture == null) {
            finish(null);
        } else if (phase == 51 && ticks > 20) {
            // Phase 51 needs the "Главарь" page button on BossSettingsScreen and fails at once if
            // it is absent. HELI runs then also press "Вертолёт" in phase 56.
            Button button = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof Button
                            && ((Button) child).m_6035_().getString().equals("Главарь"))
                    .map(child -> (Button) child).findFirst().orElse(null);
            if (button == null) {
                finish("Commander page switch missing");
                return;
            }
            button.m_5691_();
            phase = HELI ? 56 : 52;
            ticks = 0;
        } else if (phase == 56 && ticks > 20) {
            Button button = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof Button
                            && ((Button) child).m_6035_().getString().equals("Вертолёт"))
                    .map(child -> (Button) child).findFirst().orElseThrow();
            button.m_5691_();
            phase = 52;
            ticks = 0;
        } else if (phase == 52 && ticks > 20) {
            // Phases 52 to 55 edit the field at m_252907_() 84. They write "1", wait for
            // helicopterSupport in HELI runs or commanderSupport otherwise to read 1, and capture;
            // then they write "2" and pass when it reads 2.
            EditBox input = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof EditBox box && box.m_252907_() == 84)
                    .map(child -> (EditBox) child).findFirst().orElse(null);
            Button button = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof Button b && b.m_252907_() == 84)
                    .map(child -> (Button) child).findFirst().orElse(null);
            if (input != null && button != null && button.f_93623_) {
                input.m_94144_("1");
                button.m_5691_();
                phase = 53;
                ticks = 0;
            }
        } else if (phase == 53 && ticks > 20 && ClientWorldSettings.integer(
                HELI ? "helicopterSupport" : "commanderSupport") == 1) {
            capture = HELI ? "12-helicopter-settings" : "12-commander-settings";
            phase = 54;
        } else if (phase == 54 && capture == null) {
            EditBox input = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof EditBox box && box.m_252907_() == 84)
                    .map(child -> (EditBox) child).findFirst().orElseThrow();
            Button button = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof Button b && b.m_252907_() == 84)
                    .map(child -> (Button) child).findFirst().orElseThrow();
            input.m_94144_("2");
            button.m_5691_();
            phase = 55;
            ticks = 0;
        } else if (phase == 55 && ticks > 20 && ClientWorldSettings.integer(
                HELI ? "helicopterSupport" : "commanderSupport") == 2) {
            finish(null);
        } else if (phase == 44 && ticks > 20) {
            // Phase 44 looks for the boss-limit field from call 21 to call 80. After that it
            // fails, reporting the open screen's class, ClientWorldSettings.canEdit(), and each
            // child as class:m_252907_():f_93623_ for widgets or as its class name otherwise.
            if (ticks > 80) {
                finish("Boss UI unavailable: screen=" + mc.f_91080_.getClass().getName()
                        + " canEdit=" + ClientWorldSettings.canEdit()
                        + " controls=" + mc.f_91080_.m_6702_().stream()
                        .map(child -> child instanceof AbstractWidget widget
                                ? child.getClass().getSimpleName() + ":"
                                + widget.m_252907_() + ":" + widget.f_93623_
                                : child.getClass().getSimpleName())
                        .toList());
                return;
            }
            EditBox input = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof EditBox box && box.m_252907_() == 112)
                    .map(child -> (EditBox) child).findFirst().orElse(null);
            Button button = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof Button b && b.m_252907_() == 112)
                    .map(child -> (Button) child).findFirst().orElse(null);
            if (input != null && button != null && button.f_93623_) {
                input.m_94144_("1");
                button.m_5691_();
                phase = 48;
                ticks = 0;
            }
        } else if (phase == 48 && ticks > 20
                && ClientWorldSettings.integer("bossLimit") == 1) {
            // A bossLimit of 1 is captured; phases 49 and 50 then write "2" and pass once it
            // syncs.
            capture = "13-boss-settings";
            phase = 49;
        } else if (phase == 49 && capture == null) {
            EditBox input = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof EditBox box && box.m_252907_() == 112)
                    .map(child -> (EditBox) child).findFirst().orElse(null);
            Button button = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof Button b && b.m_252907_() == 112)
                    .map(child -> (Button) child).findFirst().orElse(null);
            if (input != null && button != null) {
                input.m_94144_("2");
                button.m_5691_();
                phase = 50;
                ticks = 0;
            }
        } else if (phase == 50 && ticks > 20
                && ClientWorldSettings.integer("bossLimit") == 2) {
            finish(null);
        } else if (phase == 96 && ticks > 20) {
            // Phase 96 waits until the held item is a RefillableWaterItem that is not filled, then
            // has m_233732_ use it on the top face of the cauldron at (2, 100, 2).
            ItemStack stack = mc.f_91074_.m_21205_();
            if (!(stack.m_41720_() instanceof RefillableWaterItem) || RefillableWaterItem.filled(stack)) {
                return;
            }
            BlockPos pos = new BlockPos(2, 100, 2);
            mc.f_91072_.m_233732_(mc.f_91074_, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
            phase = 97;
            ticks = 0;
        } else if (phase == 97 && ticks > 20) {
            // Phase 97 passes only for a filled, dirty flask while the block is still
            // Blocks.f_152476_ at level 2, one below its seeded 3. After 100 calls it fails
            // instead.
            ItemStack stack = mc.f_91074_.m_21205_();
            BlockState state = mc.f_91073_.m_8055_(new BlockPos(2, 100, 2));
            if (ticks > 100) {
                String client = "client=" + stack + " tag=" + stack.m_41783_() + " state=" + state;
                // No branch handles phase 99, so tick() only counts calls while the server thread
                // adds its own view of the item, block, position and zombie state; finish then
                // runs back on the client thread.
                phase = 99;
                mc.m_91092_().execute(() -> {
                    ServerPlayer player = mc.m_91092_().m_6846_()
                            .m_11259_(mc.f_91074_.m_20148_());
                    String diagnostic = client + " server=" + player.m_21205_()
                            + " tag=" + player.m_21205_().m_41783_()
                            + " state=" + player.m_9236_().m_8055_(new BlockPos(2, 100, 2))
                            + " position=" + player.m_20182_()
                            + " zombie=" + ZombieRole.isZombie(player);
                    mc.execute(() -> finish("Water packet rejected: " + diagnostic));
                });
                return;
            }
            if (!RefillableWaterItem.filled(stack) || !RefillableWaterItem.dirty(stack)
                    || !state.m_60713_(Blocks.f_152476_)
                    || state.m_61143_(LayeredCauldronBlock.f_153514_) != 2) {
                return;
            }
            // The view is set with -45.0F and 30.0F before "02-water-collected" is taken.
            mc.f_91074_.m_146922_(-45.0F);
            mc.f_91074_.m_146926_(30.0F);
            capture = "02-water-collected";
            phase = 98;
            ticks = 0;
        } else if (phase == 98 && capture == null) {
            finish(null);
        } else if (phase == 90 && ticks > 20) {
            // Phases 90 to 95 write "1" to npcGroupSize at m_252907_() 112, capture
            // "13-city-rules", and set it to "2". They then press the button at m_252907_() 48 to
            // turn npcPatrols off and back on before passing.
            EditBox input = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof EditBox box && box.m_252907_() == 112)
                    .map(child -> (EditBox) child).findFirst().orElseThrow();
            Button button = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof Button b && b.m_252907_() == 112)
                    .map(child -> (Button) child).findFirst().orElseThrow();
            if (button.f_93623_) {
                input.m_94144_("1");
                button.m_5691_();
                phase = 91;
                ticks = 0;
            }
        } else if (phase == 91 && ticks > 20
                && ClientWorldSettings.integer("npcGroupSize") == 1) {
            capture = "13-city-rules";
            phase = 92;
        } else if (phase == 92 && capture == null) {
            EditBox input = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof EditBox box && box.m_252907_() == 112)
                    .map(child -> (EditBox) child).findFirst().orElseThrow();
            Button button = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof Button b && b.m_252907_() == 112)
                    .map(child -> (Button) child).findFirst().orElseThrow();
            input.m_94144_("2");
            button.m_5691_();
            phase = 93;
            ticks = 0;
        } else if (phase == 93 && ticks > 20
                && ClientWorldSettings.integer("npcGroupSize") == 2) {
            Button button = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof Button b && b.m_252907_() == 48)
                    .map(child -> (Button) child).findFirst().orElseThrow();
            button.m_5691_();
            phase = 94;
            ticks = 0;
        } else if (phase == 94 && ticks > 20
                && !ClientWorldSettings.bool("npcPatrols")) {
            Button button = mc.f_91080_.m_6702_().stream()
                    .filter(child -> child instanceof Button b && b.m_252907_() == 48)
                    .map(child -> (Button) child).findFirst().orElseThrow();
            button.m_5691_();
            phase = 95;
            ticks = 0;
        } else if (phase == 95 && ticks > 20
                && ClientWorldSettings.bool("npcPatrols")) {
            finish(null);
        } else if (phase == 4 && ticks > 10 && mc.f_91080_ instanceof WorldSettingsScreen screen) {
            // Phase 4 needs ClientWorldSettings.canEdit() and then the tab button labelled
            // TABS[page]; if the tab is missing, the run fails with its label.
            if (!ClientWorldSettings.canEdit()) {
                finish("Local owner settings permission absent");
                return;
            }
            Button button = screen.m_6702_().stream()
                    .filter(child -> child instanceof Button
                            && ((Button) child).m_6035_().getString().equals(TABS[page]))
                    .map(child -> (Button) child).findFirst().orElse(null);
            if (button == null) {
                finish("Settings tab absent: " + TABS[page]);
                return;
            }
            // An inactive tab button is captured without being pressed.
            if (button.f_93623_) {
                button.m_5691_();
            }
            phase = 5;
            ticks = 0;
        } else if (phase == 5 && ticks > 5 && capture == null) {
            // The number prefix is page plus a per-flag offset, so settings pictures follow each
            // scenario's earlier captures. FACTION with page 0 gives "05-settings-0", and the
            // default offset 2 with page 9 gives "11-settings-9"; %02d pads single digits with a
            // zero.
            capture = "%02d-settings-%d".formatted(page + (FACTION ? 5 : ZOMBIE ? 3 : BOSS ? 3 : EVACUATION ? 14 : FLIGHT ? 9 : DEFENCE ? 8 : WAIT ? 7 : LANDING ? 6 : SIGNAL || GROUP ? 5 : STORY ? 4 : NPC ? 3 : 2), page);
            phase = 6;
        } else if (phase == 6 && capture == null) {
            // After the last tab, page equals 10 and the run moves to its scenario's rules screen:
            // CITY to 90, FACTION to 74, ZOMBIE to 60, COMMANDER or HELI to 51, and BOSS to 44.
            // Any other run finishes. Before the last tab, phase 4 handles the next one.
            if (++page == TABS.length) {
                if (CITY) {
                    mc.m_91152_(new NpcCityRulesScreen(null));
                    phase = 90;
                    ticks = 0;
                } else if (FACTION) {
                    mc.m_91152_(new FactionRulesScreen(null));
                    phase = 74;
                    ticks = 0;
                } else if (ZOMBIE) {
                    mc.m_91152_(new ZombieRulesScreen(null));
                    phase = 60;
                    ticks = 0;
                } else {
                    if (COMMANDER || HELI || BOSS) {
                        mc.m_91152_(new BossSettingsScreen(null));
                        phase = !COMMANDER && !HELI ? 44 : 51;
                        ticks = 0;
                    } else {
                        finish(null);
                    }
                }
            } else {
                phase = 4;
                ticks = 0;
            }
        }
    }

    /**
     * Writes the pending capture only when the flag equals whether the screen in f_91080_ is one
     * of the nine listed types; on any other call the name stays pending. Pictures of those
     * screens are therefore taken on calls passing true, and world-only pictures such as
     * "11-safe-haven" on calls passing false.
     */
    public static void rendered(boolean screen) {
        if (!ENABLED || finished || capture == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (screen != (mc.f_91080_ instanceof NpcCityRulesScreen
                || mc.f_91080_ instanceof WorldSettingsScreen
                || mc.f_91080_ instanceof MerchantScreen
                || mc.f_91080_ instanceof StoryJournalScreen
                || mc.f_91080_ instanceof BossSettingsScreen
                || mc.f_91080_ instanceof ZombieRulesScreen
                || mc.f_91080_ instanceof NpcTaskScreen
                || mc.f_91080_ instanceof FactionRulesScreen
                || mc.f_91080_ instanceof NpcTaskJournalScreen)) {
            return;
        }
        try {
            Files.createDirectories(OUT);
            // Screenshot.m_92279_ builds an image from m_91385_(). Try-with-resources closes the
            // NativeImage after it is written under OUT as capture plus ".png".
            try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
                image.m_85066_(OUT.resolve(capture + ".png"));
            }
            // capture is cleared and captures is counted only after the write succeeds; any
            // exception fails the run with its message instead.
            capture = null;
            captures++;
        } catch (Exception error) {
            finish("Capture failed: " + error.getMessage());
        }
    }

    /**
     * Acts only once, because later calls return at the first check. It writes result.txt as
     * "captures=" with the count, then "scaled=" with the two m_91268_() values joined by "x". The
     * last line is "PASS" when error is null, or "FAIL: " plus the error otherwise, for example
     * "FAIL: Timed out at phase 4".
     */
    private static void finish(String error) {
        if (finished) {
            return;
        }
        finished = true;
        // Write errors are swallowed, so m_91395_ still runs whether or not result.txt was
        // written.
        try {
            Files.createDirectories(OUT);
            Minecraft mc = Minecraft.m_91087_();
            Files.writeString(OUT.resolve("result.txt"), "captures=" + captures
                    + "\nscaled=" + mc.m_91268_().m_85445_() + "x" + mc.m_91268_().m_85446_()
                    + "\n" + (error == null ? "PASS\n" : "FAIL: " + error + "\n"));
        } catch (Exception ignored) {
        }
        Minecraft.m_91087_().m_91395_();
    }
}
