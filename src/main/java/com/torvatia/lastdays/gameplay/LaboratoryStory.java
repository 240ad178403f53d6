/*
 * Runs the laboratory quest for server players. hear announces the laboratory once, and
 * selectMapTarget turns a clicked entrance position into a target origin. tick runs every 40
 * ticks: it checks that the target's anchor storage exists, forgets targets it cannot confirm,
 * marks entry, and scans the inventory. observeItems credits sample and antidote items tagged with
 * the current origin, while navigationTarget and snapshot expose the waypoint and status to a tag.
 * Progress changes are followed by StoryGroups changed and syncMembers.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.item.LaboratoryGpsItem;
import com.torvatia.lastdays.navigation.FieldNavigation;
import com.torvatia.lastdays.registry.LDItems;
import com.torvatia.lastdays.world.structure.LaboratoryLayout;
import com.torvatia.lastdays.worldgen.PNWChunkGenerator;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementDataStore;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus so interact receives right-click events.
 */
@Mod.EventBusSubscriber(modid = "lastdays")
public final class LaboratoryStory {
    private LaboratoryStory() {}

    /**
     * A GPS counts if SurvivorInventory finds one, or if the stack from m_21206_ holds one.
     */
    public static boolean hasGps(ServerPlayer player) {
        return SurvivorInventory.count(player, LDItems.ITEMS_BY_NAME.get("item_gps").get()) > 0
                || player.m_21206_().m_150930_(LDItems.ITEMS_BY_NAME.get("item_gps").get());
    }

    public static void hear(ServerPlayer player) {
        LaboratoryProgress lab = StoryService.progress(player).laboratory();
        // Because of the short-circuit, a completed non-legacy progress is not marked heard. A
        // legacy-complete player still gets the broadcast once.
        if ((lab.complete() && !lab.legacy()) || !lab.hear()) return;
        player.m_213846_(Component.m_237115_("story.lastdays.laboratory_broadcast"));
    }

    public static void useGps(ServerPlayer player) {
        ItemStack stack = player.m_21205_();
        // Falls back to the m_21206_ stack when m_21205_ holds no GPS.
        if (!(stack.m_41720_() instanceof LaboratoryGpsItem)) stack = player.m_21206_();
        if (stack.m_41720_() instanceof LaboratoryGpsItem) FieldNavigation.open(player, stack);
        else player.m_5661_(Component.m_237113_("Возьмите GPS в руку, чтобы открыть офлайн-карту."), true);
    }

    /**
     * The arguments are entrance coordinates, and an origin matches when its x/z plus the
     * LaboratoryLayout.ENTRANCE offset equal them. y is not compared, and a target cannot be
     * changed after any item was collected.
     */
    public static void selectMapTarget(ServerPlayer player, int entranceX, int entranceZ) {
        if (!StoryService.enabled(player)) return;
        StoryProgress story = StoryService.progress(player);
        LaboratoryProgress lab = story.laboratory();
        if (lab.complete() || lab.sample() || lab.antidote()) return;
        ServerLevel world = player.m_284548_();
        // Known encounter origins are checked first.
        BlockPos origin = LaboratoryEncounters.get(world).known().stream()
                .filter(p -> p.m_123341_() + LaboratoryLayout.ENTRANCE.m_123341_() == entranceX
                        && p.m_123343_() + LaboratoryLayout.ENTRANCE.m_123343_() == entranceZ)
                .findFirst().orElse(null);
        // Falls back to generated laboratory settlements, but only under PNWChunkGenerator. The
        // settlement's own y is kept.
        if (origin == null && world.m_7726_().m_8481_() instanceof PNWChunkGenerator generator) {
            origin = PNWSettlementDataStore.getInstance().getSettlements(generator.configuredSeed()).stream()
                    .filter(s -> s.settlementType().equals("laboratory")
                            && s.x() + LaboratoryLayout.ENTRANCE.m_123341_() == entranceX
                            && s.z() + LaboratoryLayout.ENTRANCE.m_123343_() == entranceZ)
                    .map(s -> new BlockPos(s.x(), s.y(), s.z())).findFirst().orElse(null);
        }
        // An entrance matching no laboratory leaves progress unchanged.
        if (origin == null) return;
        // Marked heard directly, without the broadcast, because navigationTarget and tick ignore
        // unheard progress.
        lab.hear();
        // Stored as the dimension key's id string, which is the form every later comparison uses.
        lab.locate(origin, world.m_46472_().m_135782_().toString());
        story.start();
        StoryGroups.get(player).changed();
        StoryGroups.get(player).syncMembers(player);
        player.m_5661_(Component.m_237113_("Лаборатория отмечена. Следующая цель — добраться до входа; подробности в журнале."), false);
    }

