/*
 * A bonfire block that carries a LIT state, glows at light level 12 while lit, and answers clicks
 * with fuel, match and extinguish handling. On the server, a ticker runs
 * LegacyModelBlockEntity.tickFuel on the block entity. The click handler also brings fuel up to
 * date before acting on it. Placement and removal are reported to CampRules. While lit, the block
 * hurts living entities and marks itself and its open neighbours as fire for pathing. A server
 * callback turns the fire off once Last Days rules are disabled. A client callback draws particles
 * and occasional sound.
 */
package com.torvatia.lastdays.block;

import com.torvatia.lastdays.block.entity.LegacyModelBlockEntity;
import com.torvatia.lastdays.gameplay.CampAccess;
import com.torvatia.lastdays.gameplay.CampCooking;
import com.torvatia.lastdays.gameplay.CampRules;
import com.torvatia.lastdays.gameplay.CampfireFuel;
import com.torvatia.lastdays.gameplay.ClientWorldSettings;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.item.RefillableWaterItem;
import com.torvatia.lastdays.registry.LDBlockEntityTypes;
import com.torvatia.lastdays.registry.LDItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Bonfire whose lit state, fuel and cooking interactions follow the Last Days
 * rules; it is lit and put out with a match.
 */
public final class LegacyBonfireBlock extends LegacyModelBlock {
    /**
     * LIT drives the light level, contact damage, path types and client effects; every toggle goes
     * through setLit.
     */
    public static final BooleanProperty LIT = BooleanProperty.m_61465_("lit");

    public LegacyBonfireBlock(BlockBehaviour.Properties properties, RenderShape renderShape,
                              VoxelShape shape) {
        this(properties, renderShape, shape, null);
    }

