// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    CollisionContext EMPTY = new Of(null);

    static CollisionContext m_82749_() { return EMPTY; }
    static CollisionContext m_82750_(Entity entity) { return new Of(entity); }

    // The entity a shape query is made for (null when none).
    record Of(Entity entity) implements CollisionContext {}
}
