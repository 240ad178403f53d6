// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.AABB;

/**
 * The client's world. With a connection it shows what the server holds around the played player: its blocks,
 * block entities, entities, time, weather and recipes are read from the server level that player is in (following it into
 * another dimension), with the client's own player in place of the server's. A block change predicted on the client
 * is dropped; the server's change shows through. Without a connection it is an empty world of its own.
 */
public class ClientLevel extends Level {
    private final ClientPacketListener connection;

    public ClientLevel() {
        this(null);
    }

    public ClientLevel(ClientPacketListener connection) {
        super(new net.minecraft.world.level.storage.PrimaryLevelData(new net.minecraft.world.level.GameRules()), Level.f_46428_, net.minecraft.world.level.dimension.DimensionType.OVERWORLD, true);
        this.connection = connection;
    }

    /** The server level the played player is in, or null. */
    private ServerLevel source() {
        ServerPlayer player = connection == null ? null : connection.serverPlayer();
        return player == null ? null : player.m_284548_();
    }

    /** An entity as this client sees it: the played player is the client's own. */
    private Entity seen(Entity entity) {
        Minecraft minecraft = Minecraft.m_91087_();
        return entity == connection.serverPlayer() && minecraft.f_91074_ != null && minecraft.f_91074_.f_108617_ == connection ? minecraft.f_91074_ : entity;
    }

    @Override public Level shown() { return source() == null ? this : source(); }
    @Override public ResourceKey<Level> m_46472_() { return source() == null ? super.m_46472_() : source().m_46472_(); }
    @Override public DimensionType m_6042_() { return source() == null ? super.m_6042_() : source().m_6042_(); }
    @Override public int m_141937_() { return source() == null ? super.m_141937_() : source().m_141937_(); }
    @Override public int m_141928_() { return source() == null ? super.m_141928_() : source().m_141928_(); }
    @Override public ChunkSource m_7726_() { return source() == null ? super.m_7726_() : source().m_7726_(); }
    @Override public WritableLevelData m_6106_() { return source() == null ? super.m_6106_() : source().m_6106_(); }
    @Override public long m_46467_() { return source() == null ? super.m_46467_() : source().m_46467_(); }
    @Override public int m_7445_() { return source() == null ? super.m_7445_() : source().m_7445_(); }
    @Override public boolean m_46461_() { return source() == null ? super.m_46461_() : source().m_46461_(); }
    @Override public float m_46722_(float partial) { return source() == null ? super.m_46722_(partial) : source().m_46722_(partial); }
    @Override public float m_46661_(float partial) { return source() == null ? super.m_46661_(partial) : source().m_46661_(partial); }
    @Override public boolean m_46471_() { return source() == null ? super.m_46471_() : source().m_46471_(); }
    @Override public boolean m_46470_() { return source() == null ? super.m_46470_() : source().m_46470_(); }
    @Override public net.minecraft.world.item.crafting.RecipeManager m_7465_() { return source() == null ? super.m_7465_() : source().m_7465_(); }
    @Override public boolean m_7731_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) { return source() == null && super.m_7731_(pos, state, flags); }

    @Override public Entity m_6815_(int id) {
        ServerLevel source = source();
        if (source == null) return super.m_6815_(id);
        Entity entity = source.m_6815_(id);
        return entity == null ? null : seen(entity);
    }

    @Override protected List<Entity> allEntities() {
        if (source() == null) return super.allEntities();
        List<Entity> out = new ArrayList<>();
        for (Entity entity : source().m_8583_()) out.add(seen(entity));
        return out;
    }

    @Override public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        if (source() == null) return super.m_6249_(except, box, filter);
        List<Entity> out = new ArrayList<>();
        for (Entity entity : source().m_6249_(null, box, e -> true)) {
            Entity seen = seen(entity);
            if (seen != except && filter.test(seen)) out.add(seen);
        }
        return out;
    }

    @Override public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        if (source() == null) return super.m_6443_(type, box, filter);
        List<T> out = new ArrayList<>();
        for (Entity entity : m_6249_(null, box, type::isInstance)) if (filter.test(type.cast(entity))) out.add(type.cast(entity));
        return out;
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