    public LegacyBonfireBlock(BlockBehaviour.Properties properties, RenderShape renderShape,
                              VoxelShape shape, String geometryId) {
        // The light function gives 12 only when the state carries LIT and it is true, so any other
        // state emits 0.
        super(properties.m_60977_().m_60953_(
                s -> s.m_61138_(LIT) && s.m_61143_(LIT) ? 12 : 0), renderShape, shape,
                geometryId);
        // A freshly placed bonfire starts unlit.
        m_49959_(m_49966_().m_61124_(LIT, false));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand,
                                     BlockHitResult hit) {
        // The checks below run in order, and the first one that returns decides the click. When
        // the rules are on and the fire is lit, cooking-recipe items and refillable water items
        // return PASS so the held item's own handling runs instead.
        ItemStack stack = player.m_21120_(hand);
        if (LastDaysRules.enabled(level) && state.m_61143_(LIT) &&
                CampCooking.recipe(stack) != null) return InteractionResult.PASS;
        if (LastDaysRules.enabled(level) && state.m_61143_(LIT) &&
                stack.m_41720_() instanceof RefillableWaterItem) return InteractionResult.PASS;
        // The access check runs only on the server. A player without the FUEL right gets CONSUME,
        // so neither fuel nor the match toggle is reached.
        if (!level.f_46443_ && !CampAccess.check(level, pos, player,
                CampAccess.Right.FUEL)) return InteractionResult.CONSUME;
        // Fuel mode needs Last Days enabled plus a flag. The client reads the flag from
        // ClientWorldSettings "fuel", and the server reads the CAMPFIRE_FUEL game rule, so both
        // sides decide alike when those two agree.
        boolean survivalFuel = LastDaysRules.enabled(level) && (level.f_46443_
                ? ClientWorldSettings.bool("fuel")
                : LastDaysRules.rules(level).m_46207_(LastDaysRules.CAMPFIRE_FUEL));
        if (survivalFuel) {
            // In fuel mode the client changes nothing. It returns PASS for water on a lit fire and
            // SUCCESS for everything else, leaving the real work to the server.
            if (level.f_46443_) {
                return stack.m_41720_() instanceof RefillableWaterItem && state.m_61143_(LIT)
                        ? InteractionResult.PASS : InteractionResult.SUCCESS;
            }
            if (!(level.m_7702_(pos) instanceof LegacyModelBlockEntity fire)) {
                return InteractionResult.PASS;
            }
            // Fuel is brought up to date before it is read, and the state is read again afterwards
            // so the LIT checks below see any change tickFuel made.
            fire.tickFuel((ServerLevel) level);
            state = level.m_8055_(pos);
            // A positive CampfireFuel.ticks marks the held item as fuel. That branch always ends
            // in CONSUME, whether or not addFuel found room for it.
            int fuel = CampfireFuel.ticks(stack);
            if (fuel > 0) {
                if (fire.addFuel(fuel)) {
                    if (!player.m_150110_().f_35937_) stack.m_41774_(1);
                    // Remaining fuel is shown in whole minutes rounded up: 1 tick gives
                    // (1+1199)/1200 = 1, 1200 gives 1, and 1201 gives 2.
                    player.m_5661_(Component.m_237113_("Топливо: "
                            + (fire.fuelTicks() + 1199) / 1_200 + " мин."), true);
                } else {
                    player.m_5661_(Component.m_237113_(
                            "Для этого топлива не хватает места в костре."), true);
                }
                return InteractionResult.CONSUME;
            }
            // A match on an unlit fire needs fuelTicks above 0 and a false level.m_46758_(pos).
            // Only then does startBurning run, and control falls through to the toggle below,
            // which sets LIT true. A match on a lit fire skips this branch and the toggle puts the
            // fire out.
            if (stack.m_41720_() == matchItem() && !state.m_61143_(LIT)) {
                if (fire.fuelTicks() <= 0 || level.m_46758_(pos)) {
                    player.m_5661_(Component.m_237113_(fire.fuelTicks() <= 0
                            ? "Сначала добавьте топливо." : "Укройте костёр от дождя."),
                            true);
                    return InteractionResult.CONSUME;
                }
                fire.startBurning(CampfireFuel.clock((ServerLevel) level));
            } else if (stack.m_41720_() instanceof RefillableWaterItem && state.m_61143_(LIT)) {
                return InteractionResult.PASS;
            } else if (!stack.m_41619_() && stack.m_41720_() != matchItem()) {
                return InteractionResult.PASS;
            }
        }
        if (stack.m_41720_() instanceof RefillableWaterItem && state.m_61143_(LIT)) {
            return InteractionResult.PASS;
        }

        // The match toggles LIT on the server. Lighting plays one sound at volume 0.8 and pitch
        // 1.0, and putting out plays another at 0.5 and 0.8. The match takes 1 damage unless
        // player.m_150110_().f_35937_ is set, and the callback is given the hand it was held in.
        if (!stack.m_41619_() && stack.m_41720_() == matchItem()) {
            if (!level.f_46443_) {
                boolean lit = !state.m_61143_(LIT);
                setLit(level, pos, state, lit);
                level.m_5594_(null, pos, lit ? SoundEvents.f_11942_
                                : SoundEvents.f_11937_, SoundSource.BLOCKS, lit ? 0.8F : 0.5F,
                        lit ? 1.0F : 0.8F);
                if (!player.m_150110_().f_35937_) {
                    stack.m_41622_(1, player, user -> user.m_21190_(hand));
                }
            }
            return InteractionResult.m_19078_(level.f_46443_);
        }
        // Reached with an empty hand, or outside fuel mode with any item other than a match or
        // water, and it puts a lit fire out. The result uses the local state as it was before
        // setLit, so putting a fire out still counts as a handled click.
        if (!level.f_46443_ && state.m_61143_(LIT)) setLit(level, pos, state, false);
        return state.m_61143_(LIT) ? InteractionResult.m_19078_(level.f_46443_)
                : InteractionResult.PASS;
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                   BlockEntityType<T> type) {
        // Clients get no ticker, so fuel burns only on the server. The type is matched against
        // LEGACY_MODEL and each tick calls tickFuel.
        return level.f_46443_ ? null : m_152132_(type, LDBlockEntityTypes.LEGACY_MODEL.get(),
                (world, pos, current, fire) -> fire.tickFuel((ServerLevel) world));
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state,
                        @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // CampRules learns of the placement only after super has finished its own placement
        // handling.
        CampRules.placed(level, pos, state, placer);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos,
                        BlockState newState, boolean movedByPiston) {
        // CampRules.removed runs only when state.m_60713_ fails for newState's block. It is called
        // before super.
        if (!state.m_60713_(newState.m_60734_())) CampRules.removed(level, pos);
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Only living entities take damage: 1 point from level.m_269111_().m_269387_() per call
        // while the fire is lit.
        if (state.m_61143_(LIT) && entity instanceof LivingEntity) {
            entity.m_6469_(level.m_269111_().m_269387_(), 1);
        }
        super.m_7892_(state, level, pos, entity);
    }

