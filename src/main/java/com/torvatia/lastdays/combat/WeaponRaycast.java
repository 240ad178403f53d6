/*
 * Fires hitscan weapon shots on the server and applies what each shot hits. fireLoaded works out a
 * range from the server's view distance, and fire runs one fireSingle per pellet. fireSingle
 * traces blocks first, then looks for entities only up to that block hit, so walls stop shots. A
 * hit entity goes to hitEntity, which handles headshots, helmet wear and invulnerability frames;
 * otherwise hitBlock adds particles, sound and, for glass, may break the block. Random spread,
 * helmet knock-off and sound pitch all draw on the level's shared random source.
 */
package com.torvatia.lastdays.combat;

import com.torvatia.lastdays.entity.CombatHelicopterEntity;
import com.torvatia.lastdays.entity.HeavyInfectedEntity;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.entity.InfectedEntity;
import com.torvatia.lastdays.entity.RescueHelicopterEntity;
import com.torvatia.lastdays.entity.UtilityVehicleEntity;
import com.torvatia.lastdays.entity.VehicleGeometry;
import com.torvatia.lastdays.gameplay.ClothingProtection;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.ShelterService;
import com.torvatia.lastdays.item.EquipmentSlotType;
import com.torvatia.lastdays.maintenance.GearCondition;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.registry.LDSoundEvents;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.AbstractGlassBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

public final class WeaponRaycast {
    private WeaponRaycast() {
    }

    /**
     * Entry point for player shots: the range covers the diagonal of the server's view-distance
     * square plus one chunk.
     */
    public static boolean fireLoaded(ServerLevel level, ServerPlayer shooter, int damage, float spreadDegrees, int pellets) {
        var playerList = level.m_7654_().m_6846_();
        int chunkRadius = playerList.m_11312_() + 1;
        // Example: view distance 10 gives chunkRadius 11, so 11 × 16 × √2 ≈ 248.9 blocks; the 1024
        // cap first applies at a chunk radius of 46 (≈1040.9).
        double range = Math.min(1024.0, chunkRadius * 16.0 * Math.sqrt(2.0));
        return fire(level, shooter, damage, range, spreadDegrees, pellets);
    }

    /**
     * Returns true if at least one pellet damaged an entity or struck a block; a miss or a refused
     * hit on every pellet returns false.
     */
    public static boolean fire(ServerLevel level, LivingEntity shooter, int damage, double range, float spreadDegrees, int pellets) {
        boolean hitAny = false;
        // The configured minimum pellet count wins over a smaller requested count, so even 0
        // pellets fires that minimum.
        int shotCount = Math.max(CombatSettings.weapon().minPellets(), pellets);
        for (int i = 0; i < shotCount; i++) {
            if (fireSingle(level, shooter, damage, range, spreadDegrees)) hitAny = true;
        }
        return hitAny;
    }

