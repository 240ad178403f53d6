/*
 * Holds one player's survival state in memory: thirst, temperature, wetness, karma, bleeding,
 * fracture, infection, zombie-role counters, three progress sub-objects and an array of extra
 * equipment stacks. Most setters clamp their input to a fixed range, so callers can pass raw
 * values without checking bounds. save writes every field into one CompoundTag, and load reads it
 * back, clamping again and filling defaults for older or partial tags. copyFrom moves a whole
 * state between instances, and resetLife starts a fresh life that can keep karma and equipment.
 */
package com.torvatia.lastdays.player;

import com.torvatia.lastdays.registry.LDItems;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The story, factions and reputation objects are final, and resets and copies change their
 * contents in place, so references returned by the accessors stay valid.
 */
public final class LastDaysPlayerData {
    private final com.torvatia.lastdays.gameplay.StoryProgress story =
            new com.torvatia.lastdays.gameplay.StoryProgress();

    public com.torvatia.lastdays.gameplay.StoryProgress story() {
        return story;
    }

    private final com.torvatia.lastdays.gameplay.FactionProgress factions =
            new com.torvatia.lastdays.gameplay.FactionProgress();
    private int thirst;
    private int temperature;
    private int wetness;
    private int karma;
    /**
     * save writes this as DataVersion; load only compares the stored value against 4 to decide
     * whether to read temperature.
     */
    public static final int DATA_VERSION = 18;

    public com.torvatia.lastdays.gameplay.FactionProgress factions() {
        return factions;
    }

    public int wetness() {
        return wetness;
    }

    /**
     * Clamped to 0..100, so setWetness(130) stores 100 and setWetness(-5) stores 0.
     */
    public void setWetness(int value) {
        wetness = Math.max(0, Math.min(100, value));
    }

    private boolean zombieRole;
    private int zombieEnergy;
    private int pounceCooldown;
    private int roarCooldown;
    /**
     * Keeps insertion order and is capped at 64 entries by both markZombieMeal and load.
     */
    private final LinkedHashSet<UUID> zombieMeals = new LinkedHashSet<>();
    private int infectionTicks;
    private int infectionNotice;

    public boolean zombieRole() {
        return zombieRole;
    }

    public void setZombieRole(boolean value) {
        zombieRole = value;
    }

    public int zombieEnergy() {
        return zombieEnergy;
    }

    public void setZombieEnergy(int value) {
        zombieEnergy = Math.max(0, Math.min(12000, value));
    }

    public int pounceCooldown() {
        return pounceCooldown;
    }

    public void setPounceCooldown(int value) {
        pounceCooldown = Math.max(0, Math.min(160, value));
    }

    public int roarCooldown() {
        return roarCooldown;
    }

    public void setRoarCooldown(int value) {
        roarCooldown = Math.max(0, Math.min(400, value));
    }

    /**
     * Returns true only for a new victim while fewer than 64 are recorded. A repeated UUID, or any
     * UUID once the set is full, returns false and leaves the set unchanged, because the size
     * check short-circuits the add.
     */
    public boolean markZombieMeal(UUID victim) {
        return zombieMeals.size() < 64 && zombieMeals.add(victim);
    }

    public int infectionTicks() {
        return infectionTicks;
    }

    public void setInfectionTicks(int value) {
        infectionTicks = Math.max(0, Math.min(1728000, value));
    }

    public int infectionNotice() {
        return infectionNotice;
    }

    public void setInfectionNotice(int value) {
        infectionNotice = Math.max(0, Math.min(4, value));
    }

    private final com.torvatia.lastdays.gameplay.LifeReputation reputation =
            new com.torvatia.lastdays.gameplay.LifeReputation();

    public static final int MAX_THIRST = 10000;
    private int survivalTicks;
    private int bleeding;
    public static final int BLEEDING_DECAY_TICKS = 1_200;
    private int bleedingTicks;
    private int recoveryTicks;
    private int healingTicks;
    private boolean fractured;
    private int painReliefTicks;
    private boolean lifeInitialized;
    private int spawnGraceTicks;

    public com.torvatia.lastdays.gameplay.LifeReputation reputation() {
        return reputation;
    }

    public int recoveryTicks() {
        return recoveryTicks;
    }

    public int healingTicks() {
        return healingTicks;
    }

    /**
     * Arms a 40-tick healing window; tickHealing lowers it by one per call and stops at zero, and
     * clearHealing ends it at once.
     */
    public void healingPulse() {
        healingTicks = 40;
    }

    public void tickHealing() {
        if (healingTicks > 0) healingTicks--;
    }