    @Override
    public BlockPathTypes getBlockPathType(BlockState state, BlockGetter level,
                                           BlockPos pos, @Nullable Mob mob) {
        // A lit fire reports DAMAGE_FIRE. Returning null leaves the path type to the default
        // handling.
        return state.m_61143_(LIT) ? BlockPathTypes.DAMAGE_FIRE : null;
    }

    public BlockPathTypes getAdjacentBlockPathType(BlockState state, BlockGetter level,
                                                   BlockPos pos, @Nullable Mob mob,
                                                   BlockPathTypes originalType) {
        // Only neighbours that would otherwise be OPEN or WALKABLE become DANGER_FIRE. Every other
        // neighbour type is left to the default.
        return state.m_61143_(LIT) && (originalType == BlockPathTypes.OPEN
                || originalType == BlockPathTypes.WALKABLE)
                ? BlockPathTypes.DANGER_FIRE : null;
    }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos,
                          RandomSource random) {
        if (!LastDaysRules.enabled(level) && state.m_61143_(LIT))
            // Disabling Last Days should not keep a dormant flame state around.
            setLit(level, pos, state, false);
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos,
                          RandomSource random) {
        // An unlit fire shows nothing. Both particles start at the block's horizontal centre, one
        // 0.45 and one 0.75 above its base, with zero velocity.
        if (!state.m_61143_(LIT)) return;
        double x = pos.m_123341_() + 0.5D;
        double y = pos.m_123342_() + 0.45D;
        double z = pos.m_123343_() + 0.5D;
        level.m_7106_(ParticleTypes.f_123744_, x, y, z, 0, 0, 0);
        level.m_7106_(ParticleTypes.f_123762_, x, pos.m_123342_() + 0.75D, z, 0, 0, 0);
        // Sound plays only when m_188503_(12) returns 0. Volume is 0.35 plus 0.2 times one
        // m_188501_ draw, and pitch is 0.9 plus 0.15 times another.
        if (random.m_188503_(12) == 0) {
            level.m_7785_(x, y, z, SoundEvents.f_11936_, SoundSource.BLOCKS,
                    0.35F + random.m_188501_() * 0.2F, 0.9F + random.m_188501_() * 0.15F,
                    false);
        }
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // LIT has to be registered here, or the default-state call in the constructor and every
        // LIT lookup would have no property to read.
        builder.m_61104_(FACING, LIT);
    }

    private static Item matchItem() {
        // The match item is looked up by the name "item_match" in LDItems.ITEMS_BY_NAME on every
        // call.
        return LDItems.ITEMS_BY_NAME.get("item_match").get();
    }

    private static void setLit(Level level, BlockPos pos, BlockState state, boolean lit) {
        // The new state is written with flag value 3, the same flag the lamppost uses when placing
        // its light.
        level.m_7731_(pos, state.m_61124_(LIT, lit), 3);
    }

}
