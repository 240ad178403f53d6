// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** A filled map: its tag names a map id whose data each level keeps (ids count up per level). */
public class MapItem extends Item {
    private static final Map<Level, Map<Integer, MapItemSavedData>> MAPS = new WeakHashMap<>();

    public MapItem(Properties properties) { super(properties); }

    public static ItemStack m_42886_(Level level, int x, int z, byte scale, boolean trackingPosition, boolean unlimitedTracking) {
        ItemStack stack = new ItemStack(Items.f_42573_);
        store(stack, level, MapItemSavedData.m_164780_(x, z, scale, trackingPosition, unlimitedTracking, level.m_46472_()));
        return stack;
    }

    /** Keeps the data under the level's next free map id and points the stack at it. */
    private static void store(ItemStack stack, Level level, MapItemSavedData data) {
        Map<Integer, MapItemSavedData> maps;
        synchronized (MAPS) {
            maps = MAPS.computeIfAbsent(level, key -> new HashMap<>());
        }
        int id;
        synchronized (maps) {
            id = maps.size();
            maps.put(id, data);
        }
        stack.m_41784_().m_128405_("map", id);
    }

    /** A map made at a cartography table becomes a new map when taken: scaled out or locked. */
    @Override public void m_7836_(ItemStack stack, Level level, Player player) {
        CompoundTag tag = stack.m_41783_();
        MapItemSavedData data = m_42853_(stack, level);
        if (tag == null || data == null) return;
        if (tag.m_128425_("map_scale_direction", 99)) {
            store(stack, level, data.scaled(tag.m_128451_("map_scale_direction")));
            tag.m_128473_("map_scale_direction");
        } else if (tag.m_128471_("map_to_lock")) {
            store(stack, level, data.locked());
            tag.m_128473_("map_to_lock");
        }
    }

    public static Integer m_151131_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128425_("map", 99) ? tag.m_128451_("map") : null;
    }

    public static MapItemSavedData m_151128_(Integer id, Level level) {
        if (id == null) return null;
        synchronized (MAPS) {
            Map<Integer, MapItemSavedData> maps = MAPS.get(level);
            return maps == null ? null : maps.get(id);
        }
    }

    public static MapItemSavedData m_42853_(ItemStack stack, Level level) { return m_151128_(m_151131_(stack), level); }
}
