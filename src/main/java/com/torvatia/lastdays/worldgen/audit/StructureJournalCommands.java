/*
 * Registers an ldstructures command tree that reads the structure generation journal snapshot for
 * the command source's level and either summarizes it in chat or writes it to a file. Summary and
 * export both start from StructureGenerationJournal.get(...).snapshot(). Summary walks the
 * Planning and Structures lists, filtering rows through matches and turning codes into text
 * through label, and counts statuses and refusal reasons into sorted maps. Export adds the
 * dimension id to the tag and writes it as text to a new timestamped file. Both report back
 * through the command source and return an int as the command result.
 */
package com.torvatia.lastdays.worldgen.audit;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribed for the lastdays mod so the static register handler below receives
 * RegisterCommandsEvent.
 */
@Mod.EventBusSubscriber(modid = "lastdays")
public final class StructureJournalCommands {
    /**
     * No instances; every member is static.
     */
    private StructureJournalCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The bare command and summary with no argument both summarize with filter "all", summary
        // with a word filters by it, and export writes the report; the requires predicate sits on
        // the root literal, so every branch is gated by it.
        event.getDispatcher().register(Commands.m_82127_("ldstructures")
                .requires(source -> source.m_6761_(2))
                .executes(ctx -> summary(ctx.getSource(), "all"))
                .then(Commands.m_82127_("summary")
                        .executes(ctx -> summary(ctx.getSource(), "all"))
                        .then(Commands.m_82129_("type", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    // Suggestions are only hints, since any word is accepted and
                                    // matches compares it against both Type and Template, so a
                                    // template name also works as a filter.
                                    for (String type : List.of("all", "airfield", "military_base", "city", "village")) builder.suggest(type);
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> summary(ctx.getSource(), StringArgumentType.getString(ctx, "type")))))
                .then(Commands.m_82127_("export").executes(ctx -> export(ctx.getSource()))));
    }

    // Human-readable text for journal status and refusal codes; unknown codes are shown as they are.
    private static String label(String code) {
        // Status codes and reason keys share one table, and several reason keys map to the same
        // text, so summary merges their counts, e.g. pad_wetland 3 and approach_wetland 2 become
        // one entry with 5.
        return switch (code) {
            case "PLANNED" -> "место выбрано";
            case "CHANCE_SKIPPED" -> "случайный пропуск";
            case "TERRAIN_REJECTED" -> "подходящее место не найдено";
            case "CONFLICT_REJECTED" -> "конфликт с другой структурой";
            case "PARTIAL" -> "построена часть";
            case "PARTIAL_WITH_FAILURES" -> "построена часть, есть отказы";
            case "REFUSED_OR_ERROR" -> "отказ или ошибка";
            case "AWAITING_FULL_CHUNKS" -> "ожидается сохранение готовых чанков";
            case "FOOTPRINT_COMPLETED" -> "площадь обработана, готовые чанки сохранены";
            case "NO_CONFIRMED_BLOCKS" -> "нет подтверждённых блоков";
            case "spawn_exclusion" -> "рядом со стартом";
            case "road_rule" -> "неподходящее расстояние до дороги";
            case "height_range", "pad_height_range", "approach_height_range" -> "неподходящая высота";
            case "ground_slope", "pad_height_shift", "approach_height_shift" -> "слишком большой перепад высот";
            case "terrain_unstable", "unsupported_ground", "city_launch_unstable_support", "city_launch_no_support" -> "неподходящая опора";
            case "pad_wetland", "approach_wetland" -> "заболоченная территория";
            case "pad_contaminated", "approach_contaminated" -> "заражённая территория";
            case "approach_no_route" -> "нет подъезда";
            case "approach_step_too_high" -> "слишком высокая ступень на подъезде";
            case "outside_reserved_bounds" -> "выход за отведённую площадь";
            case "occupied_volume", "airfield_launch_obstructed", "city_launch_obstructed" -> "место занято";
            case "airfield_launch_water", "city_launch_water" -> "вода в точке размещения";
            case "airfield_launch_asphalt", "city_launch_asphalt" -> "асфальт в точке размещения";
            case "city_launch_ground" -> "неподходящий грунт";
            case "unknown_template" -> "неизвестный шаблон";
            case "piece_returned_false" -> "здание отказало в размещении";
            case "write_not_applied" -> "блок не записан";
            case "write_exception", "read_exception", "support_check_exception", "piece_exception" -> "ошибка обращения к миру";
            default -> code;
        };
    }

    /**
     * "all" short-circuits; otherwise a row is kept when Type or Template equals the filter
     * exactly and case-sensitively.
     */
    private static boolean matches(CompoundTag row, String filter) {
        return filter.equals("all") || row.m_128461_("Type").equals(filter) || row.m_128461_("Template").equals(filter);
    }

    private static int summary(CommandSourceStack source, String filter) {
        // Only the journal of the source's own level is read, which is why the final message
        // speaks of the current dimension.
        CompoundTag data = StructureGenerationJournal.get(source.m_81372_()).snapshot();
        // TreeMaps keep keys sorted, so each summary lists statuses and reasons in a stable order.
        var counts = new TreeMap<String, Integer>();
        var reasons = new TreeMap<String, Integer>();
        int shown = 0;

        // Element type 10 selects compound entries, which makes the casts to CompoundTag below
        // valid.
        for (Tag value : data.m_128437_("Planning", 10)) {
            CompoundTag row = (CompoundTag) value;
            if (!matches(row, filter)) continue;
            // The prefix keeps planning statuses apart from placement statuses that share a label.
            counts.merge("план: " + label(row.m_128461_("Status")), 1, Integer::sum);
            // Planning reasons are stored as per-key counts, so their values are added rather than
            // counted as one each.
            for (String key : row.m_128469_("Reasons").m_128431_()) reasons.merge(label(key), row.m_128469_("Reasons").m_128451_(key), Integer::sum);
        }

        for (Tag value : data.m_128437_("Structures", 10)) {
            CompoundTag row = (CompoundTag) value;
            if (!matches(row, filter)) continue;
            counts.merge("размещение: " + label(row.m_128461_("Status")), 1, Integer::sum);
            // Placement reasons come from each chunk's Details list, one per entry, and those
            // lists hold at most 16 rows per trace, so totals can be lower than the real refusal
            // count.
            for (String cell : row.m_128469_("Chunks").m_128431_()) {
                for (Tag detail : row.m_128469_("Chunks").m_128469_(cell).m_128437_("Details", 10)) {
                    reasons.merge(label(((CompoundTag) detail).m_128461_("Reason")), 1, Integer::sum);
                }
            }
            // Post-increment prints rows 0 to 11 only, but shown keeps counting; with 20 matching
            // structures, 12 lines appear and 20 is returned.
            if (shown++ < 12) {
                source.m_288197_(() -> Component.m_237113_(row.m_128461_("Template") + " " + Arrays.toString(row.m_128465_("Origin")) + " · "
                        + label(row.m_128461_("Status")) + " · чанки " + row.m_128451_("ObservedChunks") + "/" + row.m_128451_("ExpectedChunks")
                        + " · FULL сохранение " + row.m_128451_("FullSaveObservedChunks")), false);
            }
        }

        // Sent after both loops so the counts are complete; the maps print in their {key=value,
        // ...} form.
        source.m_288197_(() -> Component.m_237113_("Учёт новых попыток в текущем измерении · " + filter + ": " + counts
                + ". Старые постройки без журнала: статус неизвестен. /ldstructures export — подробности и причины."), false);
        source.m_288197_(() -> Component.m_237113_("Отказы отдельных попыток (детали размещения: первые 16 на чанк): " + reasons), false);
        // Planning rows do not add to the returned number; only matching Structures rows do.
        return shown;
    }

    private static int export(CommandSourceStack source) {
        // The report folder is resolved from a level resource path of the server, under a
        // lastdays-reports subfolder.
        Path path = source.m_81377_().m_129843_(LevelResource.f_78182_).resolve("lastdays-reports");
        try {
            // Succeeds when the folder already exists, so repeated exports reuse it.
            Files.createDirectories(path);
            CompoundTag tag = StructureGenerationJournal.get(source.m_81372_()).snapshot();
            // The raw dimension id is kept inside the report, since the file name below holds only
            // a sanitized form.
            tag.m_128359_("Dimension", source.m_81372_().m_46472_().m_135782_().toString());
            // Every character outside letters, digits, underscore, dot and dash becomes an
            // underscore, e.g. minecraft:the_nether gives minecraft_the_nether.
            String dimension = source.m_81372_().m_46472_().m_135782_().toString().replaceAll("[^a-zA-Z0-9_.-]", "_");
            Path report = path.resolve("structures-" + dimension + "-" + System.currentTimeMillis() + ".snbt");
            // CREATE_NEW throws if the file exists, e.g. two exports in the same millisecond; that
            // IOException is reported by the catch below.
            Files.writeString(report, tag.toString(), StandardOpenOption.CREATE_NEW);
            source.m_288197_(() -> Component.m_237113_("Отчёт записан: " + report.toAbsolutePath()), false);
            return 1;
        } catch (IOException error) {
            source.m_81352_(Component.m_237113_("Не удалось записать отчёт: " + error.getMessage()));
            return 0;
        }
    }
}
