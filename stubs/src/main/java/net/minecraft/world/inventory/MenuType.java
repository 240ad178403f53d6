// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.npc.ClientSideMerchant;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.network.IContainerFactory;

/** Builds a menu of one kind; menus opened with extra data go through the Forge factory. */
public class MenuType<T extends AbstractContainerMenu> implements IForgeMenuType<T> {
    public static final MenuType<LecternMenu> f_39973_ = new MenuType<>((id, inventory) -> new LecternMenu(id));
    /** The game's trading menu; the client's copy trades with a merchant that only holds the offers it is sent. */
    public static final MenuType<MerchantMenu> MERCHANT = new MenuType<>((id, inventory) -> new MerchantMenu(id, inventory, new ClientSideMerchant(inventory.f_35978_)));
    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) { this.constructor = constructor; }

    @Override public T create(int id, Inventory inventory, FriendlyByteBuf data) {
        return constructor instanceof IContainerFactory<T> factory ? factory.create(id, inventory, data)
                : constructor.m_39994_(id, inventory);
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T m_39994_(int id, Inventory inventory);
    }
}
