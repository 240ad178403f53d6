// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraftforge.event;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Grindstone hooks: handlers may set the output and experience, or cancel. */
public abstract class GrindstoneEvent extends Event {
    private final ItemStack top;
    private final ItemStack bottom;
    private int xp;

    protected GrindstoneEvent(ItemStack top, ItemStack bottom, int xp) {
        this.top = top;
        this.bottom = bottom;
        this.xp = xp;
    }

    public ItemStack getTopItem() { return top; }
    public int getXp() { return xp; }
    public void setXp(int xp) { this.xp = xp; }

    /** Fired when the inputs change; a non-empty output replaces the usual result. */
    @Cancelable
    public static class OnPlaceItem extends GrindstoneEvent {
        private ItemStack output = ItemStack.f_41583_;

        public OnPlaceItem(ItemStack top, ItemStack bottom, int xp) { super(top, bottom, xp); }

        public ItemStack getOutput() { return output; }
    }

    /** Fired when the result is taken; the new top and bottom stacks replace the inputs. */
    @Cancelable
    public static class OnTakeItem extends GrindstoneEvent {
        private ItemStack newTop = ItemStack.f_41583_;
        private ItemStack newBottom = ItemStack.f_41583_;

        public OnTakeItem(ItemStack top, ItemStack bottom, int xp) { super(top, bottom, xp); }

        public ItemStack getNewTopItem() { return newTop; }
        public ItemStack getNewBottomItem() { return newBottom; }
    }
}
