/*
 * Server-side firing and reloading for a ranged weapon item, with client arm pose, renderer choice
 * and tooltip. tryFire and tryReload take one of three paths: CrossbowWeaponMechanics for
 * crossbows, WeaponMechanics when WeaponMagazineState handles actions, or a simpler path that uses
 * a matching AmmoItem magazine from the offhand or survivor inventory. A successful shot sets a
 * WeaponHands cooldown, plays a shot sound that is quieter with a silencer, reports noise to
 * InfectedNoise, sends a ShotVisualPacket and calls SimpleGear.finishShot. The per-tick inventory
 * hook assigns magazine ids and cancels running actions the player can no longer operate.
 */
package com.torvatia.lastdays.item;

import com.torvatia.lastdays.animation.ManualBoltState;
import com.torvatia.lastdays.client.ClientWeaponVisuals;
import com.torvatia.lastdays.client.render.LegacyObjWeaponRenderer;
import com.torvatia.lastdays.client.render.LegacyWeaponItemRenderer;
import com.torvatia.lastdays.combat.BreakActionWeaponMechanics;
import com.torvatia.lastdays.combat.CombatSettings;
import com.torvatia.lastdays.combat.CrossbowProjectiles;
import com.torvatia.lastdays.combat.CrossbowWeaponMechanics;
import com.torvatia.lastdays.combat.WeaponAccuracy;
import com.torvatia.lastdays.combat.WeaponActionManager;
import com.torvatia.lastdays.combat.WeaponHandlingDefinition;
import com.torvatia.lastdays.combat.WeaponHands;
import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.combat.WeaponMechanics;
import com.torvatia.lastdays.combat.WeaponRaycast;
import com.torvatia.lastdays.gameplay.InfectedNoise;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.maintenance.GearCondition;
import com.torvatia.lastdays.maintenance.SimpleGear;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.network.ShotVisualPacket;
import com.torvatia.lastdays.registry.LDSoundEvents;

import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.Nullable;

/**
 * Instance fields hold fixed per-type stats. Per-stack state such as rounds, bolt phase, condition
 * and attachments is read from the stack through the helper classes.
 */
public class WeaponItem extends Item {

    /**
     * Passed to LegacyObjWeaponRenderer.supports to choose the renderer, and exposed through
     * itemId().
     */
    private final String itemId;
    private final int damage;
    private final double range;
    private final float spreadDegrees;
    /**
     * Stored already clamped to the configured pellet bounds, so later reads never see the raw
     * constructor value.
     */
    private final int pellets;
    /**
     * Base cooldown, floored by config. GearCondition.cooldown adjusts it per shot, and reload
     * paths raise it to the reload minimum.
     */
    private final int cooldownTicks;
    /**
     * Registry handle of the magazine item this weapon accepts. It is resolved with get() on every
     * match check in isMatchingMagazine.
     */
    private final RegistryObject<Item> ammo;
    private final RegistryObject<SoundEvent> shotSound;
    private final RegistryObject<SoundEvent> reloadSound;

