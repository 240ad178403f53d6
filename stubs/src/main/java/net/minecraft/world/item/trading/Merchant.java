// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.item.trading;

import java.util.OptionalInt;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;

/** Something that trades with a player through a merchant menu. */
public interface Merchant {
    void m_7189_(Player player);
    Player m_7962_();
    MerchantOffers m_6616_();

    /** A completed trade; traders that gain experience or restock override this. */
    default void m_6996_(MerchantOffer offer) { offer.m_45374_(); }
    default void m_7713_(ItemStack stack) { }
    default int m_7809_() { return 0; }
    default boolean m_7826_() { return false; }
    default boolean m_7862_() { return false; }
    default SoundEvent m_7596_() { return null; }
    /** The offers and experience a client's merchant is sent (only the client's copy keeps them). */
    default void overrideOffers(MerchantOffers offers) { }
    default void overrideXp(int xp) { }

    default void m_45301_(Player player, Component title, int level) {
        OptionalInt id = player.m_5893_(new SimpleMenuProvider((containerId, inventory, who) -> new MerchantMenu(containerId, inventory, this), title));
        if (id.isPresent() && !m_6616_().isEmpty()) {
            player.m_7662_(id.getAsInt(), m_6616_(), level, m_7809_(), m_7826_(), m_7862_());
        }
    }
}
