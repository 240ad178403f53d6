/*
 * Runs a 27-slot container block that can be an ordinary chest or a world container, whose loot is
 * rolled from a table and rolled again after it has sat empty for long enough with no player near.
 * A world container can also hold site roles: a sewer marker, a fuel reserve, a vehicle bay or a
 * shelter plot. Each site mark only takes hold while the container is empty and has not rolled
 * loot yet. tickRefresh drives the container on the server: it hands off to laboratory, dungeon,
 * task, pasture, sewer and vehicle helpers, then runs the refill timer. State is written in
 * m_183515_ and read back in m_142466_, and on load some site data is dropped when the container
 * is not a world container.
 */
package com.torvatia.lastdays.block.entity;

import com.torvatia.lastdays.block.StorageBlock;
import com.torvatia.lastdays.gameplay.CampAccess;
import com.torvatia.lastdays.gameplay.CampData;
import com.torvatia.lastdays.gameplay.DungeonStores;
import com.torvatia.lastdays.gameplay.FoodSpoilage;
import com.torvatia.lastdays.gameplay.LaboratoryEncounters;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.LootRefreshBudget;
import com.torvatia.lastdays.gameplay.LootRefreshProfiles;
import com.torvatia.lastdays.gameplay.PastureHorses;
import com.torvatia.lastdays.gameplay.SewerEncounters;
import com.torvatia.lastdays.gameplay.ShelterPlot;
import com.torvatia.lastdays.gameplay.TaskSites;
import com.torvatia.lastdays.gameplay.VehicleBay;
import com.torvatia.lastdays.gameplay.VehicleSites;
import com.torvatia.lastdays.gameplay.WorldLocks;
import com.torvatia.lastdays.maintenance.GearCondition;
import com.torvatia.lastdays.menu.CampItemHandler;
import com.torvatia.lastdays.menu.StorageBlockMenu;
import com.torvatia.lastdays.registry.LDBlockEntityTypes;
import com.torvatia.lastdays.registry.LDItems;
import com.torvatia.lastdays.world.structure.SewerDungeonLayout;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootDataId;
import net.minecraft.world.level.storage.loot.LootDataType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.wrapper.InvWrapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StorageBlockEntity extends BlockEntity implements MenuProvider {
  /**
   * The save and load loops walk exactly this many slots, so changing it changes which Slot<i>
   * keys are written and read.
   */
  public static final int SLOT_COUNT = 27;

  /**
   * Client view culling uses only the block position unless the block entity supplies this box.
   * Use the bounds of the block's shape so parts reaching outside the 1-block cube are not culled.
   */
  @Override public AABB getRenderBoundingBox() {
    final BlockState state = m_58900_();
    final VoxelShape shape = state.m_60808_(m_58904_(), m_58899_());
    // An empty shape has no bounds, so the unit box at the block position is used; otherwise the
    // shape's bounds, which are local to the block, are shifted by the block position.
    return shape.m_83281_() ? new AABB(m_58899_())
        : shape.m_83215_().m_82338_(m_58899_());
  }

  /**
   * Keeps the UUIDs of players who have the container open in viewers, and tickRefresh holds off a
   * refill while that set is not empty.
   */
  private final SimpleContainer inventory = new SimpleContainer(SLOT_COUNT) {
    @Override public void m_5856_(final Player player) {
      viewers.add(player.m_20148_());
    }

    @Override public void m_5785_(final Player player) {
      viewers.remove(player.m_20148_());
    }

    @Override public void m_6596_() {
      super.m_6596_();
      // Each inventory change is passed on to the block entity before the empty mark is updated.
      StorageBlockEntity.this.m_6596_();
      // A looted world container remembers when it became empty; any item put back clears the mark.
      if (f_58857_ != null && !f_58857_.f_46443_ && worldContainer && lootGenerated) {
        // Example: a player takes the last item at tick 5000, so emptiedAt becomes 5000; putting
        // any item back sets it to -1, and tickRefresh restamps it on its next empty pass.
        emptiedAt = m_7983_() ? f_58857_.m_46467_() : -1L;
      }
    }
  };
  /**
   * The capability handler wraps this same inventory, so automation and menus see one set of
   * slots; invalidateCaps drops it.
   */
  private final LazyOptional<InvWrapper> itemHandler = LazyOptional.of(() -> new CampItemHandler(this, inventory));
  @Nullable private Component customName;
  private boolean lootGenerated;
  private boolean worldContainer;
  @Nullable private ShelterPlot shelterPlot;
  /** Sewer dungeon marker of this world container, if any. */
  @Nullable public SewerDungeonLayout.Marker sewerSite() {
    // Reads as null once worldContainer is false, even if the field still holds a marker.
    return worldContainer ? sewerSite : null;
  }

  public void markSewerSite(final SewerDungeonLayout.Marker marker) {
    // Ignored unless this is an empty world container that has not rolled loot.
    if (worldContainer && !lootGenerated && inventory.m_7983_()) {
      sewerSite = marker;
      m_6596_();
    }
  }

  @Nullable private SewerDungeonLayout.Marker sewerSite;
  /**
   * Earliest tick for the next SewerEncounters.tick call; it is reset to 0 on load, so the first
   * tick after loading runs the check.
   */
  private long nextSewerCheck;

  /** World container that holds a fuel reserve instead of loot. */
  public boolean isFuelStation() {
    // Because worldContainer is part of the test, setLootGenerated turns the station off without
    // clearing fuelStation.
    return worldContainer && fuelStation;
  }

  public int stationFuel() {
    return isFuelStation() ? stationFuel : 0;
  }

  public void markFuelStation(final int fuel) {
    // A second mark is ignored while a station is already set, so the first fuel amount stands.
    if (worldContainer && !fuelStation && !lootGenerated && inventory.m_7983_()) {
      fuelStation = true;
      // Clamped to 0..100000; for example 250000 becomes 100000 and -5 becomes 0.
      stationFuel = Math.max(0, Math.min(100_000, fuel));
      setCustomName(Component.m_237113_("Запас топлива · канистрой ПКМ"));
      m_6596_();
    }
  }

  /** Take up to {@code wanted} fuel, returning what was actually available. */
  public int takeStationFuel(final int wanted) {
    // Example: with 300 fuel left, asking for 500 takes 300 and leaves 0, and a negative request
    // takes 0; an inactive station reports 0, so nothing is taken.
    final int taken = Math.min(stationFuel(), Math.max(0, wanted));
    stationFuel -= taken;
    m_6596_();
    return taken;
  }

  /** Removes the fuel station state. */
  public void clearFuelStation() {
    fuelStation = false;
    stationFuel = 0;
    m_6596_();
  }

  private boolean fuelStation;
  private int stationFuel;
  /** Vehicle bay this container spawns vehicles for, if any. */
  @Nullable public VehicleBay vehicleBay() {
    return vehicleBay;
  }

  public void clearVehicleBay() {
    vehicleBay = null;
    m_6596_();
  }

  /** Only an untouched, empty world container can become a vehicle bay. */
  public void markVehicleBay(final VehicleBay bay) {
    if (worldContainer && !lootGenerated && inventory.m_7983_()) {
      vehicleBay = bay;
      m_6596_();
    }
  }

  @Nullable private VehicleBay vehicleBay;
  /**
   * Earliest tick for the next VehicleSites.trySpawn call; spawn checks are 100 ticks apart and
   * restart at 0 after load.
   */
  private long nextVehicleCheck;
  /** The world container's own loot table, or {@code fallback} when none is set. */
  @Nullable public ResourceLocation lootTable(@Nullable final ResourceLocation fallback) {
    // Outside a world container the fallback always wins, even when a table is stored.
    return worldContainer && worldLootTable != null ? worldLootTable : fallback;
  }

  /** Marks an untouched, empty container as a world container with its own loot table. */
  public void markWorldContainer(final ResourceLocation table) {
    // Does not need worldContainer to be set already, because it sets both the flag and the table.
    if (!lootGenerated && inventory.m_7983_()) {
      worldContainer = true;
      worldLootTable = table;
      m_6596_();
    }
  }

  /** Only an untouched, empty world container anchored at this position takes the shelter plot. */
  public void markShelterPlot(final ShelterPlot plot) {
    // The plot's anchor must equal this entity's position, so a plot can only attach to the
    // container at its own anchor.
    if (worldContainer && !lootGenerated && inventory.m_7983_() && plot.anchor().equals(f_58858_)) {
      shelterPlot = plot;
      m_6596_();
    }
  }

  @Nullable private ResourceLocation worldLootTable;
  /** Shelter plot anchored at this container, if any. */
  @Nullable public ShelterPlot shelterPlot() {
    return shelterPlot;
  }

  public void clearShelterPlot() {
    shelterPlot = null;
    m_6596_();
  }
  /**
   * -1 means no empty time is recorded.
   */
  private long emptiedAt = -1L;
  /**
   * Last tick a player was near or the container was open; a refill waits at least 200 ticks after
   * it.
   */
  private long lastNearbyAt;
  /**
   * Number of refills so far; it feeds the jitter, so each cycle gets a different delay.
   */
  private long lootCycle;
  /**
   * Earliest tick for the next refill check.
   */
  private long nextCheck;
  /**
   * Not saved, and cleared on load.
   */
  private final Set<UUID> viewers = new HashSet<>();

  /** World containers refill their loot after being emptied, claimed shelters excepted. */
  public void markWorldContainer() {
    // Unlike markWorldContainer(table), this sets the flag with no checks and keeps the stored
    // table.
    worldContainer = true;
    m_6596_();
  }

  public boolean isWorldContainer() {
    return worldContainer;
  }

  public long lootCycle() {
    return lootCycle;
  }

  /**
   * Server tick for world containers: drives laboratory, dungeon, sewer and vehicle sites and
   * refills emptied loot, with the checks throttled so looted containers don't pay them each tick.
   */
  public void tickRefresh(final ServerLevel world) {
    // Laboratory containers are driven only by LaboratoryEncounters and never reach the refill
    // code.
    if (LaboratoryEncounters.marked(this)) {
      LaboratoryEncounters.tick(world, this);
      return;
    }
    // Dungeon containers get their own tick and a task check every 200 ticks, then stop before any
    // refill logic.
    DungeonStores.tick(world, this);
    if (DungeonStores.marked(this) && world.m_46467_() % 200L == 0L) TaskSites.observe(world, this);
    if (DungeonStores.marked(this)) return;
    // floorMod keeps the position offset in 0..199 even for a negative position value, so each
    // container observes tasks and pastures once every 200 ticks, on its own tick.
    if (world.m_46467_() % 200L == Math.floorMod(f_58858_.m_121878_(), 200)) {
      TaskSites.observe(world, this);
      PastureHorses.tick(world, this);
    }
    if (sewerSite() != null) {
      if (world.m_46467_() >= nextSewerCheck) {
        nextSewerCheck = world.m_46467_() + 20L;
        SewerEncounters.tick(world, this);
      }
      // When the marker's reward() is true the tick ends here, so the refill below never runs for
      // it.
      if (sewerSite.reward()) return;
    }
    if (vehicleBay != null && worldContainer && world.m_46467_() >= nextVehicleCheck) {
      nextVehicleCheck = world.m_46467_() + 100L;
      VehicleSites.trySpawn(world, this);
    }
    // A shelter plot that CampData reports as a shelter blocks refills.
    if (shelterPlot != null && CampData.get(world).shelter(world, f_58858_) != null) return;
    if (WorldLocks.cacheMarked(this) || LaboratoryEncounters.marked(this)) return;
    // Refill applies only to world containers that have already rolled loot, with the rules
    // enabled.
    if (!worldContainer || !lootGenerated || !LastDaysRules.enabled(world)) return;
    if (!(m_58900_().m_60734_() instanceof StorageBlock block) || lootTable(block.generatedLootTable()) == null) return;
    // Zero minutes means this table never refreshes.
    final int profileMinutes = LootRefreshProfiles.minutes(world, lootTable(block.generatedLootTable()));
    // Stops while anything is left in the container or before nextCheck is reached.
    if (profileMinutes == 0 || !inventory.m_7983_() || world.m_46467_() < nextCheck) return;
    // When the shared budget refuses, nextCheck is not advanced, so the container tries again on
    // the next tick.
    if (!LootRefreshBudget.take(world.m_7654_())) return;
    final long now = world.m_46467_();
    // Stagger the checks by position so loaded containers don't all run on the same tick.
    nextCheck = now + 20L + Math.floorMod(f_58858_.m_121878_(), 20);
    // An empty container with no mark, for example one loaded without EmptiedAt, starts its timer
    // now.
    if (emptiedAt < 0L) { emptiedAt = now; m_6596_(); }
    // Only refill while no player is within the loot radius and nobody has the container open.
    final int radius = LastDaysRules.bounded(world, LastDaysRules.LOOT_RADIUS, 8, 256);
    // Squared distances are compared; with radius 32 a player counts as near within a squared
    // distance of 1024 from the block. Players for whom m_5833_ is true are skipped.
    final boolean nearby = world.m_6907_().stream().anyMatch(p -> !p.m_5833_() && p.m_20238_(Vec3.m_82512_(f_58858_)) <= (double) radius * radius);
    // Being near resets lastNearbyAt, so the 200-tick grace period starts over once players leave.
    if (nearby || !viewers.isEmpty()) { lastNearbyAt = now; m_6596_(); return; }
    // Refresh interval plus a per-site, per-cycle jitter of up to a quarter of it.
    final long intervalTicks = profileMinutes * 1_200L;
    // Example: 30 minutes is 36000 ticks, so the jitter falls in 0..8999 and the refill comes
    // 36000 to 44999 ticks after emptiedAt. XOR with lootCycle times a constant changes the jitter
    // each cycle, and Math.max keeps the modulus at least 1.
    final long jitter = Math.floorMod(f_58858_.m_121878_() ^ (lootCycle * -7046029254386353131L), Math.max(1L, intervalTicks / 4L));
    if (now - emptiedAt < intervalTicks + jitter || now - lastNearbyAt < 200L) return;
    // Start a new loot cycle before rolling the table again.
    lootGenerated = false;
    lootCycle++;
    tryGenerateLoot(world, block.generatedLootTable());
    // If the roll filled nothing, the timer restarts from now; otherwise it waits until the
    // container is emptied again.
    emptiedAt = inventory.m_7983_() ? now : -1L;
    m_6596_();
  }

  public StorageBlockEntity(final BlockPos pos, final BlockState state) {
    super(LDBlockEntityTypes.STORAGE.get(), pos, state);
  }

  @Override public Component m_5446_() {
    if (customName != null) return customName;
    return Component.m_237115_(m_58900_().m_60734_().m_7705_());
  }

  public void setCustomName(final Component customName) {
    this.customName = customName;
  }

  /** Marks the container as already looted and no longer a world container. */
  public void setLootGenerated() {
    // Also clears the table and the sewer marker. The fuel station, vehicle bay and shelter plot
    // fields stay set, but the fuel and vehicle code treats them as off once worldContainer is
    // false.
    this.worldContainer = false;
    this.worldLootTable = null;
    this.sewerSite = null;
    this.lootGenerated = true;
    m_6596_();
  }

  public SimpleContainer inventory() {
    return inventory;
  }

  public void dropContents(final Level level, final BlockPos pos) {
    Containers.m_19002_(level, pos, inventory);
  }

  /** Puts the laboratory sample or antidote into the middle slot of an untouched, empty lab container. */
  public boolean seedLaboratory(final String dimension) {
    // Needs an empty, unrolled container that LaboratoryEncounters has marked, and a role that is
    // sample or antidote; any other case returns false, so tryGenerateLoot goes on to the loot
    // table.
    if (lootGenerated || !inventory.m_7983_() || !LaboratoryEncounters.marked(this)) return false;
    final String role = LaboratoryEncounters.role(this);
    if (!role.equals("sample") && !role.equals("antidote")) return false;
    final ItemStack item = new ItemStack(LDItems.ITEMS_BY_NAME.get(role.equals("sample") ? "lab_virus_sample" : "lab_antidote").get());
    // The item records the lab's origin position and the dimension name passed in.
    item.m_41784_().m_128356_("LaboratoryOrigin", LaboratoryEncounters.origin(this).m_121878_());
    item.m_41784_().m_128359_("LaboratoryDimension", dimension);
    lootGenerated = true;
    // Slot 13 is the middle of the 27 slots.
    inventory.m_6836_(13, item);
    m_6596_();
    return true;
  }

  public void tryGenerateLoot(final ServerLevel level, @Nullable final ResourceLocation lootTableId) {
    // SewerEncounters can refuse the roll, and then nothing is marked.
    if (!com.torvatia.lastdays.gameplay.SewerEncounters.canLoot(level, this)) return;
    final ResourceLocation table = lootTable(lootTableId);
    // A successful laboratory seed counts as this container's roll.
    if (lootGenerated || table == null || seedLaboratory(level.m_46472_().m_135782_().toString())) return;
    lootGenerated = true;
    final LootTable lootTable = level.m_7654_().m_278653_()
      .m_278667_(new LootDataId<>(LootDataType.f_278413_, table));
    final LootParams params = new LootParams.Builder(level)
      .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(f_58858_))
      .m_287235_(LootContextParamSets.f_81411_);
    // The table is rolled into the inventory with a seed taken from the level's random source.
    lootTable.m_287188_(inventory, params, level.f_46441_.m_188505_());
    com.torvatia.lastdays.gameplay.SewerEncounters.looted(level, this);
    // Every slot, empty ones included, is passed to the spoilage and gear stamps.
    for (int i = 0; i < SLOT_COUNT; i++) {
      FoodSpoilage.stamp(inventory.m_8020_(i), level);
      GearCondition.stampFound(inventory.m_8020_(i), level.f_46441_);
    }
    m_6596_();
  }

  @Override @Nullable public AbstractContainerMenu m_7208_(final int id, final Inventory playerInventory, final Player player) {
    // Returns null when CampAccess refuses, so no menu opens.
    return CampAccess.storage(this, player) ? new StorageBlockMenu(id, playerInventory, inventory, this) : null;
  }

  @Override protected void m_183515_(final CompoundTag tag) {
    super.m_183515_(tag);
    // Only non-empty slots are written; load clears the inventory first, so slots with no key come
    // back empty.
    for (int i = 0; i < SLOT_COUNT; i++) {
      final ItemStack stack = inventory.m_8020_(i);
      if (!stack.m_41619_()) tag.m_128365_("Slot" + i, stack.m_41739_(new CompoundTag()));
    }
    if (customName != null) tag.m_128359_("CustomName", Component.Serializer.m_130703_(customName));
    tag.m_128379_("LootGenerated", lootGenerated); tag.m_128379_("WorldContainer", worldContainer);
    if (shelterPlot != null) tag.m_128365_("ShelterPlot", shelterPlot.save());
    if (vehicleBay != null) tag.m_128365_("VehicleBay", vehicleBay.save());
    if (sewerSite() != null) tag.m_128365_("SewerSite", sewerSite.save());
    // Fuel is saved only for an active station.
    if (worldContainer && fuelStation) { tag.m_128379_("FuelStation", true); tag.m_128405_("StationFuel", stationFuel); }
    if (worldContainer && worldLootTable != null) tag.m_128359_("WorldLootTable", worldLootTable.toString());
    // nextCheck, nextSewerCheck, nextVehicleCheck and viewers are not saved.
    tag.m_128356_("EmptiedAt", emptiedAt); tag.m_128356_("LastNearbyAt", lastNearbyAt);
    tag.m_128356_("LootCycle", lootCycle);
  }

  @Override public void m_142466_(final CompoundTag tag) {
    super.m_142466_(tag);
    // Clearing first ensures that slots with no key come back empty.
    inventory.m_6211_();
    for (int i = 0; i < SLOT_COUNT; i++) if (tag.m_128441_("Slot" + i)) inventory.m_6836_(i, ItemStack.m_41712_(tag.m_128469_("Slot" + i)));
    if (tag.m_128441_("CustomName")) customName = Component.Serializer.m_130701_(tag.m_128461_("CustomName"));
    lootGenerated = tag.m_128471_("LootGenerated"); worldContainer = tag.m_128471_("WorldContainer");
    // Fuel, sewer and loot-table data are loaded only when worldContainer is true, while
    // vehicleBay and shelterPlot load either way.
    fuelStation = worldContainer && tag.m_128471_("FuelStation");
    stationFuel = fuelStation ? Math.max(0, Math.min(100_000, tag.m_128451_("StationFuel"))) : 0;
    vehicleBay = tag.m_128425_("VehicleBay", 10) ? VehicleBay.load(tag.m_128469_("VehicleBay"), f_58858_) : null;
    nextVehicleCheck = 0L;
    sewerSite = worldContainer && tag.m_128425_("SewerSite", 10) ? SewerDungeonLayout.Marker.load(tag.m_128469_("SewerSite"), f_58858_) : null;
    nextSewerCheck = 0L;
    shelterPlot = tag.m_128425_("ShelterPlot", 10) ? ShelterPlot.load(tag.m_128469_("ShelterPlot"), f_58858_) : null;
    worldLootTable = worldContainer && tag.m_128441_("WorldLootTable")
        ? ResourceLocation.m_135820_(tag.m_128461_("WorldLootTable")) : null;
    // A missing EmptiedAt loads as -1, so no timer is running.
    emptiedAt = tag.m_128441_("EmptiedAt") ? tag.m_128454_("EmptiedAt") : -1L;
    // A negative saved cycle is raised to 0, and nextCheck restarts at 0, so the first tick after
    // load checks at once.
    lastNearbyAt = tag.m_128454_("LastNearbyAt"); lootCycle = Math.max(0L, tag.m_128454_("LootCycle")); viewers.clear(); nextCheck = 0L;
  }

  @Override public void invalidateCaps() {
    super.invalidateCaps();
    // Invalidating the handler tells holders of the old optional to drop it.
    itemHandler.invalidate();
  }

  @NotNull @Override public <T> LazyOptional<T> getCapability(@NotNull final Capability<T> capability, @Nullable final Direction side) {
    // Every side, including null, gets the same handler.
    if (capability == ForgeCapabilities.ITEM_HANDLER) return itemHandler.cast();
    return super.getCapability(capability, side);
  }
}
