// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel() {
        super(new net.minecraft.world.level.storage.PrimaryLevelData(new net.minecraft.world.level.GameRules()), Level.f_46428_, net.minecraft.world.level.dimension.DimensionType.OVERWORLD, true);
    }

    public Iterable<Entity> m_104735_() {
        return allEntities();
    }

    @Override
    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : allEntities()) if (entity instanceof AbstractClientPlayer player) players.add(player);
        return players;
    }
}
