// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

/** Opens a menu: its title and how to build it for a player. */
public interface MenuProvider extends MenuConstructor {
    Component m_5446_();
}
