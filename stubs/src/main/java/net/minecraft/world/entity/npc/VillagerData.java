// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.npc;

public class VillagerData {
    private static final int[] NEXT_LEVEL_XP_THRESHOLDS = {0, 10, 70, 150, 250};
    private final VillagerType type;
    private final VillagerProfession profession;
    private final int level;

    public VillagerData(VillagerType type, VillagerProfession profession, int level) { this.type = type; this.profession = profession; this.level = Math.max(1, level); }
    public VillagerType m_35560_() { return type; }
    public VillagerProfession m_35571_() { return profession; }
    public int m_35576_() { return level; }
    public VillagerData m_35565_(VillagerProfession profession) { return new VillagerData(type, profession, level); }
    public VillagerData m_35561_(int level) { return new VillagerData(type, profession, level); }
    public static int m_35572_(int level) { return m_35582_(level) ? NEXT_LEVEL_XP_THRESHOLDS[level - 1] : 0; }
    public static int m_35577_(int level) { return m_35582_(level) ? NEXT_LEVEL_XP_THRESHOLDS[level] : 0; }
    public static boolean m_35582_(int level) { return level >= 1 && level < 5; }
}
