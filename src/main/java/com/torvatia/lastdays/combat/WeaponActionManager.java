/*
 * Keeps per-player server-side weapon input state (trigger held, aiming, and the NBT id of the
 * weapon that owns the current action) in a map keyed by player UUID. handleInput records the
 * trigger and aim flags and sends fire, reload, unload and full-unload to WeaponItem and
 * WeaponMechanics, after giving AkimboActions the first chance at the input. onPlayerTick then
 * advances busy magazine actions and fires again while the trigger stays down. A stack with a
 * different id cancels the earlier weapon's action, and clear drops the state and cancels busy
 * actions across the inventory on logout, respawn, dimension change and death.
 */
package com.torvatia.lastdays.combat;

import com.torvatia.lastdays.gameplay.ZombieRole;
import com.torvatia.lastdays.item.WeaponItem;
import com.torvatia.lastdays.network.WeaponInputPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class WeaponActionManager {
  /**
   * handleInput creates an entry on the first accepted weapon input; clear and akimbo input remove
   * it. onPlayerTick never creates one, so a player without an entry is skipped there.
   */
  private static final Map<UUID, State> STATES = new HashMap<>();

  private WeaponActionManager() {}

  // Actions: 0 fire, 1 aim, 2 reload, 3 unload, 4 full unload.
  public static void handleInput(ServerPlayer player, byte action, boolean pressed) {
    // While ZombieRole.active holds, every input is dropped and clear resets any weapon state and
    // busy inventory actions.
    if (ZombieRole.active(player)) {
      clear(player);
    } else if (AkimboActions.input(player, action, pressed)) {
      State paired = STATES.remove(player.m_20148_());
      if (paired != null) {
        paired.triggerDown = false;
        paired.aiming = false;
      }
    } else if (action != WeaponInputPacket.FIRE
        && action != WeaponInputPacket.AIM
        && action != WeaponInputPacket.RELOAD
        && action != WeaponInputPacket.UNLOAD
        && action != WeaponInputPacket.FULL_UNLOAD) return;
    else {
      // The stack from m_21205_ must be a WeaponItem and the player must pass the m_6084_ and
      // m_5833_ checks; otherwise clear runs, which also cancels busy actions anywhere in the
      // inventory.
      ItemStack stack = player.m_21205_();
      if (!(stack.m_41720_() instanceof WeaponItem weaponItem)
          || !player.m_6084_()
          || player.m_5833_()) {
        clear(player);
      } else {
        State state = STATES.computeIfAbsent(player.m_20148_(), ignored -> new State());
        // ensureId gives the stack a lasting id. If it differs from the tracked id, the previous
        // weapon's action is cancelled and its flags reset before the new id is adopted. A stack
        // without these mechanics releases any tracked weapon, which leaves weaponId null.
        if (WeaponMagazineState.handlesActions(stack)) {
          UUID id = WeaponMagazineState.ensureId(stack);
          if (state.weaponId != null && !state.weaponId.equals(id)) clearPreviousAction(player, state);
          state.weaponId = id;
        } else if (state.weaponId != null) clearPreviousAction(player, state);
        switch (action) {
          case WeaponInputPacket.FIRE -> {
            // triggerDown persists across ticks: a press fires once here, and onPlayerTick keeps
            // calling tryFire each tick until the release sets it false.
            state.triggerDown = pressed;
            if (pressed) weaponItem.tryFire(player, stack);
          }
          case WeaponInputPacket.AIM -> state.aiming = pressed;
          case WeaponInputPacket.RELOAD -> {
            if (pressed) {
              // Reload acts as a toggle: pressing it while a magazine action is in progress
              // cancels that action instead of starting a reload.
              if (WeaponMagazineState.handlesActions(stack) && WeaponMagazineState.busy(stack))
                WeaponMechanics.cancel(player, stack);
              else weaponItem.tryReload(player, stack);
            }
          }
          case WeaponInputPacket.UNLOAD -> {
            if (pressed) WeaponMechanics.unload(player, stack);
          }
          case WeaponInputPacket.FULL_UNLOAD -> {
            if (pressed) {
              // Both flags are dropped first so the tick handler stops firing during the full
              // unload.
              state.triggerDown = false;
              state.aiming = false;
              WeaponMechanics.fullUnload(player, stack);
            }
          }
          default -> {}
        }
      }
    }
  }

  /**
   * Aiming needs a stored aim flag with neither an akimbo pair nor a pistol-and-shield setup per
   * WeaponHands. It reads false while the m_21205_ stack is busy, e.g. mid-reload.
   */
  public static boolean isAiming(Player player) {
    State state = STATES.get(player.m_20148_());
    return !WeaponHands.akimbo(player)
        && !WeaponHands.shield(player)
        && state != null
        && state.aiming
        && !WeaponMagazineState.busy(player.m_21205_());
  }

  /**
   * AkimboActions state goes first, then the tracked weapon's action, then every inventory slot
   * whose stack is busy, so weapons no longer tracked are also stopped. A non-server Player only
   * loses its map and akimbo state.
   */
  public static void clear(Player player) {
    AkimboActions.clear(player);
    State state = STATES.remove(player.m_20148_());
    if (player instanceof ServerPlayer server) {
      if (state != null) clearPreviousAction(server, state);
      for (int slot = 0; slot < server.m_150109_().m_6643_(); slot++) {
        ItemStack stack = server.m_150109_().m_8020_(slot);
        if (WeaponMagazineState.handlesActions(stack) && WeaponMagazineState.busy(stack))
          WeaponMechanics.cancel(server, stack);
      }
    }
  }

  /**
   * A stack without an NBT id makes id return null, so it can only be owned through AkimboActions.
   */
  public static boolean ownsAction(ServerPlayer player, ItemStack weapon) {
    State state = STATES.get(player.m_20148_());
    return AkimboActions.owns(player, weapon)
        || state != null && state.weaponId != null
            && state.weaponId.equals(WeaponMagazineState.id(weapon));
  }

  /**
   * The id lives in the stack NBT and moves with it between slots, so every inventory stack
   * carrying it is cancelled, not only the held one. All three fields are then reset so the State
   * can be reused for the next weapon.
   */
  private static void clearPreviousAction(ServerPlayer player, State state) {
    if (state.weaponId != null) {
      for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
        ItemStack candidate = player.m_150109_().m_8020_(slot);
        if (WeaponMagazineState.handlesActions(candidate)
            && state.weaponId.equals(WeaponMagazineState.id(candidate)))
          WeaponMechanics.cancel(player, candidate);
      }
    }
    state.weaponId = null;
    state.triggerDown = false;
    state.aiming = false;
  }

  @SubscribeEvent
  public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
    // Runs once per tick, at the END phase only, and skips levels with f_46443_ set.
    if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) return;
    if (!(event.player instanceof ServerPlayer player)) return;
    State state = STATES.get(player.m_20148_());
    if (state == null) return;
    ItemStack stack = player.m_21205_();
    if (!(stack.m_41720_() instanceof WeaponItem weaponItem)
        || !player.m_6084_()
        || player.m_5833_()) {
      clear(player);
      return;
    }
    // A changed or missing id cancels the old action and ends this tick; the next handleInput
    // adopts the new stack.
    if (state.weaponId != null && !state.weaponId.equals(WeaponMagazineState.id(stack))) {
      clearPreviousAction(player, state);
      return;
    }
    if (WeaponMagazineState.handlesActions(stack) && WeaponMagazineState.busy(stack)) {
      // While busy, a true m_20142_ cancels the action and releases the trigger; otherwise the
      // action advances with the level's m_46467_ value as its clock.
      if (player.m_20142_()) {
        WeaponMechanics.cancel(player, stack);
        state.triggerDown = false;
      } else WeaponMechanics.advance(player, stack, player.m_284548_().m_46467_());
    }
    // Held-trigger fire: tryFire is tried every tick while triggerDown, even right after advancing
    // a busy action.
    if (state.triggerDown) weaponItem.tryFire(player, stack);
  }

  @SubscribeEvent
  public static void onAttackEntity(AttackEntityEvent event) {
    // Any entity attack is cancelled while the attacker's m_21205_ stack is a WeaponItem.
    if (event.getEntity().m_21205_().m_41720_() instanceof WeaponItem) event.setCanceled(true);
  }

  @SubscribeEvent
  public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
    clear(event.getEntity());
  }

  @SubscribeEvent
  public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
    clear(event.getEntity());
  }

  @SubscribeEvent
  public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
    clear(event.getEntity());
  }

  @SubscribeEvent
  public static void onDeath(LivingDeathEvent event) {
    if (event.getEntity() instanceof Player player) clear(player);
  }

  @SubscribeEvent
  public static void onToss(ItemTossEvent event) {
    // A tossed stack with magazine mechanics has its action cancelled through the thrower. The
    // stack comes from the item entity's m_32055_.
    if (event.getPlayer() instanceof ServerPlayer player
        && WeaponMagazineState.handlesActions(event.getEntity().m_32055_()))
      WeaponMechanics.cancel(player, event.getEntity().m_32055_());
  }

  private static final class State {
    private boolean triggerDown;
    private boolean aiming;
    private UUID weaponId;
  }
}
