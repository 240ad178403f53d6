/*
 * Lock-picking session for one block position, with two tool modes. The constructor records the
 * actor, the held stack, position, health, the m_21213_ value, a target angle and the game time.
 * On the server, stillValid ends the session once any of these change. Client buttons set the
 * angle or press and release the pick. On each server game tick, m_38946_ advances three synced
 * values: progress, stress and a result code (0 pending, 1 opened, 2 broken, 3 interrupted). It
 * also reports the result once.
 */
package com.torvatia.lastdays.menu;

import com.torvatia.lastdays.gameplay.InfectedNoise;
import com.torvatia.lastdays.gameplay.WorldLocks;
import com.torvatia.lastdays.registry.LDMenuTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class LockMenu extends AbstractContainerMenu {
    public final BlockPos pos; public final InteractionHand hand; public final int tool; public final int difficulty;
    private final Player actor; private final ItemStack held; private final Vec3 origin;
    private final float health; private final int hurtAt;
    /**
     * Index 0 is progress, 1 is stress, 2 is the result code.
     */
    private final ContainerData values = new SimpleContainerData(3);
    /// Target angle: random on the server, a fixed placeholder on the client.
    private final int secret; private int angle = 90, pressure; private long tick = Long.MIN_VALUE, lastSignal; private boolean notified;

    public LockMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        this(id, inventory, data.m_130135_(), data.readBoolean() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, data.m_130242_(), data.m_130242_());
    }

    public LockMenu(int id, Inventory inventory, BlockPos pos, InteractionHand hand, int tool, int difficulty) {
        super((MenuType) LDMenuTypes.LOCK.get(), id);
        this.pos = pos.m_7949_(); this.hand = hand; this.tool = tool; this.difficulty = difficulty;
        actor = inventory.f_35978_; held = actor.m_21120_(hand); origin = actor.m_20182_();
        health = actor.m_21223_(); hurtAt = actor.m_21213_();
        // On the server the target is 20 plus a draw below 141, so 20 to 160.
        secret = actor.m_9236_().f_46443_ ? 90 : 20 + actor.m_217043_().m_188503_(141);
        lastSignal = actor.m_9236_().m_46467_();
        m_38884_(values);
    }

    public int progress() { return values.m_6413_(0); }
    public int stress() { return values.m_6413_(1); }
    public int result() { return values.m_6413_(2); }

    @Override public ItemStack m_7648_(Player player, int slot) { return ItemStack.f_41583_; }

    @Override public boolean m_6875_(Player player) {
        // Only the server enforces the session conditions.
        if (player.m_9236_().f_46443_) return true;
        // The held stack is compared by identity, and squared distance below 0.75 squared keeps
        // the player within 0.75 blocks. The session also requires a pending result, the same tool
        // kind and difficulty, a reachable lock, health not below the opening value and an
        // unchanged m_21213_ reading.
        return player == actor && player instanceof ServerPlayer server
                && values.m_6413_(2) == 0 && player.m_21120_(hand) == held && !held.m_41619_()
                && WorldLocks.tool(held) == tool && WorldLocks.difficulty(player.m_9236_(), pos) == difficulty
                && WorldLocks.reachable(server, pos) && player.m_20182_().m_82557_(origin) < 0.75 * 0.75
                && player.m_21223_() >= health && player.m_21213_() == hurtAt;
    }

    @Override public boolean m_6366_(Player player, int button) {
        if (!m_6875_(player)) return false;
        // Buttons 0 to 90 give angles 0 to 180 in steps of 2.
        if (button >= 0 && button <= 90) { angle = button * 2; return true; }
        if (button != 101 && button != 102) return false;
        // 101 presses and 102 releases. Both refresh lastSignal, which the tick step uses to
        // expire pressure.
        pressure = button == 101 ? 1 : 0; lastSignal = player.m_9236_().m_46467_(); return true;
    }

    @Override public void m_38946_() {
        if (actor instanceof ServerPlayer server) {
            long now = actor.m_9236_().m_46467_();
            // The guard allows at most one step per game tick, however often this is called.
            if (tick != now) {
                tick = now;
                if (!m_6875_(actor)) { if (values.m_6413_(2) == 0) values.m_8050_(2, 3); }
                else if (pressure == 1 && now - lastSignal <= 10) {
                    if (tool == 0) {
                        values.m_8050_(0, progress() + 1);
                        if (progress() % 20 == 0) {
                            server.m_284548_().m_5594_(null, pos, SoundEvents.f_12600_, SoundSource.BLOCKS, .8f, .9f);
                            InfectedNoise.emit(server.m_9236_(), Vec3.m_82512_(pos), 24);
                        }
                        // Needs difficulty times 80 ticks of pressure; difficulty 2 takes 160
                        // ticks. Success costs the tool difficulty times 2 durability.
                        if (progress() >= difficulty * 80) {
                            if (WorldLocks.unlock(server, pos)) { held.m_41622_(difficulty * 2, server, p -> p.m_21190_(hand)); values.m_8050_(2, 1); }
                            else values.m_8050_(2, 3);
                        }
                    } else {
                        int error = Math.abs(angle - secret), tolerance = 16 - difficulty * 3;
                        // With difficulty 2 the tolerance is 10. A target of 100 with angle 116
                        // gives error 16 and a limit of 92 minus 18, which is 74. Progress climbs
                        // 2 per tick to 74, then stress rises 3 per tick and the pick breaks after
                        // 34 more ticks. An error of 10 or less allows 100 and unlocks.
                        int limit = error <= tolerance ? 100 : Math.max(0, 92 - (error - tolerance) * 3);
                        if (progress() < limit) values.m_8050_(0, Math.min(limit, progress() + 2));
                        else if (limit < 100) {
                            values.m_8050_(1, stress() + 3);
                            if (stress() >= 100) { held.m_41622_(1, server, p -> p.m_21190_(hand)); values.m_8050_(2, 2); }
                        }
                        if (progress() >= 100) values.m_8050_(2, WorldLocks.unlock(server, pos) ? 1 : 3);
                    }
                } else { pressure = 0; values.m_8050_(0, Math.max(0, progress() - 4)); values.m_8050_(1, Math.max(0, stress() - 1)); }
            }
        }
        // notified makes the message and sound happen only once per session.
        if (actor instanceof ServerPlayer server && values.m_6413_(2) != 0 && !notified) {
            notified = true;
            String key = switch (values.m_6413_(2)) { case 1 -> "lock.lastdays.opened"; case 2 -> "lock.lastdays.broken"; default -> "lock.lastdays.interrupted"; };
            server.m_5661_(Component.m_237115_(key), true);
            if (values.m_6413_(2) == 1) server.m_284548_().m_5594_(null, pos, SoundEvents.f_12056_, SoundSource.BLOCKS, .6f, 1.2f);
        }
        super.m_38946_();
    }
}
