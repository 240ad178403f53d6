// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.pathfinder;

public class Node {
    public final int f_77271_, f_77272_, f_77273_;

    public Node(int x, int y, int z) { this.f_77271_ = x; this.f_77272_ = y; this.f_77273_ = z; }
    public net.minecraft.core.BlockPos m_77288_() { return new net.minecraft.core.BlockPos(f_77271_, f_77272_, f_77273_); }
    @Override public boolean equals(Object o) { return o instanceof Node n && n.f_77271_ == f_77271_ && n.f_77272_ == f_77272_ && n.f_77273_ == f_77273_; }
    /**
     * Unlike Minecraft's hash, no sign bits are added for a negative x or z.
     */
    @Override public int hashCode() { return (f_77272_ & 255) | (f_77271_ & 32767) << 8 | (f_77273_ & 32767) << 24; }
    @Override public String toString() { return "Node{x=" + f_77271_ + ", y=" + f_77272_ + ", z=" + f_77273_ + "}"; }
}