    /**
     * Returns null without a GPS, before hearing, after completion, or when the target is in
     * another dimension. Once entered and inside, the target is SAMPLE until the sample is taken,
     * then ANTIDOTE. Otherwise it is the entrance.
     */
    public static BlockPos navigationTarget(ServerPlayer player) {
        LaboratoryProgress lab = StoryService.progress(player).laboratory();
        if (!hasGps(player) || !lab.heard() || lab.complete() || lab.origin() == null
                || !lab.dimension().equals(player.m_9236_().m_46472_().m_135782_().toString())) return null;
        if (lab.entered() && LaboratoryLayout.inside(lab.origin(), player.m_20183_())) {
            return lab.origin().m_121955_(lab.sample() ? LaboratoryLayout.ANTIDOTE : LaboratoryLayout.SAMPLE);
        }
        return lab.origin().m_121955_(LaboratoryLayout.ENTRANCE);
    }

    /**
     * The navigation and defender keys are written only when the target lies in the player's
     * current dimension. The navigation keys also need a non-null navigationTarget, which requires
     * a GPS.
     */
    public static void snapshot(ServerPlayer player, CompoundTag tag) {
        LaboratoryProgress lab = StoryService.progress(player).laboratory();
        tag.m_128379_("LaboratoryRequired", !lab.complete());
        tag.m_128379_("GPS", hasGps(player));
        tag.m_128379_("LabInside", lab.origin() != null
                && lab.dimension().equals(player.m_9236_().m_46472_().m_135782_().toString())
                && LaboratoryLayout.inside(lab.origin(), player.m_20183_()));
        tag.m_128379_("GpsSearching", LaboratoryLocator.pending(player));
        if (lab.origin() != null && lab.dimension().equals(player.m_9236_().m_46472_().m_135782_().toString())) {
            BlockPos target = navigationTarget(player);
            if (target != null) {
                tag.m_128365_("LabNavigation", NbtUtils.m_129224_(target));
                // Horizontal distance only. For example, a target at x 10, z 0 and a player at x
                // 7, z 4 gives dx 3 and dz -4, so the distance is 5.
                tag.m_128347_("LabDistance", Math.hypot(target.m_123341_() - player.m_20185_(),
                        target.m_123343_() - player.m_20189_()));
                tag.m_128347_("LabCourse", FieldNavigation.course(
                        target.m_123341_() - player.m_20185_(), target.m_123343_() - player.m_20189_()));
            }
            tag.m_128405_("LabDefenders", LaboratoryEncounters.remaining(player.m_284548_(), lab.origin()));
            tag.m_128379_("LabConfirmed", LaboratoryEncounters.get(player.m_284548_()).known().contains(lab.origin()));
        }
    }

    public static void tick(ServerPlayer player) {
        // Also skips players for which m_5833_ is true or m_6084_ is false.
        if (player.f_19797_ % 40 != 0 || !StoryService.enabled(player) || player.m_5833_() || !player.m_6084_()) return;
        // Runs before the target checks so that tagged items can establish a target when none is
        // set.
        observeItems(player);
        StoryProgress story = StoryService.progress(player);
        LaboratoryProgress lab = story.laboratory();
        if (lab.complete() || !lab.heard() || lab.origin() == null
                || !lab.dimension().equals(player.m_9236_().m_46472_().m_135782_().toString())) return;
        BlockPos anchor = lab.origin().m_121955_(LaboratoryLayout.ANCHOR);
        ServerLevel world = player.m_284548_();
        // Block to chunk coordinates use an arithmetic shift, so x -1 maps to chunk -1. A null
        // chunk skips the check and the target is kept.
        LevelChunk chunk = world.m_7726_().m_7131_(anchor.m_123341_() >> 4, anchor.m_123343_() >> 4);
        // A loaded chunk without the marked anchor storage means the target is not a real laboratory
        if (chunk != null && (!(chunk.m_7702_(anchor) instanceof StorageBlockEntity storage) || !LaboratoryEncounters.marked(storage))) {
            // After any item is collected, the target is kept even if the anchor is missing, but
            // the tick still ends here.
            if (!lab.sample() && !lab.antidote()) {
                lab.forgetTarget();
                StoryGroups.get(player).changed();
                StoryGroups.get(player).syncMembers(player);
                player.m_5661_(Component.m_237113_("GPS: вход не подтверждён. Повторите поиск в новом районе."), false);
            }
            return;
        }
        // Entry is detected only inside the layout and announced once, since enter sets the flag
        // checked here.
        if (LaboratoryLayout.inside(lab.origin(), player.m_20183_()) && !lab.entered()) {
            lab.enter();
            StoryGroups.get(player).changed();
            StoryGroups.get(player).syncMembers(player);
            player.m_5661_(Component.m_237115_("story.lastdays.lab_entered"), false);
        }
        // Runs again after a possible entry, matching the state the first pass saw before it.
        observeItems(player);
    }