    /**
     * Traces one pellet and resolves its hit; the entity found within the block-clipped segment
     * takes priority over the block.
     */
    private static boolean fireSingle(ServerLevel level, LivingEntity shooter, int damage, double range, float spreadDegrees) {
        Vec3 start = shooter.m_146892_();
        Vec3 direction = applySpread(shooter.m_20252_(1.0F), level, spreadDegrees);
        // Shortens the ray so it stops where the horizontal path leaves currently loaded chunks,
        // keeping the clip and entity search off unloaded terrain.
        double loadedRange = LoadedShotPath.distance(start.f_82479_, start.f_82481_, direction.f_82479_, direction.f_82481_,
                range, (x, z) -> level.m_7726_().m_7131_(x, z) != null);
        Vec3 end = start.m_82549_(direction.m_82490_(loadedRange));

        // Blocks are clipped by their collision shapes and fluids are ignored, so shots pass
        // through water.
        BlockHitResult blockHit = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter));
        Vec3 clippedEnd = blockHit.m_6662_() == HitResult.Type.MISS ? end : blockHit.m_82450_();
        // The entity search ends at the block hit point, so an entity behind a wall is not
        // reached.
        EntityHitResult entityHit = findEntityHit(level, shooter, start, clippedEnd);
        if (entityHit != null) {
            return hitEntity(level, shooter, entityHit, damage);
        }
        // Only a real block hit counts; a full miss returns false.
        if (blockHit.m_6662_() == HitResult.Type.BLOCK) {
            hitBlock(level, shooter, blockHit);
            return true;
        }
        return false;
    }

    /**
     * Applies one pellet to an entity. It returns false when the shooter may not attack the target
     * or the damage call is refused.
     */
    private static boolean hitEntity(ServerLevel level, LivingEntity shooter, EntityHitResult entityHit, int damage) {
        Entity target = entityHit.m_82443_();
        // An NPC shooter skips any living target it is not allowed to attack, and no damage or
        // effects follow.
        if (shooter instanceof HumanNpc npc && target instanceof LivingEntity living && !npc.m_6779_(living)) return false;
        Vec3 impactLocation = target instanceof LivingEntity livingTarget
                ? clampToBounds(livingTarget, entityHit.m_82450_())
                : entityHit.m_82450_();
        if (shooter instanceof CombatHelicopterEntity helicopter && target instanceof LivingEntity victim
                && !helicopter.canAttackTarget(victim)) return false;
        // Helicopters never score or take headshots, and non-living targets cannot be headshot.
        boolean headshot = !(target instanceof CombatHelicopterEntity)
                && !(shooter instanceof CombatHelicopterEntity)
                && target instanceof LivingEntity headLiving && isHeadshot(headLiving, impactLocation);
        boolean helmetProtected = false;
        HeadProtection wornProtection = null;
        float finalDamage = damage;
        // A headshot on a protected head uses the multiplier 1.5 minus the condition fraction:
        // condition 10,000 gives 0.5×, condition 0 gives 1.5×. An unprotected head takes 5×
        // damage.
        if (headshot && target instanceof LivingEntity protectedTarget) {
            HeadProtection protection = headProtection(protectedTarget);
            if (protection != null) {
                helmetProtected = true;
                // The helmet's condition is divided by 10,000 to turn it into a fraction.
                float condition = GearCondition.condition(protection.stack()) / 10_000.0F;
                finalDamage *= 1.5F - condition;
                wornProtection = protection;
            } else finalDamage *= 5.0F;
        }

        // Ordinary infected hit in the body get the configured body multiplier; heavy infected and
        // headshots are left out of it.
        if (!headshot && target instanceof InfectedEntity && !(target instanceof HeavyInfectedEntity)) {
            finalDamage *= CombatSettings.infected().bodyBulletMultiplier();
        }

        // Players produce a player-attack source and other shooters a mob-attack source, wrapped
        // with the headshot flag.
        DamageSource source = new GunfireDamageSource(
                shooter instanceof Player player ? shooter.m_269291_().m_269075_(player) : shooter.m_269291_().m_269333_(shooter),
                headshot
        );
        // When enabled, the target's hurt cooldown is cleared so rapid pellets are not swallowed.
        // The old value is kept so it can be restored if the hit fails.
        int savedInvulnerability = -1;
        if (CombatSettings.raycast().resetTargetInvulnerability() && target instanceof LivingEntity resetTarget) {
            savedInvulnerability = resetTarget.f_19802_;
            resetTarget.f_19802_ = 0;
        }
        // After a successful hit, the cooldown that the damage may have started is cleared again
        // so the next pellet in the volley also lands.
        if (target.m_6469_(source, finalDamage)) {
            if (CombatSettings.raycast().resetTargetInvulnerability() && target instanceof LivingEntity invulnerableTarget) {
                invulnerableTarget.f_19802_ = 0;
            }
            if (wornProtection != null && target instanceof LivingEntity protectedTarget) {
                // A hit that kills may have dropped the helmet with the loot already; only a helmet
                // still worn is worn down or knocked off.
                HeadProtection stillWorn = headProtection(protectedTarget);
                if (stillWorn != null && stillWorn.stack() == wornProtection.stack()) damageHeadProtection(level, protectedTarget, stillWorn);
                level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                        LDSoundEvents.byName("helmet_damage").get(), SoundSource.PLAYERS, 0.9F, 0.95F + level.f_46441_.m_188501_() * 0.1F);
            }
            // Smoke always appears; blood is left out for helmet hits and both helicopter types.
            spawnEntityImpact(level, impactLocation,
                    !helmetProtected && !(target instanceof CombatHelicopterEntity) && !(target instanceof RescueHelicopterEntity));
            if (!helmetProtected) {
                level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                        LDSoundEvents.byName("hit").get(), SoundSource.PLAYERS, 0.8F, 0.95F + level.f_46441_.m_188501_() * 0.1F);
            }
            if (shooter instanceof ServerPlayer serverPlayer) LastDaysNetwork.sendHitMarker(serverPlayer, headshot);
            return true;
        }
        // On a refused hit the cooldown goes back to at least its saved value, so the shot never
        // leaves the target with less protection than before.
        if (savedInvulnerability >= 0 && target instanceof LivingEntity invulnerableTarget) {
            invulnerableTarget.f_19802_ = Math.max(savedInvulnerability, invulnerableTarget.f_19802_);
        }
        return false;
    }

    /**
     * Air is ignored. Glass gets more particles, its own sound and can be broken; any other block
     * gets fewer particles and its own hit sound.
     */
    private static void hitBlock(ServerLevel level, LivingEntity shooter, BlockHitResult blockHit) {
        BlockPos pos = blockHit.m_82425_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) return;
        Vec3 location = blockHit.m_82450_();
        if (isGlass(state)) {
            spawnBlockImpact(level, state, location, 14);
            level.m_6263_(null, location.f_82479_, location.f_82480_, location.f_82481_,
                    LDSoundEvents.byName("glass").get(), SoundSource.BLOCKS, 0.9F, 0.95F + level.f_46441_.m_188501_() * 0.1F);
            // Glass breaks only when the destruction rule is on and the spot is outside a private
            // shelter zone, and it drops no item.
            if (LastDaysRules.destruction(level) && !ShelterService.privateZone(level, pos)) level.m_46953_(pos, false, shooter);
        } else {
            spawnBlockImpact(level, state, location, 6);
            level.m_6263_(null, location.f_82479_, location.f_82480_, location.f_82481_,
                    state.m_60827_().m_56778_(), SoundSource.BLOCKS, 0.55F, 1.25F);
        }
    }

    private static void spawnEntityImpact(ServerLevel level, Vec3 location, boolean blood) {
        level.m_8767_(ParticleTypes.f_123797_, location.f_82479_, location.f_82480_, location.f_82481_,
                3, 0.035, 0.035, 0.035, 0.02);
        if (blood) {
            level.m_8767_(new DustParticleOptions(new Vector3f(0.55F, 0.0F, 0.0F), 1.15F),
                    location.f_82479_, location.f_82480_, location.f_82481_, 8, 0.08, 0.08, 0.08, 0.01);
        }
    }

    /**
     * Blocks from the mod's namespace whose render shape is not a plain model get tan dust instead
     * of block-texture particles.
     */
    private static void spawnBlockImpact(ServerLevel level, BlockState state, Vec3 location, int count) {
        ResourceLocation key = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        boolean lastDaysSurface = key != null && key.m_135827_().equals("lastdays")
                && state.m_60799_() != RenderShape.MODEL;
        if (lastDaysSurface) {
            level.m_8767_(new DustParticleOptions(new Vector3f(0.48F, 0.44F, 0.38F), 0.8F),
                    location.f_82479_, location.f_82480_, location.f_82481_, count, 0.045, 0.045, 0.045, 0.01);
            return;
        }
        // Normal blocks get texture fragments plus one extra particle at the impact point.
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                location.f_82479_, location.f_82480_, location.f_82481_, count, 0.045, 0.045, 0.045, 0.025);
        level.m_8767_(ParticleTypes.f_123762_, location.f_82479_, location.f_82480_, location.f_82481_, 1, 0.025, 0.025, 0.025, 0.0);
    }

    /**
     * Counts a block as glass if it extends the glass block class or its registry path contains
     * "glass", which covers panes and mod blocks.
     */
    private static boolean isGlass(BlockState state) {
        if (state.m_60734_() instanceof AbstractGlassBlock) return true;
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        return id != null && id.m_135815_().contains("glass");
    }

    /**
     * Targets shorter than 1.4 blocks have no head zone. For taller ones the zone is the top 22%
     * of the box height, with 0.28 as the smallest depth; a 1.8-tall target has a zone of about
     * 0.396.
     */
    private static boolean isHeadshot(LivingEntity target, Vec3 location) {
        if (target.m_20206_() < 1.4F) return false;
        double headStart = target.m_20191_().f_82292_
                - Math.max(0.28, target.m_20206_() * 0.22);
        return location.f_82480_ >= headStart;
    }

    /**
     * Pulls the impact point into the target's box on every axis so particles and the headshot
     * height test use a point on the body.
     */
    private static Vec3 clampToBounds(LivingEntity target, Vec3 location) {
        var bounds = target.m_20191_();
        return new Vec3(
                clamp(location.f_82479_, bounds.f_82288_, bounds.f_82291_),
                clamp(location.f_82480_, bounds.f_82289_, bounds.f_82292_),
                clamp(location.f_82481_, bounds.f_82290_, bounds.f_82293_)
        );
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * For players, the extra headwear slot is checked before the vanilla head slot. The result
     * carries the worn stack and an action that clears the slot it came from; null means neither
     * slot protects.
     */
    private static HeadProtection headProtection(LivingEntity target) {
        if (target instanceof ServerPlayer player) {
            // A negative value means no headwear slot is defined, so only the vanilla slot is
            // checked.
            int headwearSlot = EquipmentSlotCatalog.firstSlotOfType(EquipmentSlotType.HEADWEAR);
            if (headwearSlot >= 0) {
                ItemStack extraHeadwear = player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                        .map(data -> data.getExtraStack(headwearSlot))
                        .orElse(ItemStack.f_41583_);
                if (ClothingProtection.protectsHead(extraHeadwear)) {
                    return new HeadProtection(extraHeadwear,
                            () -> {
                                player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                                        .ifPresent(data -> data.setExtraStack(headwearSlot, ItemStack.f_41583_));
                                LastDaysNetwork.syncAllLocal(player);
                            });
                }
            }
        }
        // Extra headwear that does not protect falls through to this check, and so does any
        // non-player target.
        ItemStack vanillaHelmet = target.m_6844_(EquipmentSlot.HEAD);
        if (ClothingProtection.protectsHead(vanillaHelmet)) {
            return new HeadProtection(vanillaHelmet, () -> target.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_));
        }
        return null;
    }

    /**
     * Adds one point of wear while the helmet stays below its maximum. Example: max 100 at damage
     * 98 becomes 99; at 99 the step would reach 100, so it is worn out.
     */
    private static void damageHeadProtection(ServerLevel level, LivingEntity target, HeadProtection protection) {
        ItemStack stack = protection.stack();
        if (stack.m_41763_() && stack.m_41773_() + 1 < stack.m_41776_()) {
            stack.m_41721_(stack.m_41773_() + 1);
            return;
        }
        // A worn-out damageable helmet may stay on at full wear; otherwise it is knocked off and dropped.
        if (!level.f_46441_.m_188499_() && stack.m_41763_()) stack.m_41721_(stack.m_41776_());
        else {
            // A single copy is dropped at the target's feet after the slot is cleared through the
            // record's own action.
            ItemStack dropped = stack.m_41777_();
            dropped.m_41764_(1);
            protection.remove().run();
            level.m_7967_(new ItemEntity(level, target.m_20185_(), target.m_20186_(), target.m_20189_(), dropped));
        }
    }

    /**
     * Finds the nearest entity on the segment. Vanilla picking skips vehicles, which are tested
     * against their own geometry, and players' shots also check lag-compensated positions.
     */
    private static EntityHitResult findEntityHit(ServerLevel level, LivingEntity shooter, Vec3 start, Vec3 end) {
        Vec3 delta = end.m_82546_(start);
        // The shooter's box is stretched along the whole ray and padded by the pick radius, so
        // every candidate near the path is included.
        AABB searchBox = shooter.m_20191_().m_82369_(delta).m_82400_(CombatSettings.raycast().entityPickRadius());
        Predicate<Entity> canHit = entity -> entity != shooter
                && !(entity instanceof UtilityVehicleEntity)
                && !entity.m_5833_()
                && entity.m_6084_()
                && entity.m_6087_();
        EntityHitResult currentHit = ProjectileUtil.m_37304_(level, shooter, start, end, searchBox, canHit);
        // A vehicle hit replaces the current result only if it is closer to the muzzle.
        for (UtilityVehicleEntity car : level.m_6443_(UtilityVehicleEntity.class, searchBox, Entity::m_6084_)) {
            Optional<Vec3> point = VehicleGeometry.hit(car, start, end);
            if (point.isPresent()) {
                EntityHitResult hit = new EntityHitResult(car, point.get());
                if (isCloser(start, hit, currentHit)) currentHit = hit;
            }
        }
        // A historical hit replaces the current result only when it is nearer, so a live entity in
        // front still blocks a rewound one behind it.
        if (shooter instanceof ServerPlayer serverPlayer) {
            EntityHitResult historicalHit = LagCompensation.findHistoricalEntityHit(level, serverPlayer, start, end, searchBox);
            if (historicalHit != null && isCloser(start, historicalHit, currentHit)) return historicalHit;
        }
        return currentHit;
    }

    /**
     * Compares squared distances from the start; with no current hit the candidate always wins.
     */
    private static boolean isCloser(Vec3 start, EntityHitResult candidate, EntityHitResult current) {
        return current == null || start.m_82557_(candidate.m_82450_()) < start.m_82557_(current.m_82450_());
    }

    /**
     * Adds Gaussian noise scaled by the spread in radians to each axis, then normalizes. At 3° the
     * scale is about 0.052, so most pellets stay within a few degrees of the aim.
     */
    private static Vec3 applySpread(Vec3 direction, ServerLevel level, float spreadDegrees) {
        if (spreadDegrees <= 0.0F) return direction.m_82541_();
        double spread = Math.toRadians(spreadDegrees);
        double x = direction.f_82479_ + level.f_46441_.m_188583_() * spread;
        double y = direction.f_82480_ + level.f_46441_.m_188583_() * spread;
        double z = direction.f_82481_ + level.f_46441_.m_188583_() * spread;
        return new Vec3(x, y, z).m_82541_();
    }

    /**
     * The worn helmet stack paired with the action that clears its slot, which differs for extra
     * headwear and the vanilla head slot.
     */
    private record HeadProtection(ItemStack stack, Runnable remove) {
    }
}
