/*
 * Turns the client's copy of faction progress into a one-line hint: a prompt to return to the
 * issuer when the contract is done, otherwise a translated instruction for the current stage.
 * ready and issuer feed next, and all three read ClientFactionProgress afresh on each call.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.gameplay.FactionProgress;
import com.torvatia.lastdays.gameplay.NpcCatalog;
import com.torvatia.lastdays.gameplay.NpcTaskCatalog;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Compact client-side mapping from quest progress to the next useful player action. */
public final class TaskGuidance {
    private TaskGuidance() {}

    /**
     * True only when the contract maps to a known task, the final stage is active, and the
     * client-side counter has reached the amount the progress object requires for that stage's
     * objective.
     */
    public static boolean ready() {
        FactionProgress progress = ClientFactionProgress.data();
        NpcTaskCatalog.Task task = NpcTaskCatalog.find(progress.contract());
        return task != null && progress.lastStage()
                && ClientFactionProgress.progress() >= progress.required(progress.objective(task).amount());
    }

    public static String issuer() {
        FactionProgress progress = ClientFactionProgress.data();
        return progress.issuerName().isBlank() ? Component.m_237115_("quest.lastdays.issuer_unknown").getString() : progress.issuerName();
    }

    public static Component next() {
        FactionProgress progress = ClientFactionProgress.data();
        NpcTaskCatalog.Task task = NpcTaskCatalog.find(progress.contract());
        // An unknown or absent contract gives an empty component rather than a hint.
        if (task == null) {
            return Component.m_237119_();
        }
        if (ready()) {
            return Component.m_237110_("quest.lastdays.return", issuer());
        }
        NpcTaskCatalog.Stage stage = progress.objective(task);
        return switch (stage.type()) {
            case DELIVERY -> Component.m_237110_("quest.lastdays.collect",
                    new ItemStack(NpcCatalog.item(stage.item())).m_41786_());
            // A hunt stage with an empty item uses the generic enemy key
            // quest.lastdays.enemy.infected.
            case HUNT -> Component.m_237110_("quest.lastdays.hunt",
                    Component.m_237115_("quest.lastdays.enemy." + (stage.item().isEmpty() ? "infected" : stage.item())));
            case SCOUT -> Component.m_237110_("quest.lastdays.scout", site(stage.site()));
            case CLEAR_BASE, CLEAR_DUNGEON -> Component.m_237110_("quest.lastdays.clear", site(stage.site()));
        };
    }

    private static Component site(String kind) {
        // An empty site kind falls back to the key quest.lastdays.site.dungeon.
        return Component.m_237115_("quest.lastdays.site." + (kind.isEmpty() ? "dungeon" : kind));
    }
}
