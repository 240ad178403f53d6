// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where command output goes (a player, the server console, or nowhere). */
public interface CommandSource {
    CommandSource f_80164_ = message -> { };

    void m_213846_(Component message);

    default boolean m_6999_() { return true; }

    default boolean m_7028_() { return true; }
}
