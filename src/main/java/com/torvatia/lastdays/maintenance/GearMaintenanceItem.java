/*
 * Item used for kits, parts and the disassembly tool. It stacks to one, and its display name maps
 * every weapon or clothing kit id to one of two shared repair names. Using it only sends a repair
 * hint on the server side. As written, complete always returns false, refusal always returns
 * craft_repair, minimum is 0 and interrupt does nothing.
 */
package com.torvatia.lastdays.maintenance;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class GearMaintenanceItem extends Item {
    private final String id;

    public GearMaintenanceItem(String id, Item.Properties properties) {
        super(properties.m_41487_(1));
        this.id = id;
    }

    /**
     * Maps, for example, kit_weapon_restore to kit_weapon_repair and kit_clothing_service to
     * kit_clothing_repair; any other id is returned unchanged.
     */
    public static String canonicalKit(String id) {
        return id.startsWith("kit_weapon_")
                ? "kit_weapon_repair"
                : id.startsWith("kit_clothing_") ? "kit_clothing_repair" : id;
    }

    /**
     * True for any kit id that canonicalKit rewrites. The canonical ids kit_weapon_repair and
     * kit_clothing_repair map to themselves, so they give false.
     */
    public static boolean legacyKit(String id) {
        return !canonicalKit(id).equals(id);
    }

    /**
     * Matches every weapon or clothing kit prefix, plus any id that SimpleGear reports as retired.
     */
    public static boolean handles(String id) {
        return id.startsWith("kit_weapon_")
                || id.startsWith("kit_clothing_")
                || SimpleGear.retired(id);
    }

    public boolean dismantle() {
        return id.equals("tool_gear_disassembly");
    }

    public boolean part() {
        return id.startsWith("part_weapon_") || id.startsWith("part_clothing_");
    }

    public int minimum() {
        return 0;
    }

    /**
     * Only the server sends the hint, as action-bar text because the overlay flag is true. The
     * held stack is returned unchanged.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        if (!level.f_46443_) {
            player.m_5661_(Component.m_237115_(
                    "tooltip.lastdays.simple_repair"), true);
        }
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    public static void interrupt(Player player) {
    }

    public String refusal(Player player, ItemStack tool, ItemStack gear) {
        return "craft_repair";
    }

    public boolean complete(ServerPlayer player, ItemStack tool, ItemStack gear) {
        return false;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_("item.lastdays." + canonicalKit(id));
    }

    /**
     * Retired ids get the retired-tool hint; every other id gets the simple repair hint.
     */
    @Override
    public void m_7373_(ItemStack stack, Level level,
                        List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_(SimpleGear.retired(id)
                ? "tooltip.lastdays.retired_tool"
                : "tooltip.lastdays.simple_repair"));
    }
}
