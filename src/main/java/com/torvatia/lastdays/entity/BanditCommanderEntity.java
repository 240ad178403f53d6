/*
 * A boss-style bandit NPC shows a yellow server boss bar, periodically runs to a nearby cover spot
 * while firing, and calls support NPCs once m_21223_ falls to 0.65 of m_21233_ or below. The
 * server tick (m_8119_) and the inner RepositionGoal share the maneuver counters. The goal picks
 * cover through chooseCover and starts an 80-tick run. The tick keeps steering toward that cover
 * and starts a 200-tick cooldown when the run ends. requestSupport finds an anchor player and a
 * surface spot and hands them to reinforceAt, which fills numbered slots up to supportLimit. Every
 * counter is saved and clamped on load, so a reloaded commander resumes in the same phase.
 */
package com.torvatia.lastdays.entity;

import com.torvatia.lastdays.gameplay.BossEncounters;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.NpcCatalog;
import com.torvatia.lastdays.gameplay.NpcSpawning;
import com.torvatia.lastdays.gameplay.SpawnSafety;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class BanditCommanderEntity extends HumanNpc {
    /**
     * Progress is refreshed every server tick, viewers are added and removed in m_6457_ and
     * m_6452_, and m_142687_ clears it.
     */
    private final ServerBossEvent bar = new ServerBossEvent(Component.m_237113_("Бандитский командир"), BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.PROGRESS);
    /**
     * Remaining ticks of the current cover run: set to 80 when the goal starts, and 0 means no run
     * is active.
     */
    private int maneuverTicks;
    /**
     * Ticks before another run may start: set to 200 when a run ends, and the goal only starts new
     * runs at 0.
     */
    private int maneuverCooldown;
    /**
     * Delay between shots during a run: set to 30 after fireAt succeeds.
     */
    private int movingShot;
    private int supportTicks;
    /**
     * Number of support slots already filled, and also the slot index passed to the next spawn.
     */
    private int supportCount;
    /**
     * -1 means no limit has been fixed yet; the first support trigger fixes it from
     * COMMANDER_SUPPORT, bounded to 0..4, and it then stays fixed for this commander.
     */
    private int supportLimit = -1;
    /**
     * Target spot of the current run; null when no run is active.
     */
    private BlockPos cover;

    public BanditCommanderEntity(EntityType<? extends BanditCommanderEntity> type, Level world) {
        super(type, world, Kind.BANDIT);
        this.m_21051_(Attributes.f_22276_).m_22100_(160.0);
        // Called with the same 160 just given to the f_22276_ attribute, so both start equal.
        this.m_21153_(160.0f);
        this.m_21051_(Attributes.f_22284_).m_22100_(4.0);
        this.m_21051_(Attributes.f_22277_).m_22100_(32.0);
        this.m_21530_();
    }

    @Override
    protected NpcCatalog.Gear gearPreset() {
        return NpcCatalog.gear("commander");
    }

    @Override
    protected String forcedNpcRank() {
        return "master";
    }

    @Override
    protected int startingCash() {
        return 40;
    }

    @Override
    public boolean canTrade(Player player) {
        return false;
    }

    @Override
    public boolean enabled() {
        // Because the tick, the goal and reinforceAt all check this, turning off either rule
        // freezes the commander's abilities and hides the bar.
        return super.enabled() && LastDaysRules.rules(this.m_9236_()).m_46207_(LastDaysRules.BOSSES) && LastDaysRules.rules(this.m_9236_()).m_46207_(LastDaysRules.COMMANDERS) && !BossEncounters.expired(this);
    }

    public int supportCount() {
        return this.supportCount;
    }

    public int maneuverTicks() {
        return this.maneuverTicks;
    }

    public BlockPos cover() {
        return this.cover;
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        this.f_21345_.m_25352_(1, new RepositionGoal());
    }

    /**
     * Makes up to 8 random tries at a horizontal radius of 8 to 12 blocks around the commander.
     * For each column it looks for the nearest height, within 4 blocks, that passes
     * SpawnSafety.safeAt. A spot is kept only if the height difference stays within 4, the
     * m_20238_ measure to the target is at least 64, the box fits and a path reaches it. The first
     * spot whose view of the target is blocked wins; otherwise the last open spot serves as
     * fallback.
     */
    private boolean chooseCover() {
        if (!(this.m_9236_() instanceof ServerLevel world) || this.m_5448_() == null) {
            return false;
        }
        LivingEntity target = this.m_5448_();
        BlockPos fallback = null;
        for (int attempt = 0; attempt < 8; ++attempt) {
            double angle = world.f_46441_.m_188500_() * Math.PI * 2.0;
            // m_188503_(5) gives 0..4, so the radius is 8..12; with angle 0 and radius 10 the
            // probe is x+10, z+0 after the int cast.
            int radius = 8 + world.f_46441_.m_188503_(5);
            int x = this.m_146903_() + (int)(Math.cos(angle) * (double)radius);
            int z = this.m_146907_() + (int)(Math.sin(angle) * (double)radius);
            BlockPos probe = new BlockPos(x, this.m_146904_(), z);
            if (!world.m_46805_(probe)) continue;
            BlockPos pos = null;
            for (int offset = 0; offset <= 4 && pos == null; ++offset) {
                // Offset 0 is tried once, and each later offset is tried above before below, so
                // the nearer and higher heights win.
                for (int sign : (offset == 0 ? new int[]{1} : new int[]{1, -1})) {
                    BlockPos candidate = new BlockPos(x, this.m_146904_() + offset * sign, z);
                    if (!SpawnSafety.safeAt(world, candidate)) continue;
                    pos = candidate;
                    break;
                }
            }
            // The box check moves the commander's current bounding box by the offset from its
            // position to the spot's centre.
            if (pos == null || Math.abs(pos.m_123342_() - this.m_146904_()) > 4 || !world.m_46832_(this.m_20183_(), pos) || !SpawnSafety.safeAt(world, pos) || target.m_20238_(Vec3.m_82539_(pos)) < 64.0 || !world.m_45756_(this, this.m_20191_().m_82383_(Vec3.m_82539_(pos).m_82546_(this.m_20182_())))) continue;
            Path path = this.m_21573_().m_7864_(pos, 0);
            // A path that m_77403_ rejects disqualifies the spot even if it is otherwise fine.
            if (path == null || !path.m_77403_()) continue;
            BlockHitResult hit = world.m_45547_(new ClipContext(Vec3.m_82539_(pos).m_82520_(0.0, (double)this.m_20192_(), 0.0), target.m_146892_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            // A MISS means nothing stands between the spot's eye height and the target's eyes, so
            // the spot gives no cover and is kept only as fallback.
            if (hit.m_6662_() == HitResult.Type.MISS) {
                fallback = pos;
                continue;
            }
            this.cover = pos;
            return true;
        }
        // After all 8 tries this stores the fallback or null, and it reports false only when
        // nothing usable was found.
        this.cover = fallback;
        return this.cover != null;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            return;
        }
        // An expired encounter removes the commander even while it is disabled.
        if (BossEncounters.expired(this)) {
            this.m_146870_();
            return;
        }
        // The bar is updated before the enabled check so that disabling hides it instead of
        // leaving it stale.
        this.bar.m_142711_(this.m_21223_() / this.m_21233_());
        this.bar.m_8321_(this.enabled() && this.m_6084_());
        // Counters freeze while disabled, while m_21525_ is true, or once m_6084_ is false.
        if (!this.enabled() || this.m_21525_() || !this.m_6084_()) {
            return;
        }
        if (this.maneuverCooldown > 0) {
            --this.maneuverCooldown;
        }
        if (this.movingShot > 0) {
            --this.movingShot;
        }
        if (this.maneuverTicks > 0) {
            // The move to the cover block centre is re-issued at speed 1.1 only when m_26571_
            // reports true, and only if the cover column passes m_46805_.
            if (this.cover != null && this.m_9236_().m_46805_(this.cover) && this.m_21573_().m_26571_()) {
                this.m_21573_().m_26519_((double)this.cover.m_123341_() + 0.5, (double)this.cover.m_123342_(), (double)this.cover.m_123343_() + 0.5, 1.1);
            }
            // Ends the run exactly once at 0: the 200-tick cooldown starts, and clearing cover
            // also makes the goal's m_8045_ fail.
            if (--this.maneuverTicks == 0) {
                this.maneuverCooldown = 200;
                this.cover = null;
            }
            // Firing happens only during a run; a failed fireAt leaves movingShot at 0 so it
            // retries next tick.
            if (this.movingShot == 0 && this.m_5448_() != null && this.fireAt(this.m_5448_())) {
                this.movingShot = 30;
            }
        }
        // With m_21233_ at 160 the threshold is 104; the rule is read again each tick, so a value
        // of 0 stops new requests.
        if (this.m_21223_() <= this.m_21233_() * 0.65f && this.m_5448_() != null && this.m_6779_(this.m_5448_()) && LastDaysRules.bounded(this.m_9236_(), LastDaysRules.COMMANDER_SUPPORT, 0, 4) > 0) {
            // Runs once per commander because supportLimit stays non-negative afterwards, and it
            // is restored from NBT, so the sound plays only on the first trigger.
            if (this.supportLimit < 0) {
                this.supportLimit = LastDaysRules.bounded(this.m_9236_(), LastDaysRules.COMMANDER_SUPPORT, 0, 4);
                this.m_5496_(SoundEvents.f_12355_.m_203334_(), 1.0f, 0.8f);
            }
            // Every 40th qualifying tick makes one request; the timer resets even if the request
            // spawns nothing, so the next attempt comes 40 ticks later.
            if (this.supportCount < this.supportLimit && ++this.supportTicks >= 40) {
                this.supportTicks = 0;
                this.requestSupport();
            }
        }
    }

    /**
     * Uses the first player in the level list that passes the checks and has m_20280_ within 4096
     * as the anchor; without one, no spot is tried.
     */
    private void requestSupport() {
        ServerLevel world = (ServerLevel)this.m_9236_();
        ServerPlayer anchor = null;
        for (ServerPlayer player : world.m_6907_()) {
            if (!player.m_6084_() || player.m_7500_() || player.m_5833_() || !(this.m_20280_(player) <= 4096.0)) continue;
            anchor = player;
            break;
        }
        if (anchor == null) {
            return;
        }
        for (int attempt = 0; attempt < 4; ++attempt) {
            double angle = world.f_46441_.m_188500_() * Math.PI * 2.0;
            // m_188503_(17) gives 0..16, so spots are 32 to 48 blocks out.
            int radius = 32 + world.f_46441_.m_188503_(17);
            int x = this.m_146903_() + (int)(Math.cos(angle) * (double)radius);
            int z = this.m_146907_() + (int)(Math.sin(angle) * (double)radius);
            BlockPos probe = new BlockPos(x, this.m_146904_(), z);
            if (!world.m_46805_(probe)) continue;
            // Spots are placed on the MOTION_BLOCKING_NO_LEAVES surface of the column, not at the
            // commander's height.
            int y = world.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (!this.reinforceAt(new BlockPos(x, y, z), anchor)) continue;
            // Stops at the first success; if all 4 tries fail, supportCount is unchanged.
            return;
        }
    }

    public boolean reinforceAt(BlockPos feet, ServerPlayer anchor) {
        // This is public and so repeats every guard itself: it refuses before the limit is fixed,
        // at the limit, or when the rule is now 0.
        if (!this.enabled() || !this.m_6084_() || this.supportLimit < 0 || this.supportCount >= this.supportLimit || LastDaysRules.bounded(this.m_9236_(), LastDaysRules.COMMANDER_SUPPORT, 0, 4) == 0) {
            return false;
        }
        ServerLevel world = (ServerLevel)this.m_9236_();
        // A support already spawned for this slot counts without spawning another
        for (Entity entity : world.m_8583_()) {
            HumanNpc npc;
            // The Commander UUID is read only when m_128403_ reports it present; a match also
            // needs CommanderSlot equal to the slot being filled.
            if (!(entity instanceof HumanNpc) || !this.m_20148_().equals((npc = (HumanNpc)entity).getPersistentData().m_128403_("Commander") ? npc.getPersistentData().m_128342_("Commander") : null) || npc.getPersistentData().m_128451_("CommanderSlot") != this.supportCount) continue;
            ++this.supportCount;
            return true;
        }
        // The current supportCount is passed as the slot number; a null result leaves the count
        // unchanged so the slot can be retried.
        HumanNpc npc = NpcSpawning.supportAt(world, feet, anchor, this, this.supportCount);
        if (npc == null) {
            return false;
        }
        ++this.supportCount;
        return true;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // An expired encounter is removed on its first hit, and the hit does no damage.
        if (!this.m_9236_().f_46443_ && BossEncounters.expired(this)) {
            this.m_146870_();
            return false;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        this.bar.m_6543_(player);
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        this.bar.m_6539_(player);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        super.m_142687_(reason);
        if (this.bar != null) {
            this.bar.m_7706_();
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("CommanderMove", this.maneuverTicks);
        tag.m_128405_("CommanderMoveCooldown", this.maneuverCooldown);
        tag.m_128405_("CommanderMovingShot", this.movingShot);
        tag.m_128405_("CommanderSupportTicks", this.supportTicks);
        tag.m_128405_("CommanderSupport", this.supportCount);
        tag.m_128405_("CommanderSupportLimit", this.supportLimit);
        if (this.cover != null) {
            tag.m_128365_("CommanderCover", NbtUtils.m_129224_(this.cover));
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Each value is clamped to the range the tick logic uses: 0..80, 0..200, 0..30, 0..40, and
        // 0..4 slots.
        this.maneuverTicks = Math.max(0, Math.min(80, tag.m_128451_("CommanderMove")));
        this.maneuverCooldown = Math.max(0, Math.min(200, tag.m_128451_("CommanderMoveCooldown")));
        this.movingShot = Math.max(0, Math.min(30, tag.m_128451_("CommanderMovingShot")));
        this.supportTicks = Math.max(0, Math.min(40, tag.m_128451_("CommanderSupportTicks")));
        this.supportCount = Math.max(0, Math.min(4, tag.m_128451_("CommanderSupport")));
        // A missing key gives -1, so the limit and the sound are set again on the next trigger.
        this.supportLimit = tag.m_128441_("CommanderSupportLimit") ? Math.max(-1, Math.min(4, tag.m_128451_("CommanderSupportLimit"))) : -1;
        this.cover = tag.m_128441_("CommanderCover") ? NbtUtils.m_129239_(tag.m_128469_("CommanderCover")) : null;
    }

    /**
     * Claims only the MOVE flag, so goals that need other flags can run at the same time.
     */
    private final class RepositionGoal
    extends Goal {
        RepositionGoal() {
            this.m_7021_(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            // Resumes a restored run when ticks and cover remain. A new run needs a target with
            // m_6779_ true, a zero cooldown, and either m_21223_ below 0.65 of m_21233_ or
            // m_20280_ to the target under 64. chooseCover comes last, so its random search and
            // the setting of cover happen only after every other check passes.
            return BanditCommanderEntity.this.enabled() && (BanditCommanderEntity.this.maneuverTicks > 0 && BanditCommanderEntity.this.cover != null || BanditCommanderEntity.this.m_5448_() != null && BanditCommanderEntity.this.m_6779_(BanditCommanderEntity.this.m_5448_()) && BanditCommanderEntity.this.maneuverCooldown == 0 && (BanditCommanderEntity.this.m_21223_() < BanditCommanderEntity.this.m_21233_() * 0.65 || BanditCommanderEntity.this.m_20280_(BanditCommanderEntity.this.m_5448_()) < 64.0) && BanditCommanderEntity.this.chooseCover());
        }

        @Override
        public boolean m_8045_() {
            return BanditCommanderEntity.this.enabled() && BanditCommanderEntity.this.maneuverTicks > 0 && BanditCommanderEntity.this.cover != null;
        }

        @Override
        public void m_8056_() {
            // A resumed run keeps its remaining ticks instead of restarting at 80.
            if (BanditCommanderEntity.this.maneuverTicks == 0) {
                BanditCommanderEntity.this.maneuverTicks = 80;
            }
            BanditCommanderEntity.this.m_21573_().m_26519_((double)BanditCommanderEntity.this.cover.m_123341_() + 0.5, (double)BanditCommanderEntity.this.cover.m_123342_(), (double)BanditCommanderEntity.this.cover.m_123343_() + 0.5, 1.1);
        }

        @Override
        public void m_8041_() {
            // Stops navigation so the commander does not keep walking to cover after the run ends
            // or the goal is pre-empted.
            BanditCommanderEntity.this.m_21573_().m_26573_();
        }
    }
}