    public void clearHealing() {
        healingTicks = 0;
    }

    public int spawnGraceTicks() {
        return spawnGraceTicks;
    }

    public void setSpawnGraceTicks(int value) {
        spawnGraceTicks = Math.max(0, Math.min(600, value));
    }

    public boolean lifeInitialized() {
        return lifeInitialized;
    }

    public void initializeLife() {
        lifeInitialized = true;
    }

    public int survivalTicks() {
        return survivalTicks;
    }

    /**
     * Wraps within 0..99: a counter of 99 becomes 0, so a value of 0 marks every hundredth call.
     */
    public void advanceSurvivalTick() {
        survivalTicks = (survivalTicks + 1) % 100;
    }

    public int bleeding() {
        return bleeding;
    }

    /**
     * The level is clamped to 0..3. The decay timer restarts only when the level changes or the
     * timer has run out, so setting the same level again keeps the remaining time. Example: at
     * level 2 with 500 ticks left, setBleeding(2) keeps 500, setBleeding(3) gives 1200, and
     * setBleeding(0) clears both.
     */
    public void setBleeding(int value) {
        int next = Math.max(0, Math.min(3, value));
        if (next == 0) {
            bleedingTicks = 0;
        } else if (next != bleeding || bleedingTicks <= 0) {
            bleedingTicks = BLEEDING_DECAY_TICKS;
        }
        bleeding = next;
    }

    public int bleedingTicks() {
        return bleedingTicks;
    }

    public void reopenBleeding() {
        setBleeding(bleeding + 1);
        // At level 3, setBleeding(4) clamps to the same level with time still left and would keep
        // the old timer; this line forces a full 1200 ticks at every level.
        bleedingTicks = BLEEDING_DECAY_TICKS;
    }

    public void advanceBleedingTick() {
        // Counts down only while bleeding. At zero the level drops by one, and because the level
        // changed, setBleeding restarts the timer, so level 3 takes 3 × 1200 calls to stop fully.
        if (bleeding > 0 && --bleedingTicks <= 0) {
            setBleeding(bleeding - 1);
        }
    }

    public void resetRecovery() {
        recoveryTicks = 0;
    }

    /**
     * Returns true on every 200th call and then restarts the count; resetRecovery also restarts it
     * from zero.
     */
    public boolean advanceRecovery(Vec3 position) {
        if (++recoveryTicks < 200) {
            return false;
        }
        recoveryTicks = 0;
        return true;
    }

    public boolean fractured() {
        return fractured;
    }

    public void setFractured(boolean value) {
        fractured = value;
    }

    public int painReliefTicks() {
        return painReliefTicks;
    }

    public void setPainReliefTicks(int value) {
        painReliefTicks = Math.max(0, value);
    }

    /**
     * Thirst goes through setThirst, so initialThirst is clamped to 0..MAX_THIRST. Every survival,
     * infection and zombie counter returns to zero, and reputation and factions are reset. Karma
     * is reset only when resetKarma is true, and the equipment array is cleared only when
     * keepEquipment is false. The story object is left untouched.
     */
    public void resetLife(int initialThirst, boolean resetKarma, boolean keepEquipment) {
        lifeInitialized = true;
        setThirst(initialThirst);
        temperature = 0;
        wetness = 0;
        spawnGraceTicks = 0;
        survivalTicks = 0;
        bleeding = 0;
        bleedingTicks = 0;
        resetRecovery();
        fractured = false;
        painReliefTicks = 0;
        if (resetKarma) karma = 0;
        reputation.reset();
        factions.reset();
        infectionTicks = 0;
        infectionNotice = 0;
        zombieRole = false;
        zombieEnergy = 0;
        pounceCooldown = 0;
        roarCooldown = 0;
        zombieMeals.clear();
        if (!keepEquipment) clearEquipment();
    }

    public void clearEquipment() {
        // Puts ItemStack.f_41583_ in every slot; the constructor and load use the same value for a
        // free slot.
        Arrays.fill(extraInventory, ItemStack.f_41583_);
    }

    /**
     * save and load carry a slot index as one byte masked to 0..255, so the round trip only holds
     * while this count stays at most 256.
     */
    public static final int EQUIPMENT_SLOT_COUNT = EquipmentSlotCatalog.slotCount();
    public static final int[] VISUAL_EQUIPMENT_SLOTS = EquipmentSlotCatalog.visualSlots();

    private final ItemStack[] extraInventory = new ItemStack[EQUIPMENT_SLOT_COUNT];

