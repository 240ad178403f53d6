// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Opens a wooden door the mob is walking through (and closes it behind when asked). */
public class OpenDoorGoal extends Goal {
    private final Mob mob;
    private final boolean closeDoor;
    private BlockPos door;
    private int forgetTime;

    public OpenDoorGoal(Mob mob, boolean closeDoor) { this.mob = mob; this.closeDoor = closeDoor; }
    private boolean isDoor(BlockPos pos) { BlockState s = mob.m_9236_().m_8055_(pos); return s.m_60734_() instanceof DoorBlock; }
    /**
     * Any door counts here, iron too, and no collision is needed; the real goal waits for a
     * horizontal collision and takes only doors a hand can open.
     */
    @Override public boolean m_8036_() {
        if (mob.m_21573_().m_26571_()) return false;
        BlockPos ahead = BlockPos.m_274561_(mob.m_20185_() + mob.m_20154_().f_82479_, mob.m_20186_(), mob.m_20189_() + mob.m_20154_().f_82481_);
        for (BlockPos p : new BlockPos[] {mob.m_20183_(), ahead}) if (isDoor(p)) { door = p; return true; }
        return false;
    }
    @Override public boolean m_8045_() { return closeDoor && forgetTime > 0; }
    @Override public void m_8056_() { forgetTime = 20; setOpen(true); }
    @Override public void m_8041_() { if (closeDoor) setOpen(false); }
    @Override public void m_8037_() { forgetTime--; }
    private void setOpen(boolean open) {
        BlockState s = mob.m_9236_().m_8055_(door);
        if (s.m_60734_() instanceof DoorBlock d) d.m_153165_(mob, mob.m_9236_(), s, door, open);
    }
}
