// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.pathfinder;

public class Path {
    private final java.util.List<Node> nodes;
    private final net.minecraft.core.BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(java.util.List<Node> nodes, net.minecraft.core.BlockPos target, boolean reached) { this.nodes = nodes; this.target = target; this.reached = reached; }
    public int m_77398_() { return nodes.size(); }
    public Node m_77375_(int index) { return nodes.get(index); }
    public net.minecraft.core.BlockPos m_77396_(int index) { return nodes.get(index).m_77288_(); }
    public boolean m_77403_() { return reached; }
    public net.minecraft.core.BlockPos m_77406_() { return target; }
    public int m_77399_() { return nextNodeIndex; }
    public void m_77393_(int index) { nextNodeIndex = index; }
    public void m_77374_() { nextNodeIndex++; }
    public boolean m_77392_() { return nextNodeIndex >= nodes.size(); }
    @Override public String toString() { return "Path(length=" + nodes.size() + ")"; }
}
