// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.server.level;

import java.util.Optional;
import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Either;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.RecipeBook;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.util.Unit;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.HorseInventoryMenu;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;

public class ServerPlayer extends Player {
    private static final net.minecraft.tags.TagKey<net.minecraft.world.damagesource.DamageType> BYPASS = new net.minecraft.tags.TagKey<>(
            net.minecraft.core.registries.Registries.f_268580_, new net.minecraft.resources.ResourceLocation("minecraft", "bypasses_invulnerability"));
    public ServerGamePacketListenerImpl f_8906_;
    public final MinecraftServer f_8924_;
    public final ServerPlayerGameMode f_8941_;
    public int f_8943_;
    private int f_8921_ = 60;
    private int containerCounter;
    private boolean disconnected;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private final RecipeBook recipeBook = new RecipeBook();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
        this.f_8924_ = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
        m_274367_(1.0F);
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
    public ServerLevel serverLevel() { return m_284548_(); }
    @Override public MinecraftServer m_20194_() { return f_8924_; }
    public boolean m_9232_() { return disconnected; }
    @Override public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; }
    @Override public boolean m_7500_() { return f_8941_.m_9290_() == GameType.CREATIVE; }
    public boolean m_143403_(GameType type) {
        if (!f_8941_.m_143473_(type)) return false;
        if (type == GameType.SPECTATOR) m_8127_();
        return true;
    }
    public boolean setGameMode(GameType type) { return m_143403_(type); }
    /**
     * The asked level is ignored: passing either server check grants every level, unlike vanilla,
     * which compares the player's permission level with it.
     */
    @Override public boolean m_20310_(int level) { return f_8924_ != null && (f_8924_.m_7779_(m_36316_()) || f_8924_.m_6846_().isOp(m_36316_())); }
    public PlayerAdvancements m_8960_() { return PlayerAdvancements.of(f_8924_, this); }
    public ServerStatsCounter m_8951_() { return stats; }
    public RecipeBook recipeBook() { return recipeBook; }
    @Override public void m_6278_(Stat<?> stat, int amount) { stats.m_13023_(this, stat, amount); }
    public void m_9174_(int levels) { f_36078_ = levels; }

    // chat
    @Override public void m_5661_(Component message, boolean actionBar) { }
    /**
     * Both message methods drop their text here, where vanilla sends it to the player's client.
     */
    @Override public void m_213846_(Component message) { }

    // damage
    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) return false;
        // No player-versus-player or team check is made here, unlike vanilla, which refuses damage
        // from a player who may not harm this one.
        if (f_8921_ > 0 && !source.m_269533_(BYPASS)) return false;
        return super.m_6469_(source, amount);
    }

    // menus
    private int nextContainerCounter() { containerCounter = containerCounter % 100 + 1; return containerCounter; }
    @Override public OptionalInt m_5893_(MenuProvider provider) { return openScreen(provider, null); }
    /** Opens the provider's menu: the open one closes, the client is sent the open screen (with the extra data of Forge's openScreen, else null), the menu becomes current. */
    public OptionalInt openScreen(MenuProvider provider, byte[] extraData) {
        if (provider == null) return OptionalInt.empty();
        syncMenus();
        if (f_36096_ != f_36095_) m_6915_();
        int id = nextContainerCounter();
        AbstractContainerMenu menu = provider.m_7208_(id, m_150109_(), this);
        if (menu == null) return OptionalInt.empty();
        sendOpenScreen(menu, provider.m_5446_(), extraData);
        openMenu(menu);
        return OptionalInt.of(id);
    }
    /** The open-screen packet to this player's client, and its menu's changes sent on to it (no client here). */
    protected void sendOpenScreen(AbstractContainerMenu menu, Component title, byte[] extraData) { }
    /** Makes the menu current and announces it (the menu's own id is kept). */
    public void openMenu(AbstractContainerMenu menu) {
        f_36096_ = containerMenu = menu;
        syncMenus();
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, f_36096_));
    }
    @Override public void m_6658_(AbstractHorse horse, Container container) {
        syncMenus();
        if (f_36096_ != f_36095_) m_6915_();
        AbstractContainerMenu menu = new HorseInventoryMenu(nextContainerCounter(), m_150109_(), container, horse);
        sendOpenScreen(menu, horse.m_5446_(), null);
        openMenu(menu);
    }
    @Override public void m_6915_() {
        syncMenus();
        AbstractContainerMenu open = f_36096_;
        open.m_6877_(this);
        if (open != f_36095_) MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, open));
        super.m_6915_();
    }

    // sleeping
    @Override public Either<BedSleepingProblem, Unit> m_7720_(BlockPos pos) {
        PlayerSleepInBedEvent event = new PlayerSleepInBedEvent(this, Optional.of(pos));
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResultStatus() != null) return Either.left(event.getResultStatus());
        if (m_5803_() || !m_6084_()) return Either.left(BedSleepingProblem.OTHER_PROBLEM);
        Vec3 center = Vec3.m_82539_(pos);
        if (Math.abs(m_20185_() - center.f_82479_) > 3.0 || Math.abs(m_20186_() - center.f_82480_) > 2.0 || Math.abs(m_20189_() - center.f_82481_) > 3.0)
            return Either.left(BedSleepingProblem.TOO_FAR_AWAY);
        // Neither a dimension that does not allow beds nor a blocked bed is refused here, and no
        // sleep stat is awarded, unlike vanilla.
        m_9158_(m_9236_().m_46472_(), pos, m_146908_(), false, true);
        if (m_9236_().m_46461_()) return Either.left(BedSleepingProblem.NOT_POSSIBLE_NOW);
        if (!m_7500_() && !m_9236_().m_6443_(Monster.class, new AABB(center.f_82479_ - 8, center.f_82480_ - 5, center.f_82481_ - 8,
                center.f_82479_ + 8, center.f_82480_ + 5, center.f_82481_ + 8), e -> e.m_6084_()).isEmpty())
            return Either.left(BedSleepingProblem.NOT_SAFE);
        m_5802_(pos);
        return Either.right(Unit.INSTANCE);
    }

    // respawn
    public BlockPos m_8961_() { return respawnPosition; }
    public ResourceKey<Level> m_8963_() { return respawnDimension; }
    public float m_8962_() { return respawnAngle; }
    public void m_9158_(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        if (pos == null) { respawnPosition = null; respawnDimension = Level.f_46428_; respawnAngle = 0; respawnForced = false; return; }
        respawnPosition = pos; respawnDimension = dimension; respawnAngle = angle; respawnForced = forced;
    }

    // A new life copied from the old player: game mode, recipe book, respawn point and ender chest always, inventory and experience
    // only when kept (keepInventory); then Forge's clone event.
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        if (keepEverything || old.m_9236_().m_46469_().m_46207_(GameRules.f_46133_)) {
            for (int i = 0; i < m_150109_().m_6643_(); i++) m_150109_().m_6836_(i, old.m_150109_().m_8020_(i));
            f_36078_ = old.f_36078_; f_36079_ = old.f_36079_; f_36080_ = old.f_36080_;
        }
        for (int i = 0; i < m_36327_().m_6643_(); i++) m_36327_().m_6836_(i, old.m_36327_().m_8020_(i));
        f_8941_.m_143473_(old.f_8941_.m_9290_());
        recipeBook.copyOverData(old.recipeBook);
        m_9158_(old.respawnDimension, old.respawnPosition, old.respawnAngle, old.respawnForced, false);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(this, old, !keepEverything));
    }
    public boolean respawnForced() { return respawnForced; }

    // movement between levels
    public void m_8999_(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        m_8127_();
        if (level != m_9236_()) {
            if (MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, level.m_46472_()))) return;
            ServerLevel from = m_284548_();
            from.m_143261_(this, Entity.RemovalReason.CHANGED_DIMENSION);
            m_146912_();
            m_284535_(level);
            m_7678_(x, y, z, yaw, pitch);
            level.m_7967_(this);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_(), level.m_46472_()));
        } else m_7678_(x, y, z, yaw, pitch);
    }

    @Override public void m_8119_() {
        if (f_8921_ > 0) f_8921_--;
        f_8941_.m_7712_();
        syncMenus();
        f_36096_.m_38946_(); // the open menu sends its changes once a tick, before its validity is checked
        if (f_8924_ != null) m_8960_().inventoryChanged(f_8924_.m_129889_().all());
        super.m_8119_();
    }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("playerGameType", f_8941_.m_9290_().ordinal());
        tag.m_128365_("recipeBook", recipeBook.toNbt());
        if (respawnPosition != null) {
            tag.m_128405_("SpawnX", respawnPosition.m_123341_()); tag.m_128405_("SpawnY", respawnPosition.m_123342_()); tag.m_128405_("SpawnZ", respawnPosition.m_123343_());
            tag.m_128379_("SpawnForced", respawnForced); tag.m_128350_("SpawnAngle", respawnAngle);
            tag.m_128359_("SpawnDimension", respawnDimension.m_135782_().toString());
        }
    }
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        recipeBook.fromNbt(tag.m_128469_("recipeBook"));
        // An out-of-range stored mode wraps round here (5 gives the mode of ordinal 1), where
        // vanilla falls back to survival.
        if (tag.m_128441_("playerGameType")) f_8941_.m_143473_(GameType.values()[Math.floorMod(tag.m_128451_("playerGameType"), GameType.values().length)]);
        if (tag.m_128441_("SpawnX")) {
            respawnPosition = new BlockPos(tag.m_128451_("SpawnX"), tag.m_128451_("SpawnY"), tag.m_128451_("SpawnZ"));
            respawnForced = tag.m_128471_("SpawnForced"); respawnAngle = tag.m_128457_("SpawnAngle");
            respawnDimension = ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, new net.minecraft.resources.ResourceLocation(tag.m_128461_("SpawnDimension")));
        }
    }
}
