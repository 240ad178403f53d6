/*
 * Builds one command tree rooted at lastdays with three branches. The rules branch prints
 * LastDaysRules.describe for the source's level. The preset branch applies any
 * LastDaysRules.Preset by its lower-cased name. The set branch changes one integer game rule per
 * subcommand. Each set subcommand parses a bounded integer, writes it into the rules of the
 * source's level and echoes the new value. The preset and set branches carry a requires predicate
 * on the source, while rules has none.
 */
package com.torvatia.lastdays.gameplay;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The annotation subscribes the static register method, so the whole tree is rebuilt each time
 * RegisterCommandsEvent is posted.
 */
@Mod.EventBusSubscriber(modid = "lastdays")
public final class LastDaysCommands {
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The rules handler returns 1 and passes false as the second feedback argument, while the
        // preset and set handlers pass true.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("lastdays")
            .then(Commands.m_82127_("rules").executes(ctx -> {
                ctx.getSource().m_288197_(() -> Component.m_237113_(
                    LastDaysRules.describe(ctx.getSource().m_81372_())), false);
                return 1;
            }));

        // Brigadier hides a node whose requires predicate fails, so a source failing m_6761_(2)
        // can neither see nor run preset or any of its children.
        LiteralArgumentBuilder<CommandSourceStack> presets = Commands.m_82127_("preset")
            .requires(source -> source.m_6761_(2));
        // Every Preset constant becomes a subcommand, so a new constant needs no change here.
        // Lower-casing with Locale.ROOT turns a constant ABC into abc whatever the server's
        // default locale is.
        for (LastDaysRules.Preset preset : LastDaysRules.Preset.values()) {
            presets.then(Commands.m_82127_(preset.name().toLowerCase(Locale.ROOT)).executes(ctx -> {
                LastDaysRules.apply(ctx.getSource().m_81377_(), preset);
                ctx.getSource().m_288197_(() -> Component.m_237113_("Применён пресет Last Days: " + preset.name()), true);
                return 1;
            }));
        }
        // Brigadier's parser enforces the min and max given in each call below. For example,
        // rescueWaveSize 9 is rejected before the handler runs, and the rule keeps its old value.
        LiteralArgumentBuilder<CommandSourceStack> settings = Commands.m_82127_("set")
            .requires(source -> source.m_6761_(2));
        integerSetting(settings, "rescueWaveSize", LastDaysRules.RESCUE_WAVE_SIZE, 0, 8);
        integerSetting(settings, "departureSeconds", LastDaysRules.DEPARTURE_SECONDS, 3, 60);
        integerSetting(settings, "npcPatrolRadius", LastDaysRules.NPC_PATROL_RADIUS, 16, 96);
        integerSetting(settings, "npcGroupSize", LastDaysRules.NPC_GROUP_SIZE, 1, 4);
        integerSetting(settings, "taskCooldown", LastDaysRules.TASK_COOLDOWN, 1, 1440);
        integerSetting(settings, "helicopterSupport", LastDaysRules.HELICOPTER_SUPPORT, 0, 4);
        integerSetting(settings, "commanderSupport", LastDaysRules.COMMANDER_SUPPORT, 0, 4);
        integerSetting(settings, "bossMinutes", LastDaysRules.BOSS_MINUTES, 1, 1440);
        integerSetting(settings, "bossLimit", LastDaysRules.BOSS_LIMIT, 0, 8);
        integerSetting(settings, "bossRespawn", LastDaysRules.BOSS_RESPAWN, 5, 1440);
        integerSetting(settings, "rescueWait", LastDaysRules.RESCUE_WAIT, 30, 3600);
        integerSetting(settings, "storyGroupSize", LastDaysRules.STORY_GROUP_SIZE, 1, 16);
        integerSetting(settings, "spawnGrace", LastDaysRules.SPAWN_GRACE, 0, 30);
        // This is the only setting bound to a GameRules key rather than a LastDaysRules key, but
        // it goes through the same handler.
        integerSetting(settings, "sleepPercent", GameRules.f_151486_, 1, 100);
        integerSetting(settings, "deathLootMinutes", LastDaysRules.DEATH_LOOT_MINUTES, 1, 1440);
        integerSetting(settings, "foodRate", LastDaysRules.FOOD_RATE, 0, 400);
        integerSetting(settings, "campLimit", LastDaysRules.CAMP_LIMIT, 0, 64);
        integerSetting(settings, "thirstRate", LastDaysRules.THIRST_RATE, 0, 100);
        integerSetting(settings, "startThirst", LastDaysRules.START_THIRST, 0, 10000);
        integerSetting(settings, "lootMinutes", LastDaysRules.LOOT_MINUTES, 0, 10080);
        integerSetting(settings, "medicalLootMinutes", LastDaysRules.MEDICAL_LOOT_MINUTES, 0, 10080);
        integerSetting(settings, "rareLootMinutes", LastDaysRules.RARE_LOOT_MINUTES, 0, 10080);
        integerSetting(settings, "lootRadius", LastDaysRules.LOOT_RADIUS, 8, 256);
        integerSetting(settings, "infectedLocalLimit", LastDaysRules.INFECTED_LOCAL_LIMIT, 0, 64);
        integerSetting(settings, "infectedWorldLimit", LastDaysRules.INFECTED_WORLD_LIMIT, 0, 2048);
        integerSetting(settings, "infectedSpawnSeconds", LastDaysRules.INFECTED_SPAWN_SECONDS, 5, 300);
        integerSetting(settings, "eventMinutes", LastDaysRules.EVENT_MINUTES, 1, 1440);
        integerSetting(settings, "eventLimit", LastDaysRules.EVENT_LIMIT, 0, 4);
        integerSetting(settings, "eventFighters", LastDaysRules.EVENT_FIGHTERS, 1, 4);
        integerSetting(settings, "eventWarning", LastDaysRules.EVENT_WARNING, 10, 300);
        integerSetting(settings, "eventDuration", LastDaysRules.EVENT_DURATION, 1, 60);
        integerSetting(settings, "tradeMinutes", LastDaysRules.TRADE_MINUTES, 1, 1440);
        integerSetting(settings, "npcLocalLimit", LastDaysRules.NPC_LOCAL_LIMIT, 0, 64);
        integerSetting(settings, "npcWorldLimit", LastDaysRules.NPC_WORLD_LIMIT, 0, 2048);
        integerSetting(settings, "npcSpawnSeconds", LastDaysRules.NPC_SPAWN_SECONDS, 10, 600);
        integerSetting(settings, "npcSiteMinutes", LastDaysRules.NPC_SITE_MINUTES, 5, 1440);
        integerSetting(settings, "virusMinutes", LastDaysRules.VIRUS_MINUTES, 10, 1440);
        integerSetting(settings, "virusChance", LastDaysRules.VIRUS_CHANCE, 0, 100);

