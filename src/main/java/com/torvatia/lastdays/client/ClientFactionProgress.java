/*
 * Keeps the client's static copy of faction contract progress and turns it into one counter for
 * display. receive replaces both the data and the delivery count from a server tag, clear empties
 * both, and progress reads whatever the last of those calls left.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.gameplay.FactionProgress;
import com.torvatia.lastdays.gameplay.NpcTaskCatalog;

import net.minecraft.nbt.CompoundTag;

public final class ClientFactionProgress {
    private static final FactionProgress DATA = new FactionProgress();
    private static int delivery;
    public static FactionProgress data() { return DATA; }
    /**
     * The delivery count is clamped to 0..64, so 100 becomes 64 and -3 becomes 0.
     */
    public static void receive(CompoundTag tag) { DATA.load(tag); delivery = Math.max(0, Math.min(64, tag.m_128451_("DeliveryProgress"))); }
    public static void clear() { DATA.reset(); delivery = 0; }
    /**
     * No matching task gives 0; a delivery objective shows the delivered count capped at the
     * required amount, and any other type shows kills.
     */
    public static int progress() { NpcTaskCatalog.Task task = NpcTaskCatalog.find(DATA.contract()); return task == null ? 0 : DATA.objective(task).type() == NpcTaskCatalog.Type.DELIVERY ? Math.min(DATA.required(DATA.objective(task).amount()), delivery) : DATA.kills(); }
}
