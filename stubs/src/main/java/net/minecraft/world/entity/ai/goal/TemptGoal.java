// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.Ingredient;

public class TemptGoal extends Goal {
    protected final PathfinderMob f_25924_;
    protected Player f_25925_;
    private final double speed;
    private final Ingredient items;
    private int calmDown;

    /**
     * The scare flag is ignored; in the real goal it ends following when a nearby player moves or
     * turns.
     */
    public TemptGoal(PathfinderMob mob, double speed, Ingredient items, boolean canScare) { this.f_25924_ = mob; this.speed = speed; this.items = items; m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
    private boolean tempted(Player p) { return !p.m_5833_() && p.m_6084_() && (items.test(p.m_21205_()) || items.test(p.m_21206_())); }
    @Override public boolean m_8036_() {
        if (calmDown > 0) { calmDown--; return false; }
        Player best = null;
        double d = 100.0;
        for (Player p : f_25924_.m_9236_().m_6907_()) if (tempted(p) && p.m_20280_(f_25924_) < d) { d = p.m_20280_(f_25924_); best = p; }
        f_25925_ = best;
        return best != null;
    }
    @Override public boolean m_8045_() { return m_8036_(); }
    @Override public void m_8041_() { f_25925_ = null; f_25924_.m_21573_().m_26573_(); calmDown = m_183277_(100); }
    @Override public void m_8037_() {
        f_25924_.m_21563_().m_24960_(f_25925_, f_25924_.m_8085_() + 20, f_25924_.m_8132_());
        if (f_25924_.m_20280_(f_25925_) < 6.25) f_25924_.m_21573_().m_26573_(); else f_25924_.m_21573_().m_5624_(f_25925_, speed);
    }
}