        // Brigadier's then builds a child builder at the moment it is attached. Attaching presets
        // and settings only here, after all their children were added, keeps those children in the
        // registered tree.
        event.getDispatcher().register(root.then(presets).then(settings));
    }

    /**
     * Adds a name value pair under root, where value is an integer bounded to min and max
     * inclusive. The handler looks up key in the rules of the source's level, sets it, and returns
     * 1 as the success count.
     */
    private static void integerSetting(LiteralArgumentBuilder<CommandSourceStack> root,
                                       String name, GameRules.Key<GameRules.IntegerValue> key,
                                       int min, int max) {
        root.then(Commands.m_82127_(name).then(Commands.m_82129_("value", IntegerArgumentType.integer(min, max))
            .executes(ctx -> {
                // The value is already inside min and max here. Key is compared by identity with
                // LastDaysRules.FOOD_RATE, which works because every call passes the same static
                // key object.
                int value = IntegerArgumentType.getInteger(ctx, "value");
                // Make sure the overworld food clock is loaded before the rate changes.
                if (key == LastDaysRules.FOOD_RATE) FoodClock.get(ctx.getSource().m_81377_().m_129783_());
                LastDaysRules.rules(ctx.getSource().m_81372_()).m_46170_(key)
                    .m_151489_(value, ctx.getSource().m_81377_());
                // The feedback supplier echoes the name as registered, for example Last Days:
                // foodRate = 150.
                ctx.getSource().m_288197_(() -> Component.m_237113_("Last Days: " + name + " = " + value), true);
                return 1;
            })));
    }
}
