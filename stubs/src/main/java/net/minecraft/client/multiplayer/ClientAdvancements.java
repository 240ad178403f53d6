// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementList;

public class ClientAdvancements {
    private final AdvancementList advancements = new AdvancementList();
    private Advancement selectedTab;

    public AdvancementList m_104396_() {
        return advancements;
    }

    public void m_104401_(Advancement tab, boolean tellServer) {
        this.selectedTab = tab;
    }
}
