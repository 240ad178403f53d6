// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraftforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.event.entity.EntityEvent;

public class ItemEvent extends EntityEvent {
    private final ItemEntity item;

    public ItemEvent(ItemEntity item) { super(item); this.item = item; }
    @Override public ItemEntity getEntity() { return item; }
}
