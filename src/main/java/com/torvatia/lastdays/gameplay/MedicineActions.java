/*
 * Runs timed medical treatments that a player gives to themselves, to another player or to a
 * rescuable human NPC. start validates the request and records one pending action per healer,
 * holding the exact stack, the hand and a completion tick. tick revalidates that action every
 * server tick and cancels it on any mismatch. complete, called with the stack being used, applies
 * the treatment once the deadline is reached. interrupt and cancel end pending actions, for
 * example when the healer or the patient is hurt, dies or leaves.
 */
package com.torvatia.lastdays.gameplay;

import com.google.common.collect.MapMaker;
import com.torvatia.lastdays.entity.HumanNpc;

import java.lang.ref.WeakReference;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraft.world.item.ItemStack;

public final class MedicineActions {
    /**
     * The patient is held weakly so a pending action does not keep the entity loaded. The stack is
     * later compared by identity, not by contents.
     */
    private record Action(WeakReference<LivingEntity> patient, ItemStack stack,
                          InteractionHand hand, String medicine, long completeAt) {
    }

    /**
     * Guava weak keys compare players by identity and drop the entry once the player object is
     * collected.
     */
    private static final Map<Player, Action> ACTIONS = new MapMaker().weakKeys().makeMap();

    private MedicineActions() {
    }

    public static boolean start(Player healer, LivingEntity patient, InteractionHand hand,
                                String medicine) {
        if (ZombieRole.isZombie(healer) || patient instanceof Player human
                && ZombieRole.isZombie(human)) return false;
        // On the client only the hand use starts here; every other check runs on the server.
        if (healer.m_9236_().f_46443_) {
            healer.m_6672_(hand);
            return true;
        }
        var stack = healer.m_21120_(hand);
        if (!TraumaMedicine.enabled(healer, medicine) || stack.m_41619_()) return false;
        if (!eligible(healer, patient)) {
            notice(healer, "message.lastdays.treatment_patient");
            return false;
        }
        if (!needed(patient, healer, medicine)) {
            notice(healer, "message.lastdays.treatment_unneeded");
            return false;
        }
        // Cancelling before storing the new action ends any earlier treatment with its
        // interruption notice. Done after the put, it would remove the new action instead.
        cancel(healer);
        // Completion tick is the current game time plus the stack's m_41779_ value, for example
        // 1000 + 40 = 1040.
        ACTIONS.put(healer, new Action(new WeakReference<>(patient), stack, hand, medicine,
                healer.m_9236_().m_46467_() + stack.m_41779_()));
        healer.m_6672_(hand);
        progress(healer, ACTIONS.get(healer));
        return true;
    }

    /**
     * A player patient defers to TraumaMedicine. An NPC can only receive a bandage or a rag, and
     * only while it can be rescued; any other entity never needs treatment.
     */
    private static boolean needed(LivingEntity patient, Player healer, String medicine) {
        if (patient instanceof Player player) return TraumaMedicine.needed(player, medicine);
        if (patient instanceof HumanNpc npc && (medicine.equals("med_bandage")
                || medicine.equals("item_rag"))) {
            return WorldEvents.canRescue(npc, healer);
        }
        return false;
    }

    /**
     * Returns false for a null or dead patient, for different levels, and when either side fails
     * the m_5833_ check. Self-treatment skips the range and sight checks. Another patient must be
     * within 9.0 by m_20280_ and seen by the healer, and a player patient must also pass m_6144_.
     */
    private static boolean eligible(Player healer, LivingEntity patient) {
        if (ZombieRole.isZombie(healer) || patient instanceof Player human
                && ZombieRole.isZombie(human)) return false;
        if (!healer.m_6084_() || patient == null || !patient.m_6084_()
                || healer.m_9236_() != patient.m_9236_()
                || healer.m_5833_() || patient.m_5833_()) return false;
        if (healer == patient) return true;
        if (healer.m_20280_(patient) > 9.0D || !healer.m_142582_(patient)) return false;
        return patient instanceof Player player
                ? player.m_6144_()
                : patient instanceof HumanNpc npc && WorldEvents.canRescue(npc, healer);
    }

