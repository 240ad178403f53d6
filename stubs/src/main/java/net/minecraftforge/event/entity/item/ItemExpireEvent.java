// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraftforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.eventbus.api.Cancelable;

/** Cancel it and set extra life to keep the item alive for that many more ticks. */
@Cancelable
public class ItemExpireEvent extends ItemEvent {
    private int extraLife;

    public ItemExpireEvent(ItemEntity item, int extraLife) { super(item); this.extraLife = extraLife; }
    public int getExtraLife() { return extraLife; }
    public void setExtraLife(int extraLife) { this.extraLife = extraLife; }
}