    /**
     * The callback returns false on every path. Items count only with a LaboratoryOrigin key, a
     * non-empty LaboratoryDimension, and the sample or antidote item type.
     */
    public static void observeItems(ServerPlayer player) {
        LaboratoryProgress lab = StoryService.progress(player).laboratory();
        if (!StoryService.enabled(player) || lab.complete()) return;
        boolean hadSample = lab.sample();
        boolean hadAntidote = lab.antidote();
        SurvivorInventory.mutateFirstAvailable(player, stack -> {
            CompoundTag tag = stack.m_41783_();
            if (tag == null || !tag.m_128441_("LaboratoryOrigin") || tag.m_128461_("LaboratoryDimension").isEmpty()) return false;
            if (!stack.m_150930_(LDItems.ITEMS_BY_NAME.get("lab_antidote").get())
                    && !stack.m_150930_(LDItems.ITEMS_BY_NAME.get("lab_virus_sample").get())) return false;
            // With no target yet, the item's own origin and dimension become the target and the
            // story is started.
            if (lab.origin() == null) {
                lab.hear();
                lab.locate(BlockPos.m_122022_(tag.m_128454_("LaboratoryOrigin")), tag.m_128461_("LaboratoryDimension"));
                StoryService.progress(player).start();
            }
            // Compares the packed position stored on the item with lab.origin's packed value.
            // Items from another laboratory are ignored.
            if (tag.m_128454_("LaboratoryOrigin") != lab.origin().m_121878_()
                    || !tag.m_128461_("LaboratoryDimension").equals(lab.dimension())) return false;
            boolean antidote = stack.m_150930_(LDItems.ITEMS_BY_NAME.get("lab_antidote").get());
            if ((antidote || stack.m_150930_(LDItems.ITEMS_BY_NAME.get("lab_virus_sample").get()))
                    && !(antidote ? lab.antidote() : lab.sample())) {
                // enter first, because collect requires entered. Carrying a matching item thus
                // counts as having entered.
                lab.enter();
                lab.collect(antidote);
                StoryGroups.get(player).changed();
                player.m_5661_(Component.m_237115_(antidote ? "story.lastdays.lab_antidote_taken" : "story.lastdays.lab_sample_taken"), false);
            }
            return false;
        });
        // Members are synced once per scan, and only if a flag changed.
        if (hadSample != lab.sample() || hadAntidote != lab.antidote()) StoryGroups.get(player).syncMembers(player);
        // Reached only when the scan itself completed the quest, since the early return skips
        // already-complete progress.
        if (lab.complete()) player.m_213846_(Component.m_237115_("story.lastdays.lab_complete"));
    }

    /**
     * Runs at highest priority on the server side only, for positions passing m_46805_ whose
     * storage is a marked laboratory entity. The event is not cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof ServerPlayer player)
                || !event.getLevel().m_46805_(event.getPos())
                || !(event.getLevel().m_7702_(event.getPos()) instanceof StorageBlockEntity source)
                || !LaboratoryEncounters.marked(source)) return;
        if (!LaboratoryEncounters.role(source).equals("anchor")) return;
        // The hint is sent only for the main-hand event, so it appears once per click.
        if (event.getHand() == InteractionHand.MAIN_HAND) {
            player.m_5661_(Component.m_237113_("Лаборатория: препараты в изоляторе. Зачистка не обязательна."), true);
        }
    }
}
