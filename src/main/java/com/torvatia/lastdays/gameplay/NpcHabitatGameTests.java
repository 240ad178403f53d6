/*
 * Game tests for NPC population around generated storage. They cover which loot-table labels count
 * as settlements and which kinds each admits, the bounded search for outlying supplies, the saved
 * neighbourhood lease that spaces out spawns, and real spawning from a placed house and from
 * military chests. Each world test snapshots the blocks, block-entity data, game rules and
 * territory data it touches, and puts them back in a finally block, so a failed require still
 * leaves the shared level as it was. The helper is told the test passed only after every check.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.world.structure.AbandonedHousePiece;
import com.torvatia.lastdays.world.structure.StructurePlacer;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class NpcHabitatGameTests {
  /**
   * Failing checks throw instead of going through the helper, so the message becomes the test
   * failure and any surrounding finally-block cleanup still runs.
   */
  private static void require(boolean value, String message) {
    if (!value) throw new IllegalStateException(message);
  }

  /**
   * Builds a detached wooden chest at the zero position that is never placed in a level. A null
   * table leaves it unmarked, which the habitat rules treat as non-generated storage.
   */
  private static StorageBlockEntity storage(String table) {
    var tile = new StorageBlockEntity(BlockPos.f_121853_,
        LDBlocks.BLOCKS_BY_NAME.get("block_wooden_chest").get().m_49966_());
    if (table != null) tile.markWorldContainer(ResourceLocation.parse("lastdays:storage/" + table));
    return tile;
  }

  /**
   * Seven chests are placed around a fake player. The search must return exactly those at offsets
   * 40, (-32, 0, 32) and 72. It must reject the one 10 away, the one 120 away, the unlabelled one
   * and the trash bin, and give that same answer on all 32 repeated calls.
   */
  @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100,
      m_177043_ = "lastdays_npc_supply_search")
  public static void loadedOutlyingSuppliesAreFoundWithoutRandomChunkLottery(
      GameTestHelper helper) {
    var world = helper.m_177100_();
    var fixture = helper.m_177449_(new BlockPos(514, 0, 0));
    var base = new BlockPos(fixture.m_123341_(), 180, fixture.m_123343_());
    var player = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "SupplySearch"));
    player.m_146884_(Vec3.m_82512_(base));
    var points = new BlockPos[] {base.m_122030_(40), base.m_7918_(-32, 0, 32), base.m_122030_(10),
        base.m_122025_(40), base.m_122020_(40), base.m_122030_(120), base.m_122030_(72)};
    var before = new HashMap<BlockPos, BlockState>();
    var tiles = new HashMap<BlockPos, CompoundTag>();
    // Serialised copy of the territory leases, taken before anything is recorded, so the finally
    // block can reinstate them.
    var leases = NpcTerritories.get(world).m_7176_(new CompoundTag());
    try {
      for (var pos : points) {
        // Shifting a block coordinate right by 4 gives its chunk index (x = 40 lies in chunk 2),
        // so each fixture chunk is loaded before its block is read or replaced.
        world.m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        before.put(pos, world.m_8055_(pos));
        // Existing block-entity data is saved before the chest overwrites it, and written back
        // after the original state is restored.
        if (world.m_7702_(pos) != null)
          tiles.put(pos, world.m_7702_(pos).m_187480_());
        world.m_7731_(pos, LDBlocks.BLOCKS_BY_NAME.get("block_wooden_chest").get()
            .m_49966_(), 2);
        var tile = (StorageBlockEntity) world.m_7702_(pos);
        if (!pos.equals(points[3])) // intentionally leave exactly one player-owned chest
          tile.markWorldContainer(ResourceLocation.parse(pos.equals(
              points[4]) ? "lastdays:storage/trash_bin" : "lastdays:storage/house"));
      }
      // points[2] is too near, points[5] too far, points[3] unlabelled and points[4] a trash bin,
      // so only these three qualify.
      var expected = Set.of(points[0], points[1], points[6]);
      for (int search = 0; search < 32; search++)
        require(new HashSet<>(NpcSpawning.suppliesNear(world, player)).equals(expected),
            "Bounded search missed a loaded habitat or accepted personal/incidental/near/far storage");
      // After a lease is recorded on one found site the search must come back empty, so that lease
      // also blocks the other two sites.
      NpcTerritories.get(world).record(points[0], world.m_46467_());
      require(NpcSpawning.suppliesNear(world, player).isEmpty(),
          "Search bypassed the neighbourhood respawn lease");
      helper.m_177412_();
    } finally {
      before.forEach((pos, state) -> world.m_7731_(pos, state, 2));
      tiles.forEach((pos, tag) -> {
        if (world.m_7702_(pos) != null) world.m_7702_(pos).m_142466_(tag);
      });
      // The earlier snapshot is loaded into a fresh object, flagged with m_77762_ and stored under
      // the saved-data name. This replaces the instance the search modified, so the lease recorded
      // above does not outlive the test.
      var disposable = NpcTerritories.load(leases);
      disposable.m_77762_();
      world.m_8895_().m_164855_("lastdays_npc_territories", disposable);
    }
  }

  /**
   * A real abandoned house is placed on a prepared floor 40 blocks from a watcher. With group size
   * 1, exactly one new survivor or bandit must appear one block above the house origin, holding a
   * weapon and wearing chest gear. A second population attempt must then be refused by the
   * neighbourhood cooldown.
   */
  @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 600,
      m_177043_ = "lastdays_npc_real_house_population")
  public static void realHousePopulationUsesFreeFloorAndRetainsEquippedLoot(
      GameTestHelper helper) {
    // The fixture is shifted 2048 blocks on both axes, far beyond the 96-block neighbourhood the
    // lease test checks.
    var spawnFixture = helper.m_177449_(new BlockPos(2, 2, 2)).m_7918_(2048, 0, 2048);
    var origin = new BlockPos(spawnFixture.m_123341_(), 180, spawnFixture.m_123343_());
    GameTestEntityChunks.runRegion(helper, origin, 12, 400, () -> {
      var world = helper.m_177100_();
      // Copy of the game rules taken before the preset and group size change; the finally block
      // assigns it back.
      var previous = LastDaysRules.rules(world).m_46202_();
      var territorySnapshot = NpcTerritories.get(world).m_7176_(new CompoundTag());
      var before = new HashMap<BlockPos, BlockState>();
      // UUIDs of NPCs already in the level, so the count check and the cleanup both consider only
      // NPCs this test spawned.
      var preexisting = new HashSet<UUID>();
      for (var entity : world.m_8583_())
        if (entity instanceof HumanNpc) preexisting.add(entity.m_20148_());
      try {
        LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
        LastDaysRules.rules(world).m_46170_(LastDaysRules.NPC_GROUP_SIZE).m_151489_(1, world.m_7654_());
        // The box spans x 0..6, y -1..5 and z 0..5 around the origin. The layer at y 179 becomes
        // the floor block and the layers above get the second state, giving the house a known
        // site.
        for (var scanned : BlockPos.m_121940_(origin.m_7918_(0, -1, 0), origin.m_7918_(6, 5, 5))) {
          // Copied before use as a map key, because the iterator hands out one reused mutable
          // position.
          var pos = scanned.m_7949_();
          before.put(pos, world.m_8055_(pos));
          world.m_7731_(pos, pos.m_123342_() == 179 ? Blocks.f_50069_.m_49966_()
              : Blocks.f_50016_.m_49966_(), 3);
        }
        // Seed 42 keeps the house layout identical on every run.
        require(new AbandonedHousePiece().place(new StructurePlacer(world, origin),
                RandomSource.m_216335_(42L)), "Production house refused supported fixture");

        var watcher = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "HouseNpcObserver"));
        watcher.m_143403_(GameType.SURVIVAL);
        watcher.m_146884_(Vec3.m_82539_(origin.m_122020_(40)));
        // Loads the twelve chunks spanned by x offsets -16..16 and z offsets 0..48, so the house
        // area is in memory when population searches it.
        for (int x = -1; x <= 1; x++)
          for (int z = 0; z <= 3; z++)
            world.m_46865_(origin.m_7918_(x * 16, 0, z * 16));
        require(NpcSpawning.populateNear(world, watcher),
            "Production house did not populate from actual safe floor");

        var spawned = new ArrayList<HumanNpc>();
        for (var entity : world.m_8583_())
          if (entity instanceof HumanNpc npc && !preexisting.contains(npc.m_20148_())) spawned.add(npc);
        require(spawned.size() == 1, "One-group setting was ignored");
        var npc = spawned.get(0);
        // The origin is at y 180, so a correct floor puts the NPC's feet at exactly 181.0.
        require(npc.m_20186_() == origin.m_123342_() + 1.0
                && (npc.kind() == HumanNpc.Kind.SURVIVOR || npc.kind() == HumanNpc.Kind.BANDIT),
            "Wrong floor or faction in civilian house");
        require(!npc.m_21205_().m_41619_() && !npc.m_6844_(EquipmentSlot.CHEST).m_41619_(),
            "Spawned NPC lacks synchronized actual weapon/outfit loot");
        require(!NpcSpawning.populateNear(world, watcher),
            "Same house bypassed neighbourhood cooldown");
        System.out.println("NPC_REAL_HOUSE floor=" + npc.m_20186_() + " kind=" + npc.kind()
            + " held=" + ForgeRegistries.ITEMS.getKey(npc.m_21205_().m_41720_()));
        // Checked for every preset, not only COOP.
        for (var preset : LastDaysRules.Preset.values())
          require(WorldSettings.presetSnapshot(preset).m_128451_("npcSpawnSeconds") == 40,
              "New preset did not use modestly faster NPC pulse");
        helper.m_177412_();
      } finally {
        // NPCs are collected into a list first and removed afterwards, rather than during the
        // entity iteration.
        var added = new ArrayList<HumanNpc>();
        for (var entity : world.m_8583_())
          if (entity instanceof HumanNpc npc && !preexisting.contains(npc.m_20148_())) added.add(npc);
        added.forEach(Entity::m_146870_);
        before.forEach((pos, state) -> world.m_7731_(pos, state, 3));
        NpcTerritories.get(world).restore(territorySnapshot);
        LastDaysRules.rules(world).m_46176_(previous, world.m_7654_());
      }
    });
  }

  /**
   * Samples each labelled table 1024 times with a fixed seed. Military kinds may appear only in
   * military tables, traders only in the food market and shelter cache, survivors everywhere
   * except military tables, and bandits everywhere. It then checks that a stored item and a
   * save/load round trip leave the result unchanged and that incidental or unknown tables are not
   * anchors. An unlabelled chest must only qualify after markWorldContainer with no table, and
   * then allow survivors but not military.
   */
  @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100,
      m_177043_ = "lastdays_npc_habitats")
  public static void rolesFollowGeneratedRoomAndNotChestContents(GameTestHelper helper) {
    var random = RandomSource.m_216335_(73483L);
    for (var table : new String[] {
        "house", "tools_utility", "medical", "bank_safe", "hunting", "metro_stash",
        "food_market", "shelter_cache", "police_station", "police_armory", "police_weapon_kits",
        "military", "military_armory", "military_weapon_kits"}) {
      var tile = storage(table);
      var observed = new HashSet<HumanNpc.Kind>();
      // 1024 seeded draws make it practically certain that every kind with positive weight shows
      // up at least once.
      for (int i = 0; i < 1024; i++) observed.add(NpcHabitats.choose(tile, random));
      require(!observed.contains(null), "Known supply has no habitat: " + table);
      boolean military = table.startsWith("military");
      boolean trader = table.equals("food_market") || table.equals("shelter_cache");
      require(observed.contains(HumanNpc.Kind.MILITARY) == military, "Military in wrong habitat: "
          + table);
      require(observed.contains(HumanNpc.Kind.TRADER) == trader, "Trader in wrong habitat: " + table);
      // Reads as: survivors are absent exactly when the table is military, and bandits are present
      // in every known table.
      require(!observed.contains(HumanNpc.Kind.SURVIVOR) == military
              && observed.contains(HumanNpc.Kind.BANDIT), "Missing civilian/raider role: " + table);
      tile.inventory().m_6836_(0, new ItemStack(Blocks.f_50493_)); // contents are loot, not ownership
      require(NpcHabitats.allows(HumanNpc.Kind.MILITARY, tile) == military,
          "Stored item changed habitat");
      // The reloaded chest starts unlabelled, so any habitat it reports must come from the first
      // chest's saved data.
      var reloaded = storage(null);
      reloaded.m_142466_(tile.m_187480_());
      require(NpcHabitats.allows(HumanNpc.Kind.MILITARY, reloaded) == military
          && NpcHabitats.isAnchor(reloaded), "Saved room purpose changed");
    }
    for (var table : new String[] {"trash_bin", "fridge", "luggage", "unknown"}) {
      require(!NpcHabitats.isAnchor(storage(table)) && NpcHabitats.choose(storage(table), random) == null,
          "Incidental/unknown container became a settlement");
    }
    var player = storage(null);
    player.inventory().m_6836_(0, new ItemStack(Blocks.f_50075_));
    require(!NpcHabitats.isAnchor(player), "Player chest became a population source");
    player.markWorldContainer();
    require(NpcHabitats.allows(HumanNpc.Kind.SURVIVOR, player) && !NpcHabitats.allows(
        HumanNpc.Kind.MILITARY, player), "Old generated house lost its fallback");
    helper.m_177412_();
  }

  /**
   * Uses an in-memory lease store with no level involved. A recorded site must survive
   * serialisation, block positions up to 96 blocks away at any height, and leave 97 free. It must
   * expire exactly 72000 ticks later and stay blocked under a longer interval or a clock moved
   * back, and old history must be pruned by a far-later record.
   */
  @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100,
      m_177043_ = "lastdays_npc_territories")
  public static void neighbourhoodLeaseSurvivesSaveBoundariesAndSettings(GameTestHelper helper) {
    var data = new NpcTerritories();
    var site = new BlockPos(-1, 80, -1);
    var tick = 500000L;
    require(data.ready(site, tick, 60), "New neighbourhood was occupied");
    data.record(site, tick);
    data = NpcTerritories.load(data.m_7176_(new CompoundTag())); // server stop/start
    for (var nearby : new BlockPos[] {site, site.m_7918_(96, 0, 0), site.m_7918_(-96, 0, 0),
        site.m_7918_(0, 90, 96), site.m_7918_(60, -100, 60)})
      require(!data.ready(nearby, tick + 60L, 60),
          "Neighbouring container/height bypassed saved lease: " + nearby);
    require(data.ready(site.m_7918_(97, 0, 0), tick + 60L, 60),
        "Independent neighbourhood was blocked");
    // Sixty minutes is 60 × 60 × 20 = 72000 ticks, so the lease is still active one tick before
    // that boundary and released on it.
    require(!data.ready(site, tick + 72000L - 1L, 60) && data.ready(site, tick + 72000L, 60),
        "Lease expired at wrong time");
    // Under 120 minutes the same record needs 144000 ticks, so it still blocks at 72000.
    require(!data.ready(site, tick + 72000L, 120), "Longer administrator interval lost saved history");
    require(!data.ready(site, tick - 1L, 60), "Clock rollback bypassed lease");
    data.record(site.m_7918_(1000, 0, 1000), tick + 1729200L);
    // List type 10 selects compound entries; after pruning, only the new far site may remain.
    require(data.m_7176_(new CompoundTag()).m_128437_("Sites", 10).size() == 1,
        "Expired neighbourhood history was never pruned");
    for (var preset : LastDaysRules.Preset.values())
      require(WorldSettings.presetSnapshot(preset).m_128451_("npcSiteMinutes") == 60,
          "Preset omitted site interval");
    helper.m_177412_();
  }

  @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 400,
      m_177043_ = "lastdays_npc_habitat_spawn")
  public static void actualSpawnTwoAnchorsAndOccupiedPatrolSite(GameTestHelper helper) {
    var origin = helper.m_177449_(new BlockPos(2, 2, 2));
    GameTestEntityChunks.runRegion(helper, origin, 48, 300, () -> spawn(helper, origin));
  }

  /**
   * Two fake players stand beyond a wall from two military-labelled chests 12 blocks apart. A
   * trader request must fail without taking the lease, and a military request must spawn one guard
   * that will not pick the chest once it is relabelled as a house. A living guard must keep its
   * site after the leases are rolled back, and one city tick must renew it. The neighbouring chest
   * must then be refused to the second player, and a far lookup must not load chunks.
   */
  private static void spawn(GameTestHelper helper, BlockPos origin) {
    var world = helper.m_177100_();
    var previous = LastDaysRules.rules(world).m_46202_();
    var territories = NpcTerritories.get(world);
    var territorySnapshot = territories.m_7176_(new CompoundTag());
    var before = new HashMap<BlockPos, BlockState>();
    var tiles = new HashMap<BlockPos, CompoundTag>();
    var spawned = new ArrayList<HumanNpc>();
    try {
      LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
      LastDaysRules.rules(world).m_46170_(LastDaysRules.NPC_GROUP_SIZE).m_151489_(1, world.m_7654_());
      // Local limit raised to 64 so the local cap is not what refuses spawns here.
      LastDaysRules.rules(world).m_46170_(LastDaysRules.NPC_LOCAL_LIMIT).m_151489_(64, world.m_7654_());
      var first = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "HabitatFirst"));
      var second = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "HabitatSecond"));
      first.m_143403_(GameType.SURVIVAL);
      second.m_143403_(GameType.SURVIVAL);
      first.m_146884_(Vec3.m_82539_(origin.m_7918_(-32, 0, 0)));
      second.m_146884_(Vec3.m_82539_(origin.m_7918_(-30, 0, 2)));
      // Clears a 49 × 5 × 17 box (x -34..14, y -1..3, z -8..8) with the y -1 layer as floor,
      // saving each prior state and block entity first.
      for (int x = -34; x <= 14; x++) for (int z = -8; z <= 8; z++) for (int y = -1; y <= 3; y++) {
        var pos = origin.m_7918_(x, y, z);
        before.put(pos, world.m_8055_(pos));
        if (world.m_7702_(pos) != null) tiles.put(pos, world.m_7702_(pos).m_187480_());
        world.m_7731_(pos, y == -1 ? Blocks.f_50069_.m_49966_()
            : Blocks.f_50016_.m_49966_(), 3);
      }
      // Wall between the players and the storage rooms.
      for (int z = -8; z <= 8; z++) for (int y = 0; y <= 3; y++)
        world.m_7731_(origin.m_7918_(-16, y, z), Blocks.f_50069_.m_49966_(), 3);
      var site = origin.m_7918_(0, 0, 4);
      var neighbour = origin.m_7918_(12, 0, 4);
      for (var pos : new BlockPos[] {site, neighbour}) {
        world.m_7731_(pos, LDBlocks.BLOCKS_BY_NAME.get("block_wooden_chest").get().m_49966_(), 3);
        ((StorageBlockEntity) world.m_7702_(pos))
            .markWorldContainer(ResourceLocation.parse("lastdays:storage/military"));
      }
      require(territories.available(world, site), "Fixture site unexpectedly occupied");
      // Military tables admit no trader, so this attempt must fail and leave the lease free.
      require(!NpcSpawning.spawnAt(world, site, origin, first, HumanNpc.Kind.TRADER)
              && territories.available(world, site), "Wrong role spawned or consumed site lease");
      require(NpcSpawning.spawnAt(world, site, origin, first, HumanNpc.Kind.MILITARY),
          "Hidden military room did not spawn its guard");
      // Collects NPCs within 3 blocks of the origin's box; the guard must be the only one.
      spawned.addAll(world.m_45976_(HumanNpc.class, new AABB(origin).m_82400_(3.0)));
      require(spawned.size() == 1 && spawned.get(0).kind() == HumanNpc.Kind.MILITARY,
          "Wrong natural population");
      var npc = spawned.get(0);
      // Existing hidden military rooms must not retroactively patrol player/civilian storage.
      var civilian = (StorageBlockEntity) world.m_7702_(neighbour);
      civilian.markWorldContainer(ResourceLocation.parse("lastdays:storage/house"));
      require(!npc.city().chooseDestination(neighbour),
          "Military guard patrolled civilian loot");
      // With the saved lease rolled back, the living group must still hold and renew its site.
      var acquiredLease = territories.m_7176_(new CompoundTag());
      territories.restore(territorySnapshot);
      // With no saved lease, availability must still be refused because the living guard occupies
      // the site.
      require(!territories.available(world, site),
          "Surviving group was replaced after timer expiry");
      // The guard is put in a conversation with the first player, since the check requires the
      // site to be renewed even then.
      npc.m_7189_(first);
      // Sets the tick counter to the UUID-hash phase within 1200. The next check expects this
      // single city tick to renew the site lease.
      npc.f_19797_ = Math.floorMod(npc.m_20148_().hashCode(), 1200);
      npc.city().tick();
      require(!territories.ready(site, world.m_46467_(), 60),
          "Conversation prevented living group from maintaining its site");
      npc.m_7189_(null);
      npc.m_146870_();
      // Reinstates the guard's lease so the next refusal comes from the saved interval, not from
      // the removed guard.
      territories.restore(acquiredLease);
      civilian.markWorldContainer(ResourceLocation.parse("lastdays:storage/military"));
      // The neighbour is 12 blocks from the site, inside the leased neighbourhood. A bandit
      // request from the second player must therefore fail even though the chest is military
      // again.
      require(!NpcSpawning.spawnAt(world, neighbour, origin.m_7918_(10, 0, 0), second, HumanNpc.Kind.BANDIT),
          "Second player/neighbouring chest bypassed saved population interval");
      require(world.m_6443_(HumanNpc.class, new AABB(origin).m_82400_(16.0), LivingEntity::m_6084_).isEmpty(),
          "Failed attempt still added a group");
      // Loaded-chunk count before a lookup a million blocks away; any change means the territory
      // check loaded map there.
      int chunks = world.m_7726_().m_8482_();
      var far = new BlockPos(1_000_000, 80, 1_000_000);
      NpcTerritories.get(world).available(world, far);
      require(world.m_7726_().m_8482_() == chunks, "Territory lookup loaded distant map");
      helper.m_177412_();
    } finally {
      spawned.forEach(Entity::m_146870_);
      territories.restore(territorySnapshot);
      before.forEach((pos, state) -> world.m_7731_(pos, state, 3));
      tiles.forEach((pos, tag) -> {
        if (world.m_7702_(pos) != null) world.m_7702_(pos).m_142466_(tag);
      });
      LastDaysRules.rules(world).m_46176_(previous, world.m_7654_());
    }
  }
}
