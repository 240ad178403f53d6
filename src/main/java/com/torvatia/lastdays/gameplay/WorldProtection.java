/*
 * Cancels or trims Forge world events so that, while a level's destruction rule is off, players
 * and world mechanics cannot break, reshape, flood or burn blocks. Shelter zones and privately
 * owned camp blocks stay protected even when destruction is on. Most handlers share the
 * protectedMap test and hand camp and shelter decisions to ShelterService, CampAccess and
 * CampRules. Placement is gated by the building rule and pistons by the private camps rule.
 * Player-versus-player attacks are cancelled when the PVP rule is off.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.LegacyTentBlock;

import java.util.stream.Stream;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.FireChargeItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SolidBucketItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class WorldProtection {
    /**
     * True only for a Level whose f_46443_ flag is false and whose destruction rule is off. Any
     * other object, including a non-Level accessor, gives false, so the handler treats it as
     * unprotected.
     */
    private static boolean protectedMap(Object level) {
        return level instanceof Level world && !world.f_46443_ && !LastDaysRules.destruction(world);
    }

    @SubscribeEvent
    public static void breakBlock(BlockEvent.BreakEvent event) {
        // Checks run in priority order. Shelter zones always block breaking. Private camp blocks
        // then need CampRules.canRemove. Only after that does general map protection apply. On a
        // protected map that is not a ServerLevel, breaking is cancelled outright because
        // CampRules is not consulted; on a ServerLevel, CampRules.canRemove can still allow it.
        if (event.getLevel() instanceof ServerLevel level && ShelterService.privateZone(level, event.getPos())) {
            event.setCanceled(true);
        } else if (event.getLevel() instanceof ServerLevel level && CampAccess.privateOwned(level, event.getPos()) && !CampRules.canRemove(level, event.getPos(), event.getState(), event.getPlayer())) {
            event.setCanceled(true);
        } else if (protectedMap(event.getLevel()) && (!(event.getLevel() instanceof ServerLevel level) || !CampRules.canRemove(level, event.getPos(), event.getState(), event.getPlayer()))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void place(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel level && ShelterService.privateZone(level, event.getPos())) {
            event.setCanceled(true);
        } else if (event.getLevel() instanceof ServerLevel level && !LastDaysRules.building(level)) {
            // With building off, only a single-block placement by a Player that CampRules.canPlace
            // approves goes through. Multi-block placements and non-player placers are always
            // cancelled.
            boolean allowed = !(event instanceof BlockEvent.EntityMultiPlaceEvent)
                    && event.getEntity() instanceof Player player
                    && CampRules.canPlace(level, event.getPos(), event.getPlacedBlock(), event.getBlockSnapshot().getReplacedBlock(), player);
            if (!allowed) event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void tool(BlockEvent.BlockToolModificationEvent event) {
        if (protectedMap(event.getLevel())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void trample(BlockEvent.FarmlandTrampleEvent event) {
        if (protectedMap(event.getLevel())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void piston(PistonEvent.Pre event) {
        if (protectedMap(event.getLevel())) {
            event.setCanceled(true);
            return;
        }
        // Past the map check, a piston is checked further only when the mod is enabled and private
        // camps are on.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !LastDaysRules.enabled(level)
                || !LastDaysRules.rules(level).m_46207_(LastDaysRules.PRIVATE_CAMPS)) return;
        // The piston's own position and the position in front of its face are checked before the
        // structure helper is consulted.
        if (ShelterService.privateZone(level, event.getPos()) || ShelterService.privateZone(level, event.getFaceOffsetPos())) {
            event.setCanceled(true);
            return;
        }
        PistonStructureResolver helper = event.getStructureHelper();
        // With no helper, or when m_60422_ reports false, the event is left alone.
        if (helper == null || !helper.m_60422_()) return;
        // Blocks travel along the piston direction when extending and the opposite way when
        // retracting. Each pushed or destroyed position and the position one step along that
        // direction must lie outside shelter zones. For example, an extending east-facing piston
        // pushing a block at x=10 checks both x=10 and x=11.
        Direction direction = event.getPistonMoveType().isExtend ? event.getDirection() : event.getDirection().m_122424_();
        if (Stream.concat(helper.m_60436_().stream(), helper.m_60437_().stream()).anyMatch(pos -> ShelterService.privateZone(level, pos) || ShelterService.privateZone(level, pos.m_121945_(direction)))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void fluid(BlockEvent.FluidPlaceBlockEvent event) {
        if (protectedMap(event.getLevel())) {
            // Restoring the original state stops the fluid's block change without cancelling the
            // event.
            event.setNewState(event.getOriginalState());
        } else if (event.getLevel() instanceof ServerLevel level && ShelterService.privateZone(level, event.getPos())) {
            event.setNewState(event.getOriginalState());
        }
    }

    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate event) {
        if (protectedMap(event.getLevel())) {
            // Clearing the list leaves the explosion itself and its affected entities, but no
            // block is destroyed. On unprotected maps, only camp and shelter positions are spared.
            event.getAffectedBlocks().clear();
        } else if (event.getLevel() instanceof ServerLevel level) {
            event.getAffectedBlocks().removeIf(pos -> CampAccess.privateOwned(level, pos) || ShelterService.privateZone(level, pos));
        }
    }

    /**
     * Fluid and solid buckets, fire starters and bone meal; these are the items denied on
     * protected maps.
     */
    private static boolean dangerousItem(Item item) {
        return item instanceof BucketItem
                || item instanceof SolidBucketItem
                || item instanceof FlintAndSteelItem
                || item instanceof FireChargeItem
                || item instanceof BoneMealItem;
    }

    @SubscribeEvent
    public static void interact(PlayerInteractEvent.RightClickBlock event) {
        // Sneaking right-click on a loaded LegacyTentBlock forces the block's use. This happens
        // before the protection check, so it also applies on protected maps.
        if (LastDaysRules.enabled(event.getLevel())
                && event.getEntity().m_6144_()
                && event.getLevel().m_46805_(event.getPos())
                && event.getLevel().m_8055_(event.getPos()).m_60734_() instanceof LegacyTentBlock) {
            event.setUseBlock(Event.Result.ALLOW);
        }
        if (!protectedMap(event.getLevel())) return;
        // Only the item use is denied; the clicked block's own interaction can still run.
        if (dangerousItem(event.getItemStack().m_41720_())) event.setUseItem(Event.Result.DENY);
    }

    @SubscribeEvent
    public static void use(PlayerInteractEvent.RightClickItem event) {
        if (protectedMap(event.getLevel()) && dangerousItem(event.getItemStack().m_41720_())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void pvp(LivingAttackEvent event) {
        // Cancelled only when the mod is enabled, the PVP rule is off, and both the target and the
        // entity returned by the damage source's m_7639_ are players.
        Level level = event.getEntity().m_9236_();
        if (!LastDaysRules.enabled(level)
                || LastDaysRules.rules(level).m_46207_(LastDaysRules.PVP)
                || !(event.getEntity() instanceof Player)
                || !(event.getSource().m_7639_() instanceof Player)) return;
        event.setCanceled(true);
    }

}
