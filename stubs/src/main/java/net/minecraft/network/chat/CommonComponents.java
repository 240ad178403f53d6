// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.network.chat;

public class CommonComponents {
    public static final Component f_130657_ = Component.m_237115_("gui.yes");
    public static final Component f_130659_ = Component.m_237115_("gui.proceed");
}