    public WeaponItem(String itemId, Properties properties, int damage, double range,
                      float spreadDegrees, RegistryObject<Item> ammo, int pellets, int cooldownTicks,
                      RegistryObject<SoundEvent> shotSound, RegistryObject<SoundEvent> reloadSound) {
        super(properties.m_41487_(1).m_41503_(1000).setNoRepair());
        this.itemId = itemId;
        this.damage = damage;
        this.range = range;
        this.spreadDegrees = spreadDegrees;
        this.ammo = ammo;
        // The clamp is computed once, at construction. For example, with configured bounds of 1
        // and 12, a requested 20 is stored as 12 and a requested 0 is stored as 1.
        this.pellets = Math.max(CombatSettings.weapon().minPellets(), Math.min(pellets, CombatSettings.weapon().maxPellets()));
        this.cooldownTicks = Math.max(CombatSettings.weapon().minCooldownTicks(), cooldownTicks);
        this.shotSound = shotSound;
        this.reloadSound = reloadSound;
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // A slot change, an empty stack on either side or a different item always re-equips.
        // Otherwise the same weapon only replays the animation when both stacks carry magazine ids
        // and the ids differ.
        if (slotChanged || oldStack.m_41619_() || newStack.m_41619_() || oldStack.m_41720_() != newStack.m_41720_()) return true;
        var before = WeaponMagazineState.id(oldStack);
        var after = WeaponMagazineState.id(newStack);
        // If either id is null the result is false, so stacks without an assigned id never trigger
        // the animation from data changes.
        return before != null && after != null && !before.equals(after);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
                // The local player's pose comes from client aim state. Every other entity reads
                // the boolean "LastDaysWeaponAiming" from its persistent data.
                boolean aim = entity == Minecraft.m_91087_().f_91074_
                        ? ClientWeaponVisuals.isAiming()
                        : entity.getPersistentData().m_128471_("LastDaysWeaponAiming");
                // Only the main hand gets the bow pose while aiming; an offhand weapon keeps the
                // item pose.
                return aim && hand == InteractionHand.MAIN_HAND
                        ? HumanoidModel.ArmPose.BOW_AND_ARROW
                        : HumanoidModel.ArmPose.ITEM;
            }

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The OBJ renderer is preferred whenever it supports this itemId; all other
                // weapons use the item renderer.
                if (LegacyObjWeaponRenderer.supports(itemId)) {
                    return LegacyObjWeaponRenderer.getInstance();
                }
                return LegacyWeaponItemRenderer.getInstance();
            }
        });
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand usedHand) {
        ItemStack stack = player.m_21120_(usedHand);
        // Two main-hand cases return one result kind: a player check combined with a
        // LegacyFlashlightItem in the offhand, or WeaponHands.shield. Every other use returns the
        // other kind. Firing and reloading are not started here.
        if (usedHand == InteractionHand.MAIN_HAND && player.m_6144_()
                && player.m_21206_().m_41720_() instanceof LegacyFlashlightItem) {
            return InteractionResultHolder.m_19098_(stack);
        }
        if (usedHand == InteractionHand.MAIN_HAND && WeaponHands.shield(player)) {
            return InteractionResultHolder.m_19098_(stack);
        }
        return InteractionResultHolder.m_19100_(stack);
    }

    /**
     * Returns true only when a stateful reload started or a legacy magazine was refilled. Broken
     * gear or an unusable weapon rejects before any sound or cooldown.
     */
    public boolean tryReload(ServerPlayer player, ItemStack weapon) {
        if (!canUseWeapon(player, weapon) || GearCondition.broken(weapon)) {
            return false;
        }
        // A manual-bolt weapon with a spent case or a bolt that is not CLOSED counts as mid-cycle.
        // This lets the reload key finish the bolt even during the cooldown set by the last shot.
        boolean unfinishedBolt = WeaponMagazineState.enabled(weapon)
                && WeaponHandlingDefinition.forWeapon(weapon).manualBolt
                && (WeaponMagazineState.read(weapon).m_128471_("SpentCase")
                || WeaponMagazineState.read(weapon).m_128451_("BoltPhase") != ManualBoltState.CLOSED);
        if (WeaponHands.cooling(player, weapon) && !unfinishedBolt) {
            return false;
        }
        ServerLevel level = player.m_284548_();

        // Stateful weapons hand the whole reload to WeaponMechanics.startReload with the current
        // game time. No sound or cooldown is applied here.
        if (WeaponMagazineState.handlesActions(weapon)) {
            if (!WeaponMechanics.startReload(player, weapon, level.m_46467_())) {
                return false;
            }
            return true;
        }
        // Legacy path: requireRounds is false, so an empty matching magazine qualifies and is
        // refilled from the inventory.
        if (useMagazine(player, false, (magazine, inventory) -> ((AmmoItem) magazine.m_41720_())
                .reloadFromInventory(magazine, player, inventory))) {
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), reloadSound.get(),
                    SoundSource.PLAYERS, CombatSettings.weapon().reloadVolume(), CombatSettings.weapon().soundPitch());
            // The reload cooldown is at least the configured minimum. For example, with a minimum
            // of 20 and cooldownTicks of 5, the cooldown is 20.
            WeaponHands.cooldown(player, weapon, Math.max(CombatSettings.weapon().minReloadCooldownTicks(), cooldownTicks));
            return true;
        }
        // A failed refill still sets the reload cooldown, so repeated presses give at most one
        // empty click per cooldown.
        playEmptySound(level, player);
        WeaponHands.cooldown(player, weapon, Math.max(CombatSettings.weapon().minReloadCooldownTicks(), cooldownTicks));
        return false;
    }

    /**
     * Checks run in order: the pair-busy state, broken gear, canUseWeapon, a further player check
     * and then the cooldown. Any failure returns false with no sound.
     */
    public boolean tryFire(ServerPlayer player, ItemStack weapon) {
        if (WeaponHands.pairBusy(player) || GearCondition.broken(weapon)
                || !canUseWeapon(player, weapon) || player.m_20142_()
                || WeaponHands.cooling(player, weapon)) {
            return false;
        }
        ServerLevel level = player.m_284548_();

        // Crossbow path. Base spread is multiplied by the attachment factor and the condition
        // factor before player and aim adjustment. For example, 4° × 0.5 × 1.2 = 2.4°.
        if (CrossbowWeaponMechanics.supports(weapon)) {
            float spread = WeaponAccuracy.adjustedSpread(player,
                    (float) (spreadDegrees * WeaponAttachmentStats.forStack(weapon).spread()
                            * GearCondition.spreadMultiplier(weapon)),
                    WeaponActionManager.isAiming(player));
            var projectile = CrossbowProjectiles.fire(player, weapon, damage, spread);
            // A null projectile means nothing was launched. The empty sound and short cooldown are
            // skipped while the magazine state is busy, so presses during an action stay silent.
            if (projectile == null) {
                if (!WeaponMagazineState.busy(weapon)) {
                    playEmptySound(level, player);
                    WeaponHands.cooldown(player, weapon, CombatSettings.weapon().minReloadCooldownTicks());
                }
                return false;
            }
            WeaponHands.cooldown(player, weapon, GearCondition.cooldown(weapon, cooldownTicks));
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), shotSound.get(),
                    SoundSource.PLAYERS, shotVolume(weapon), CombatSettings.weapon().soundPitch());
            InfectedNoise.shot(player, weapon, hasSilencer(weapon));
            LastDaysNetwork.sendShotVisual(player, ShotVisualPacket.forWeapon(player, hasSilencer(weapon), weapon));
            SimpleGear.finishShot(weapon, player);
            return true;
        }

        if (WeaponMagazineState.handlesActions(weapon)) {
            // fireRound receives a random float from the player's random source and reports the
            // outcome as a Shot value.
            var shot = WeaponMechanics.fireRound(player, weapon, player.m_217043_().m_188501_());
            // BLOCKED returns silently; every other result that is not FIRED is treated as an
            // empty click.
            if (shot == WeaponMechanics.Shot.BLOCKED) {
                return false;
            }
            if (shot != WeaponMechanics.Shot.FIRED) {
                playEmptySound(level, player);
                WeaponHands.cooldown(player, weapon, CombatSettings.weapon().minReloadCooldownTicks());
                return false;
            }
            // The visual packet is built before the raycast and finishShot run, so it captures the
            // state at the moment of the shot.
            ShotVisualPacket shotVisual = ShotVisualPacket.forWeapon(player, hasSilencer(weapon), weapon);
            // Buckshot overrides the stats: damage is a quarter with a floor of 2, base spread is
            // 5°, and there are 8 pellets. For example, 20 damage becomes 5 per pellet, and 6
            // damage gives 1, which is raised to 2.
            boolean buckshot = BreakActionWeaponMechanics.supports(weapon)
                    && BreakActionWeaponMechanics.buckshot(weapon);
            WeaponRaycast.fireLoaded(level, player, buckshot ? Math.max(2, damage / 4) : damage,
                    WeaponAccuracy.adjustedSpread(player,
                            buckshot ? 5f : (float) (spreadDegrees * WeaponAttachmentStats.forStack(weapon).spread()
                                    * GearCondition.spreadMultiplier(weapon)),
                            WeaponActionManager.isAiming(player)), buckshot ? 8 : pellets);
            WeaponHands.cooldown(player, weapon, GearCondition.cooldown(weapon, cooldownTicks));
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), shotSound.get(),
                    SoundSource.PLAYERS, shotVolume(weapon), CombatSettings.weapon().soundPitch());
            InfectedNoise.shot(player, weapon, hasSilencer(weapon));
            LastDaysNetwork.sendShotVisual(player, shotVisual);
            // Manual-bolt weapons start their cycle through startReload right after firing. That
            // leaves the bolt open, the state that tryReload's unfinishedBolt exception accepts.
            if (WeaponMagazineState.enabled(weapon) && WeaponHandlingDefinition.forWeapon(weapon).manualBolt) {
                WeaponMechanics.startReload(player, weapon, level.m_46467_());
            }
            SimpleGear.finishShot(weapon, player);
            return true;
        }

        // Legacy path: the magazine must hold rounds, and the operation consumes one round from
        // the offhand or first matching inventory magazine.
        if (!useMagazine(player, true, (magazine, inventory) -> ((AmmoItem) magazine.m_41720_())
                .consumeRound(magazine, player))) {
            playEmptySound(level, player);
            WeaponHands.cooldown(player, weapon,
                    Math.max(CombatSettings.weapon().minReloadCooldownTicks(), cooldownTicks));
            return false;
        }
        // Wear from GearCondition.shot is skipped when that player ability flag is set. The other
        // two paths do not call it here.
        if (!player.m_150110_().f_35937_) {
            GearCondition.shot(weapon);
        }
        ShotVisualPacket shotVisual = ShotVisualPacket.forWeapon(player, hasSilencer(weapon), weapon);
        // The same buckshot overrides as the stateful path apply to legacy firing.
        boolean buckshot = BreakActionWeaponMechanics.supports(weapon)
                && BreakActionWeaponMechanics.buckshot(weapon);
        WeaponRaycast.fireLoaded(level, player, buckshot ? Math.max(2, damage / 4) : damage,
                WeaponAccuracy.adjustedSpread(player,
                        buckshot ? 5f : (float) (spreadDegrees * WeaponAttachmentStats.forStack(weapon).spread()
                                * GearCondition.spreadMultiplier(weapon)),
                        WeaponActionManager.isAiming(player)), buckshot ? 8 : pellets);
        WeaponHands.cooldown(player, weapon, GearCondition.cooldown(weapon, cooldownTicks));
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), shotSound.get(),
                SoundSource.PLAYERS, shotVolume(weapon), CombatSettings.weapon().soundPitch());
        InfectedNoise.shot(player, weapon, hasSilencer(weapon));
        LastDaysNetwork.sendShotVisual(player, shotVisual);
        SimpleGear.finishShot(weapon, player);
        return true;
    }

    /**
     * Requires two player state checks to pass and, if an item is in use, that it is not
     * two-handed. The stack's item must also be this instance and WeaponHands.operable must agree.
     */
    private boolean canUseWeapon(ServerPlayer player, ItemStack weapon) {
        return player.m_6084_() && !player.m_5833_()
                && (!player.m_6117_() || !WeaponHands.twoHanded(player.m_21211_()))
                && weapon.m_41720_() == this && WeaponHands.operable(player, weapon);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable net.minecraft.world.level.Level level,
                        List<Component> tooltip, TooltipFlag isAdvanced) {
        // The hand hint and the extra offhand hint both depend on WeaponHands.pistol.
        tooltip.add(Component.m_237115_(WeaponHands.pistol(stack)
                ? "hands.lastdays.onehand_hint"
                : "hands.lastdays.twohand_hint"));
        if (WeaponHands.pistol(stack)) {
            tooltip.add(Component.m_237115_("hands.lastdays.akimbo_hint"));
        }
        // A fixed literal key hint is added to every weapon's tooltip, with no translation key.
        tooltip.add(net.minecraft.network.chat.Component.m_237113_(
                "R \u2014 \u043f\u0435\u0440\u0435\u0437\u0430\u0440\u044f\u0434\u043a\u0430; "
                        + "Shift + R \u2014 \u0438\u0437\u0432\u043b\u0435\u0447\u044c \u043c\u0430\u0433\u0430\u0437\u0438\u043d / "
                        + "\u0440\u0430\u0437\u0440\u044f\u0434\u0438\u0442\u044c \u0441\u0442\u0432\u043e\u043b\u044b"));
        GearCondition.tooltip(stack, tooltip);
        tooltip.add(net.minecraft.network.chat.Component.m_237113_("Damage: " + damage)
                .m_130940_(net.minecraft.ChatFormatting.GRAY));
        // Crossbows show their numeric range rounded to whole blocks. Other weapons show a fixed
        // literal line instead of the range field.
        tooltip.add(net.minecraft.network.chat.Component.m_237113_(CrossbowWeaponMechanics.supports(stack)
                ? "Range: " + Math.round(range) + " blocks"
                : "\u0414\u0430\u043b\u044c\u043d\u043e\u0441\u0442\u044c \u043f\u0443\u043b\u0438: \u0434\u043e "
                + "\u0433\u0440\u0430\u043d\u0438\u0446\u044b \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d"
                + "\u043d\u043e\u0439 \u043c\u0435\u0441\u0442\u043d\u043e\u0441\u0442\u0438")
                .m_130940_(net.minecraft.ChatFormatting.GRAY));
        // Shows the raw base spread, without the attachment, condition or aim factors used when
        // firing.
        tooltip.add(net.minecraft.network.chat.Component.m_237113_("Spread: " + spreadDegrees + " deg")
                .m_130940_(net.minecraft.ChatFormatting.GRAY));
        // Break-action weapons show live chamber rounds. Others show installed magazine rounds
        // plus a chamber count of 1 or 0.
        if (WeaponMagazineState.handlesActions(stack)) {
            if (BreakActionWeaponMechanics.supports(stack)) {
                tooltip.add(Component.m_237110_("tooltip.lastdays.weapon.chambers",
                        BreakActionWeaponMechanics.read(stack).liveRounds())
                        .m_130940_(net.minecraft.ChatFormatting.GRAY));
            } else {
                tooltip.add(Component.m_237110_("tooltip.lastdays.weapon.loaded",
                        WeaponMagazineState.rounds(WeaponMagazineState.installed(stack)),
                        WeaponMagazineState.chambered(stack) ? 1 : 0)
                        .m_130940_(net.minecraft.ChatFormatting.GRAY));
            }
            if (WeaponMagazineState.jammed(stack)) {
                tooltip.add(Component.m_237115_("tooltip.lastdays.weapon.misfire")
                        .m_130940_(net.minecraft.ChatFormatting.RED));
            }
        }
        // Uses the stored clamped pellet count, not the 8 used for buckshot.
        if (pellets > 1) {
            tooltip.add(net.minecraft.network.chat.Component.m_237113_("Pellets: " + pellets)
                    .m_130940_(net.minecraft.ChatFormatting.GRAY));
        }
        var attachments = WeaponAttachmentCatalog.attachments(stack);
        if (!attachments.isEmpty()) {
            attachments.forEach((slot, code) -> tooltip.add(net.minecraft.network.chat.Component
                    .m_237113_(slot + ": " + code)
                    .m_130940_(net.minecraft.ChatFormatting.DARK_GRAY)));
        }
        // The laser line depends only on the boolean "laser" in the stack tag; a missing tag shows
        // nothing.
        if (stack.m_41783_() != null && stack.m_41783_().m_128471_("laser")) {
            tooltip.add(net.minecraft.network.chat.Component.m_237113_("Laser: ON")
                    .m_130940_(net.minecraft.ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * The offhand is tried first and gets a null inventory. Otherwise
     * SurvivorInventory.mutateFirstAvailable tests stacks until the match check and the operation
     * both succeed. The callers' casts to AmmoItem rely on the instanceof check in
     * isMatchingMagazine.
     */
    private boolean useMagazine(Player player, boolean requireRounds, BiPredicate<ItemStack, ExtraInventoryMenu> operation) {
        ItemStack offhand = player.m_21206_();
        if (isMatchingMagazine(offhand, requireRounds)) {
            return operation.test(offhand, null);
        }
        return SurvivorInventory.mutateFirstAvailable(player,
                (stack, inventory) -> isMatchingMagazine(stack, requireRounds) && operation.test(stack, inventory));
    }

    /**
     * With requireRounds true, a matching magazine holding 0 rounds is rejected; with false, it is
     * accepted.
     */
    private boolean isMatchingMagazine(ItemStack stack, boolean requireRounds) {
        return stack.m_150930_(ammo.get())
                && stack.m_41720_() instanceof AmmoItem magazine
                && (!requireRounds || magazine.getRounds(stack) > 0);
    }

    private static void playEmptySound(Level level, Player player) {
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), LDSoundEvents.EMPTY.get(),
                SoundSource.PLAYERS, CombatSettings.weapon().emptyVolume(), CombatSettings.weapon().soundPitch());
    }

    private static float shotVolume(ItemStack weapon) {
        // A silencer scales the configured shot volume by 0.35. For example, 1.0 becomes 0.35.
        return hasSilencer(weapon) ? CombatSettings.weapon().shotVolume() * 0.35f
                : CombatSettings.weapon().shotVolume();
    }

    /**
     * A silencer means the attachment code "SILENCER" in the "Barrel" slot.
     */
    private static boolean hasSilencer(ItemStack weapon) {
        return WeaponAttachmentCatalog.hasAttachment(weapon, "Barrel", "SILENCER");
    }

    /**
     * Resolves the registry handle on each call.
     */
    public SoundEvent reloadSound() { return reloadSound.get(); }

    /**
     * The first block runs only on the server for a selected or offhand stateful weapon. It gives
     * the stack an id that shouldCauseReequipAnimation can compare.
     */
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotId, boolean selected) {
        super.m_6883_(stack, level, entity, slotId, selected);
        if (!level.f_46443_ && entity instanceof ServerPlayer owner
                && (selected || owner.m_21206_() == stack)
                && WeaponMagazineState.handlesActions(stack)) {
            WeaponMagazineState.ensureId(stack);
        }
        // The cancellation below runs for every slot, not only held stacks.
        if (level.f_46443_ || !(entity instanceof ServerPlayer player)) return;
        // Cancel a running weapon action once the player can no longer operate it
        if (WeaponMagazineState.handlesActions(stack) && WeaponMagazineState.busy(stack)
                && (!WeaponHands.operable(player, stack)
                || !WeaponActionManager.ownsAction(player, stack))) {
            WeaponMechanics.cancel(player, stack);
        }
    }

    public String itemId() { return itemId; }

    /**
     * Spread preview from the player's main-hand attachments. It leaves out the GearCondition
     * factor that tryFire applies, so it can differ from the actual firing spread.
     */
    public float adjustedSpread(Player player, boolean aiming) {
        return WeaponAccuracy.adjustedSpread(player,
                (float) (spreadDegrees * WeaponAttachmentStats.forStack(player.m_21205_()).spread()),
                aiming);
    }
}