    public static InteractionResult interact(Player healer, LivingEntity target,
                                             InteractionHand hand, String medicine) {
        // PASS leaves the interaction to other handlers when the target type, the rules or the
        // medicine do not apply.
        if (!(target instanceof Player) && !(target instanceof HumanNpc)
                || !LastDaysRules.enabled(healer.m_9236_())
                || !TraumaMedicine.supports(medicine)) {
            return InteractionResult.PASS;
        }
        if (target instanceof HumanNpc npc && !npc.rescueWounded()) {
            return InteractionResult.PASS;
        }
        return start(healer, target, hand, medicine)
                ? InteractionResult.m_19078_(healer.m_9236_().f_46443_)
                : InteractionResult.FAIL;
    }

    public static void tick(Player healer) {
        var action = ACTIONS.get(healer);
        if (action == null) return;
        // A patient that has been collected gives null here, which eligible rejects. Swapping or
        // stopping the used item also cancels the action, because the stacks are compared by
        // identity.
        if (!TraumaMedicine.enabled(healer, action.medicine)
                || !eligible(healer, action.patient.get())
                || !healer.m_6117_()
                || healer.m_21120_(action.hand) != action.stack
                || healer.m_21211_() != action.stack) {
            cancel(healer);
        } else if (healer.f_19797_ % 10 == 0) {
            progress(healer, action);
        }
    }

    public static ItemStack complete(Player healer, ItemStack stack, String medicine) {
        if (healer.m_9236_().f_46443_) return stack;
        var action = ACTIONS.get(healer);
        if (action == null || action.stack != stack || !action.medicine.equals(medicine)) {
            return stack;
        }
        // The action is revalidated first; if tick cancelled it, the lookup below no longer
        // returns the same action. The treatment finishes once the deadline has passed or the
        // remaining use count is 0 or less.
        tick(healer);
        if (ACTIONS.get(healer) != action
                || healer.m_9236_().m_46467_() < action.completeAt && healer.m_21212_() > 0) {
            return stack;
        }
        // The action is removed before any effect is applied, so a second call for the same stack
        // finds nothing.
        ACTIONS.remove(healer);
        var patient = action.patient.get();
        if (patient instanceof Player player) {
            if (!needed(player, healer, medicine)) {
                notice(healer, "message.lastdays.treatment_unneeded");
                return stack;
            }
            var result = TraumaMedicine.finish(player, stack, medicine, healer);
            notice(healer, medicine.equals("med_bandage") || medicine.equals("item_rag")
                    ? "message.lastdays.bleeding_stopped"
                    : "message.lastdays.treatment_finished");
            return result;
        }
        if (patient instanceof HumanNpc npc && needed(npc, healer, medicine)
                && WorldEvents.rescue(npc, healer)) {
            // The stack loses one item unless the healer's f_35937_ ability flag is set, and the
            // healer is credited with helping another.
            if (!healer.m_150110_().f_35937_) stack.m_41774_(1);
            JourneyProgress.award(healer, JourneyProgress.Step.HELP_OTHER);
            notice(healer, "message.lastdays.treatment_finished");
        }
        return stack;
    }

    public static void interrupt(LivingEntity player) {
        if (player instanceof Player healer) cancel(healer);
        // The keys are copied into a list first, because cancel removes entries from the map being
        // streamed.
        ACTIONS.entrySet().stream()
                .filter(entry -> entry.getValue().patient.get() == player)
                .map(Map.Entry::getKey)
                .toList()
                .forEach(MedicineActions::cancel);
    }

    public static void cancel(Player healer) {
        if (ACTIONS.remove(healer) != null) {
            if (healer.m_6117_()) healer.m_5810_();
            notice(healer, "message.lastdays.treatment_interrupted");
        }
    }

    /**
     * Remaining seconds round up and never go below 0: 21 ticks left gives (21 + 19) / 20 = 2, and
     * 20 ticks gives 1.
     */
    private static void progress(Player healer, Action action) {
        notice(healer, "message.lastdays.treatment_progress",
                action.stack.m_41786_(),
                Math.max(0L, (action.completeAt - healer.m_9236_().m_46467_() + 19L) / 20L));
    }

    /**
     * Only real server players get the message, with the flag passed as true; fake players and
     * clients get nothing.
     */
    private static void notice(Player healer, String key, Object... args) {
        if (healer instanceof ServerPlayer server && !(healer instanceof FakePlayer)) {
            server.m_5661_(Component.m_237110_(key, args), true);
        }
    }
}