    /**
     * Fills every slot so that no entry starts out null.
     */
    public LastDaysPlayerData() {
        for (int i = 0; i < extraInventory.length; i++) {
            extraInventory[i] = ItemStack.f_41583_;
        }
    }

    public int thirst() {
        return thirst;
    }

    public void setThirst(int thirst) {
        this.thirst = Math.max(0, Math.min(MAX_THIRST, thirst));
    }

    public void addThirst(int amount) {
        // Adds in long arithmetic so a large amount cannot wrap around int before clamping. For
        // example, 9000 plus Integer.MAX_VALUE is 2147492647 as a long, which clamps to 10000.
        setThirst((int) Math.max(0L, Math.min((long) MAX_THIRST, (long) thirst + amount)));
    }

    public void subtractThirst(int amount) {
        setThirst(thirst - amount);
    }

    public int temperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = Math.max(-1000, Math.min(1000, temperature));
    }

    public int karma() {
        return karma;
    }

    public void setKarma(int karma) {
        this.karma = Math.max(-100, Math.min(100, karma));
    }

    /**
     * Has no range check beyond the array's own, so a slot outside 0..EQUIPMENT_SLOT_COUNT-1
     * throws ArrayIndexOutOfBoundsException, here and in setExtraStack.
     */
    public ItemStack getExtraStack(int slot) {
        return extraInventory[slot];
    }

    public void setExtraStack(int slot, ItemStack stack) {
        extraInventory[slot] = stack;
    }

    /**
     * Sub-objects are moved through a save/load round trip. Primitive fields are assigned without
     * re-clamping, and the recovery counter is reset instead of copied. Each equipment slot takes
     * the result of m_41777_ on the other instance's stack.
     */
    public void copyFrom(LastDaysPlayerData other) {
        story.load(other.story.save());
        factions.load(other.factions.save());
        zombieRole = other.zombieRole;
        zombieEnergy = other.zombieEnergy;
        pounceCooldown = other.pounceCooldown;
        roarCooldown = other.roarCooldown;
        zombieMeals.clear();
        zombieMeals.addAll(other.zombieMeals);
        lifeInitialized = other.lifeInitialized;
        spawnGraceTicks = other.spawnGraceTicks;
        thirst = other.thirst;
        temperature = other.temperature;
        wetness = other.wetness;
        karma = other.karma;
        reputation.load(other.reputation.save());
        infectionTicks = other.infectionTicks;
        infectionNotice = other.infectionNotice;
        survivalTicks = other.survivalTicks;
        bleeding = other.bleeding;
        bleedingTicks = other.bleedingTicks;
        resetRecovery();
        fractured = other.fractured;
        painReliefTicks = other.painReliefTicks;
        for (int i = 0; i < extraInventory.length; i++) {
            extraInventory[i] = other.extraInventory[i].m_41777_();
        }
    }

    /**
     * Key spelling, including the lower-case thirst, temperature, karma and extraInventory, must
     * match what load reads, or those values are lost.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("DataVersion", DATA_VERSION);
        tag.m_128379_("ZombieRole", zombieRole);
        tag.m_128405_("ZombieEnergy", zombieEnergy);
        tag.m_128405_("ZombiePounce", pounceCooldown);
        tag.m_128405_("ZombieRoar", roarCooldown);
        ListTag meals = new ListTag();
        zombieMeals.forEach(id -> meals.add(StringTag.m_129297_(id.toString())));
        tag.m_128365_("ZombieMeals", meals);
        tag.m_128365_("Story", story.save());
        tag.m_128365_("Factions", factions.save());
        tag.m_128379_("LifeInitialized", lifeInitialized);
        tag.m_128405_("SpawnGraceTicks", spawnGraceTicks);
        tag.m_128405_("SurvivalTicks", survivalTicks);
        tag.m_128405_("Bleeding", bleeding);
        tag.m_128405_("BleedingTicks", bleedingTicks);
        tag.m_128379_("Fractured", fractured);
        tag.m_128405_("PainReliefTicks", painReliefTicks);
        tag.m_128405_("thirst", thirst);
        tag.m_128405_("temperature", temperature);
        tag.m_128405_("Wetness", wetness);
        tag.m_128405_("karma", karma);
        tag.m_128365_("Reputation", reputation.save());
        tag.m_128405_("InfectionTicks", infectionTicks);
        tag.m_128405_("InfectionNotice", infectionNotice);
        // Only occupied slots are written, each as a compound that carries its slot index as a
        // byte. Empty slots are simply absent, and load restores them as free.
        ListTag inventory = new ListTag();
        for (int i = 0; i < extraInventory.length; i++) {
            if (extraInventory[i].m_41619_()) continue;
            CompoundTag stackTag = new CompoundTag();
            stackTag.m_128344_("slot", (byte) i);
            extraInventory[i].m_41739_(stackTag);
            inventory.add(stackTag);
        }
        tag.m_128365_("extraInventory", inventory);
        return tag;
    }

    public void load(CompoundTag tag) {
        // Sub-objects load first from their nested tags. Scalar fields then go through the
        // clamping setters where one exists, so out-of-range stored values are pulled back into
        // range.
        story.load(tag.m_128469_("Story"));
        factions.load(tag.m_128469_("Factions"));
        zombieRole = tag.m_128471_("ZombieRole");
        setZombieEnergy(tag.m_128451_("ZombieEnergy"));
        setPounceCooldown(tag.m_128451_("ZombiePounce"));
        setRoarCooldown(tag.m_128451_("ZombieRoar"));
        zombieMeals.clear();
        // Reads a list of string tags (type 8), keeps at most the first 64 entries, and skips any
        // string that UUID.fromString rejects instead of failing the whole load.
        ListTag meals = tag.m_128437_("ZombieMeals", 8);
        for (int i = 0; i < Math.min(64, meals.size()); i++) {
            try {
                zombieMeals.add(UUID.fromString(meals.m_128778_(i)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        setSpawnGraceTicks(tag.m_128451_("SpawnGraceTicks"));
        // Uses the stored flag when the key exists. Without it, a life counts as initialized if
        // thirst or extraInventory was saved.
        lifeInitialized = tag.m_128441_("LifeInitialized")
                ? tag.m_128471_("LifeInitialized")
                : tag.m_128441_("thirst") || tag.m_128441_("extraInventory");
        setThirst(tag.m_128451_("thirst"));
        // floorMod keeps the counter in 0..99 even for bad data: -3 becomes 97 and 250 becomes 50.
        survivalTicks = Math.floorMod(tag.m_128451_("SurvivalTicks"), 100);
        setBleeding(tag.m_128451_("Bleeding"));
        // Overrides the timer that setBleeding just chose. It is 0 when not bleeding; otherwise it
        // is the stored value clamped to 1..1200, or a full 1200 when no key exists. The floor of
        // 1 stops a bleeding level from loading with an expired timer.
        bleedingTicks = bleeding == 0
                ? 0
                : tag.m_128441_("BleedingTicks") ? Math.max(1, Math.min(BLEEDING_DECAY_TICKS, tag.m_128451_("BleedingTicks"))) : BLEEDING_DECAY_TICKS;
        resetRecovery();
        fractured = tag.m_128471_("Fractured");
        setPainReliefTicks(tag.m_128451_("PainReliefTicks"));
        // Temperature is read only when DataVersion is at least 4; older tags start at 0.
        setTemperature(tag.m_128451_("DataVersion") >= 4 ? tag.m_128451_("temperature") : 0);
        setWetness(tag.m_128451_("Wetness"));
        setKarma(tag.m_128451_("karma"));
        reputation.load(tag.m_128469_("Reputation"));
        setInfectionTicks(tag.m_128451_("InfectionTicks"));
        setInfectionNotice(tag.m_128451_("InfectionNotice"));
        // All slots are cleared first, so any slot missing from the list ends up free instead of
        // keeping its earlier stack.
        for (int i = 0; i < extraInventory.length; i++) {
            extraInventory[i] = ItemStack.f_41583_;
        }
        // Type 10 selects compound entries. The & 255 turns the signed stored byte back into
        // 0..255, so slot 200, saved as byte -56, loads as 200.
        ListTag inventory = tag.m_128437_("extraInventory", 10);
        for (int i = 0; i < inventory.size(); i++) {
            CompoundTag stackTag = inventory.m_128728_(i);
            int slot = stackTag.m_128445_("slot") & 255;
            if (slot >= 0 && slot < extraInventory.length) {
                extraInventory[slot] = ItemStack.m_41712_(stackTag);
            }
        }
        // Move a clock stored in slot 10 into the empty watch slot 6
        if (extraInventory[6].m_41619_()
                && extraInventory[10].m_150930_(LDItems.ITEMS_BY_NAME.get("item_clock").get())) {
            // Runs only when the watch slot is empty, so a stack already in slot 6 is never
            // overwritten.
            extraInventory[6] = extraInventory[10];
            extraInventory[10] = ItemStack.f_41583_;
        }
    }
}
