/*
 * Decides whether a detached weapon or clothing part may be improved at a workbench, and writes
 * the improved PartQuality. Bench tool definitions come from the benchTools object and kit
 * definitions from the kits object of GearCondition.RULES. refusal returns an empty string or a
 * refusal key. improve checks nothing, so callers must run refusal first.
 */
package com.torvatia.lastdays.maintenance;

import com.google.gson.JsonObject;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

/** Shared rules for repairing detached weapon or clothing parts at a
 * workbench, either with bench tools or with repair kits. */
public final class DetachedPartRepair {
    private DetachedPartRepair() { }

    /**
     * Only ids listed under benchTools count as tools; kits fall through to the kit rules in
     * refusal and improve.
     */
    public static boolean tool(String id) {
        return GearCondition.RULES.getAsJsonObject("benchTools").has(id);
    }

    public static JsonObject definition(String id) {
        return GearCondition.RULES.getAsJsonObject("benchTools").getAsJsonObject(id);
    }

    /**
     * Gives 0 for any id that is not a bench tool.
     */
    public static int durability(String id) {
        return tool(id) ? definition(id).get("durability").getAsInt() : 0;
    }

    /**
     * A part must be non-empty, registered in the lastdays namespace with a path starting
     * part_weapon_ or part_clothing_, and carry a PartQuality tag.
     */
    public static boolean supports(ItemStack part) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(part.m_41720_());
        return !part.m_41619_() && id != null && id.m_135827_().equals("lastdays")
                && (id.m_135815_().startsWith("part_weapon_")
                || id.m_135815_().startsWith("part_clothing_"))
                && part.m_41782_()
                && part.m_41783_().m_128441_("PartQuality");
    }

    /**
     * Searches the 5 by 3 by 5 box reaching two blocks sideways and one block up or down from the
     * player's block, skipping unloaded positions.
     */
    public static boolean workbench(Player p) {
        for (BlockPos pos : BlockPos.m_121940_(
                p.m_20183_().m_7918_(-2, -1, -2), p.m_20183_().m_7918_(2, 1, 2)))
            if (p.m_9236_().m_46805_(pos)
                    && p.m_9236_().m_8055_(pos).m_60713_(Blocks.f_50091_)) return true;
        return false;
    }

    /** Empty means the requested detached-part action is valid; otherwise
     * the refusal key is returned. */
    public static String refusal(Player p, String tool, ItemStack part) {
        if (!supports(part)) return "target";
        if (!workbench(p)) return "workbench";
        int quality = ModularWeaponParts.quality(part);
        // Quality below 1,000 counts as destroyed; only a tool that RepairKitRules.capital accepts
        // may work on it.
        if (quality < 1_000 && !RepairKitRules.capital(tool)) return "part_destroyed";
        if (tool(tool)) {
            // A DonorClass tag marks a part as cloth.
            boolean cloth = part.m_41783_().m_128441_("DonorClass");
            // Sewing works only on cloth parts, other bench tools only on
            // non-cloth parts.
            if (cloth != tool.equals("tool_part_sewing")) return "target";
            // Example: with a ceiling of 6,000, a part at 6,000 or more gets polish_limit and a
            // part at 5,999 is allowed.
            return quality >= definition(tool).get("ceiling").getAsInt()
                    ? "polish_limit" : "";
        }
        boolean cloth = part.m_41783_().m_128441_("DonorClass");
        if (cloth ? !tool.startsWith("kit_clothing_")
                : !tool.startsWith("kit_weapon_"))
            return "target";
        JsonObject kit = GearCondition.RULES.getAsJsonObject("kits").getAsJsonObject(tool);
        // Kits that define an increase are refused on detached parts; only kits with a minimum can
        // restore one.
        if (kit.has("increase")) return "target";
        int minimum = kit.get("minimum").getAsInt();
        // The threshold check runs first, so a part below the minimum is reported as threshold
        // even before the check for full quality.
        return quality < minimum ? "threshold"
                : quality == 10_000 ? "already" : "";
    }

    // Bench tools add their increase up to their ceiling; kits restore fully.
    public static void improve(ItemStack part, String tool) {
        // Example with an increase of 2,000 and a ceiling of 6,000: 3,000 becomes 5,000 and 5,000
        // becomes 6,000. Any id that is not a tool sets the part to 10,000.
        int quality = ModularWeaponParts.quality(part);
        part.m_41784_().m_128405_("PartQuality", tool(tool)
                ? Math.min(definition(tool).get("ceiling").getAsInt(),
                quality + definition(tool).get("increase").getAsInt())
                : 10_000);
    }
}
