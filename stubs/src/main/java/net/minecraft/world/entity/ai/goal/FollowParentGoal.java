// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.animal.Animal;

public class FollowParentGoal extends Goal {
    private final Animal animal;
    private final double speed;
    private Animal parent;
    private int timeToRecalcPath;

    public FollowParentGoal(Animal animal, double speed) { this.animal = animal; this.speed = speed; }
    @Override public boolean m_8036_() {
        if (animal.m_146764_() >= 0) return false;
        Animal best = null;
        double d = Double.MAX_VALUE;
        for (Animal a : animal.m_9236_().m_45976_(animal.getClass(), animal.m_20191_().m_82377_(8.0, 4.0, 8.0)))
            if (a.m_146764_() >= 0 && animal.m_20280_(a) < d) { d = animal.m_20280_(a); best = a; }
        if (best == null || d < 9.0) return false;
        parent = best;
        return true;
    }
    @Override public boolean m_8045_() { return animal.m_146764_() < 0 && parent.m_6084_() && animal.m_20280_(parent) >= 9.0 && animal.m_20280_(parent) <= 256.0; }
    @Override public void m_8056_() { timeToRecalcPath = 0; }
    @Override public void m_8041_() { parent = null; }
    @Override public void m_8037_() { if (--timeToRecalcPath <= 0) { timeToRecalcPath = m_183277_(10); animal.m_21573_().m_5624_(parent, speed); } }
}
