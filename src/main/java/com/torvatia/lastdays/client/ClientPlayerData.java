/*
 * Client-side mirror of the local player's Last Days state, plus per-player clothing and
 * zombie-look data for each player the client has been told about. Network handlers call the
 * update methods, which overwrite static fields and clamp a few ranges; renderers and screens read
 * the values back through the getters. The local player's equipment is stored twice: in fixed
 * arrays read by slot, and in the per-UUID maps used to render any player. updateZombie and
 * updateRules also pass their values on, to the local player's capability and to LastDaysRules.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ClientPlayerData {
    private ClientPlayerData() {}

    private static int thirst;
    private static int temperature;
    private static int karma;
    private static boolean zombieRole;
    private static int zombieEnergy;
    private static int pounceCooldown;
    private static int roarCooldown;
    /**
     * Per-player flag for drawing a player as a zombie; a player that was never reported reads as
     * false.
     */
    private static final java.util.Map<UUID, Boolean> ZOMBIE_VISUALS = new java.util.HashMap<>();
    private static boolean enabled;
    private static boolean thirstEnabled;
    private static boolean destructionAllowed;
    private static boolean buildingAllowed;
    private static boolean pvpAllowed;
    private static int spawnGraceTicks;
    private static int wetness;
    private static int bleeding;
    private static boolean fractured;
    private static int painReliefTicks;
    private static int recoveryTicks;
    private static int healingTicks;
    private static int infectionTicks;
    private static int reputationExperience;
    public static final int ACCESSORY_CLOCK = 0;
    public static final int ACCESSORY_RADIO = 1;
    public static final int ACCESSORY_FLASK = 2;
    public static final int ACCESSORY_SHOVEL = 3;
    public static final int ACCESSORY_HOLSTERED_PISTOL = 4;
    public static final int ACCESSORY_BACK_WEAPON = 5;
    public static final int ACCESSORY_GRENADE_LEFT = 6;
    public static final int ACCESSORY_GRENADE_RIGHT = 7;
    public static final int ACCESSORY_SLOT_COUNT = 8;
    /**
     * The local player's stacks by slot, filled with empty stacks at class load so reads never see
     * null before the first update.
     */
    private static final ItemStack[] EQUIPMENT = new ItemStack[LastDaysPlayerData.EQUIPMENT_SLOT_COUNT];
    private static final ItemStack[] ACCESSORIES = new ItemStack[ACCESSORY_SLOT_COUNT];
    /**
     * Equipment and accessory arrays keyed by player UUID, one entry per player passed to
     * updateEquipment and read by the Player overloads below.
     */
    private static final Map<UUID, ItemStack[]> EQUIPMENT_BY_PLAYER = new HashMap<>();
    private static final Map<UUID, ItemStack[]> ACCESSORIES_BY_PLAYER = new HashMap<>();

    static {
        for (int i = 0; i < EQUIPMENT.length; i++) EQUIPMENT[i] = ItemStack.f_41583_;
        for (int i = 0; i < ACCESSORIES.length; i++) ACCESSORIES[i] = ItemStack.f_41583_;
    }

    public static void updateLocalStats(int thirstPercent, int temperatureCelsius, int karmaPoints) {
        thirst = thirstPercent; temperature = temperatureCelsius; karma = karmaPoints;
    }

    /**
     * Precondition: equipmentStacks has at least EQUIPMENT_SLOT_COUNT entries and loadoutStacks at
     * least ACCESSORY_SLOT_COUNT, otherwise the copy loops throw; extra entries are ignored.
     */
    public static void updateEquipment(UUID playerId, ItemStack[] equipmentStacks, ItemStack[] loadoutStacks) {
        Player localPlayer = Minecraft.m_91087_().f_91074_;
        // Only the local player's data also goes into the fixed arrays; every player, the local
        // one included, gets new arrays in the maps.
        if (localPlayer != null && localPlayer.m_20148_().equals(playerId)) {
            for (int i = 0; i < EQUIPMENT.length; i++) EQUIPMENT[i] = equipmentStacks[i].m_41777_();
            for (int i = 0; i < ACCESSORIES.length; i++) ACCESSORIES[i] = loadoutStacks[i].m_41777_();
        }
        // A new array on each call replaces the map entry instead of writing into an array stored
        // earlier.
        ItemStack[] clientEquipment = new ItemStack[LastDaysPlayerData.EQUIPMENT_SLOT_COUNT];
        for (int i = 0; i < clientEquipment.length; i++) clientEquipment[i] = equipmentStacks[i].m_41777_();
        EQUIPMENT_BY_PLAYER.put(playerId, clientEquipment);
        ItemStack[] clientLoadout = new ItemStack[ACCESSORY_SLOT_COUNT];
        for (int i = 0; i < clientLoadout.length; i++) clientLoadout[i] = loadoutStacks[i].m_41777_();
        ACCESSORIES_BY_PLAYER.put(playerId, clientLoadout);
    }
    public static void removePreviewEquipment(UUID player) {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        // The local player's entries cannot be removed here; for any other UUID both map entries
        // are dropped, and an unknown UUID changes nothing.
        if (local != null && local.m_20148_().equals(player)) throw new IllegalArgumentException("Cannot remove live player equipment");
        EQUIPMENT_BY_PLAYER.remove(player);
        ACCESSORIES_BY_PLAYER.remove(player);
    }

    public static void updateZombie(boolean zombie, int energy, int pounce, int roar) {
        zombieRole = zombie; zombieEnergy = energy; pounceCooldown = pounce; roarCooldown = roar;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // The values are also written into the player capability so that code reading it on the
        // client matches these getters; this step is skipped while no local player exists.
        if (player != null) player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> {
            data.setZombieRole(zombie); data.setZombieEnergy(energy); data.setPounceCooldown(pounce); data.setRoarCooldown(roar);
        });
    }

    public static boolean zombieRole() { return zombieRole; }
    public static int zombieEnergy() { return zombieEnergy; }
    public static int pounceCooldown() { return pounceCooldown; }
    public static int roarCooldown() { return roarCooldown; }

    public static void updateZombieVisual(UUID player, boolean zombie) {
        ZOMBIE_VISUALS.put(player, zombie);
    }

    public static boolean zombieVisual(UUID player) {
        return ZOMBIE_VISUALS.getOrDefault(player, false);
    }

    /**
     * Besides forgetting every player's zombie look, this resets the local zombie state and
     * recovery progress to zero through the update methods, so the capability is reset as well.
     */
    public static void clearZombieVisuals() {
        ZOMBIE_VISUALS.clear();
        updateZombie(false, 0, 0, 0);
        updateRecovery(0, 0);
    }

    public static void updateRules(boolean lastDaysEnabled, boolean survivalStatsEnabled,
                                   boolean playerDestructionEnabled, boolean buildingEnabled,
                                   boolean pvpEnabled) {
        // LastDaysRules receives only the enabled flag; the other four flags are kept only here.
        LastDaysRules.updateClientMode(lastDaysEnabled);
        enabled = lastDaysEnabled;
        thirstEnabled = survivalStatsEnabled;
        destructionAllowed = playerDestructionEnabled;
        buildingAllowed = buildingEnabled;
        pvpAllowed = pvpEnabled;
    }

    public static boolean enabled() { return enabled; }
    public static boolean thirstEnabled() { return thirstEnabled; }
    public static boolean destructionAllowed() { return destructionAllowed; }
    public static boolean buildingAllowed() { return buildingAllowed; }
    public static boolean pvpAllowed() { return pvpAllowed; }

    public static void updateSpawnGrace(int ticks) { spawnGraceTicks = ticks; }
    public static int spawnGraceTicks() { return spawnGraceTicks; }

    public static void updateWetness(int percent) { wetness = percent; }
    public static int wetness() { return wetness; }

    public static void updateTrauma(int bleedingLevel, boolean legFracture, int reliefTicks) {
        bleeding = bleedingLevel; fractured = legFracture; painReliefTicks = reliefTicks;
    }
    public static int bleeding() { return bleeding; }
    public static boolean fractured() { return fractured; }
    public static int painReliefTicks() { return painReliefTicks; }

    public static void updateRecovery(int recoveryProgress, int healingProgress) {
        // Clamped to 0..199 and 0..40, so updateRecovery(250, -5) stores 199 and 0.
        recoveryTicks = Math.max(0, Math.min(199, recoveryProgress));
        healingTicks = Math.max(0, Math.min(40, healingProgress));
    }
    public static int recoveryTicks() { return recoveryTicks; }
    public static int healingTicks() { return healingTicks; }

    public static void updateInfection(int infectionProgress) {
        // Clamped to 0..1728000: 2000000 is stored as 1728000, and negative values as 0.
        infectionTicks = Math.max(0, Math.min(1728000,
                infectionProgress));
    }
    public static int infectionTicks() { return infectionTicks; }

    public static void updateReputation(int experience) {
        // Clamped to 0..1000000, so negative experience reads back as 0.
        reputationExperience = Math.max(0, Math.min(1000000, experience));
    }
    public static int reputationExperience() { return reputationExperience; }

    public static int thirst() { return thirst; }
    public static int temperature() { return temperature; }
    public static int karma() { return karma; }
    /**
     * Reads the local array with no bounds check, so slot must be 0..EQUIPMENT_SLOT_COUNT-1 or the
     * call throws.
     */
    public static ItemStack equipment(int slot) { return EQUIPMENT[slot]; }

    public static ItemStack equipment(Player player, int slot) {
        // Looks up by UUID; an unreported player or an out-of-range slot yields the empty stack
        // instead of throwing.
        ItemStack[] stacks = EQUIPMENT_BY_PLAYER.get(player.m_20148_());
        return stacks != null && slot >= 0 && slot < stacks.length ? stacks[slot] : ItemStack.f_41583_;
    }

    public static ItemStack accessory(Player player, int slot) {
        ItemStack[] stacks = ACCESSORIES_BY_PLAYER.get(player.m_20148_());
        return stacks != null && slot >= 0 && slot < stacks.length ? stacks[slot] : ItemStack.f_41583_;
    }
}
