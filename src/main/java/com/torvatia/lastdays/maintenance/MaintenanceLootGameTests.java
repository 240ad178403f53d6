/*
 * Game test that rolls the military armory storage loot table and checks the maintenance kit tiers
 * it yields, then fills military chest storage entities from the same table and inspects the
 * weapons they hold. The first part counts kit stacks over 20,000 seeded rolls and requires each
 * tier to land in a fixed window, with the rarer tiers well below the common one. The second part
 * generates each chest twice to show the second attempt changes nothing, then checks each weapon
 * against its profile's frame range and its physical parts flag. Any failed check throws and fails
 * the test.
 */
package com.torvatia.lastdays.maintenance;

import com.google.gson.JsonArray;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.registry.LDBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootDataId;
import net.minecraft.world.level.storage.loot.LootDataType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class MaintenanceLootGameTests {
    /**
     * Throwing an IllegalStateException with the reason is how every assertion here fails the
     * test; there is no soft failure.
     */
    private static void check(boolean value, String reason) {
        if (!value) throw new IllegalStateException(reason);
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void generatedLootRarityAndContainerWear(GameTestHelper helper) {
        ServerLevel world = helper.m_177100_();
        ResourceLocation id = ResourceLocation.parse("lastdays:storage/military_armory");
        LootTable table = world.m_7654_().m_278653_().m_278667_(new LootDataId<>(LootDataType.f_278413_, id));
        check(table != null, "Missing military armory loot table");
        // The helper converts (2,2,2) inside the test structure to a world position, used both as
        // the loot origin and as the position of every storage entity below.
        BlockPos pos = helper.m_177449_(new BlockPos(2, 2, 2));
        LootParams params = new LootParams.Builder(world)
                .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(pos))
                .m_287235_(LootContextParamSets.f_81411_);

        // Roll the table many times and count the kit tiers it produces.
        int repair = 0;
        int restore = 0;
        int service = 0;
        for (int seed = 1; seed <= 20_000; ++seed) {
            // Each seed gives a fixed roll of the table, so the counts are the same on every run
            // as long as the table does not change.
            for (ItemStack stack : table.m_287214_(params, seed)) {
                // Only the registry path is compared, so the namespace is ignored.
                String item = ForgeRegistries.ITEMS.getKey(stack.m_41720_()).m_135815_();
                // The traded "kit_weapon_repair" has no trailing underscore, so it does not match
                // this prefix; only suffixed repair variants are counted.
                if (item.startsWith("kit_weapon_repair_")) ++repair;
                if (item.startsWith("kit_weapon_restore_")) ++restore;
                if (item.equals("kit_weapon_service")) ++service;
            }
        }
        // Counts are stacks summed over all 20,000 rolls, not rolls that produced a kit; for
        // example 3000 service stacks means 15 per 100 rolls.
        check(service > 2_500 && service < 3_500 && repair > 600 && repair < 1_000
                        && restore > 90 && restore < 230,
                "Runtime maintenance loot probabilities differ from configured tiers: "
                        + service + "/" + repair + "/" + restore);
        // With 3000/800/150 both ratios hold: 3000 > 1600 and 800 > 450.
        check(service > repair * 2 && repair > restore * 3,
                "Capital kits not substantially rarer than ordinary repair");

        int found = 0;
        BlockState state = LDBlocks.BLOCKS_BY_NAME.get("block_military_chest").get().m_49966_();
        for (int sample = 0; sample < 96; ++sample) {
            // A new entity is built for each sample so every chest starts empty, and it must get
            // the level before loot generation can use it.
            StorageBlockEntity storage = new StorageBlockEntity(pos, state);
            storage.m_142339_(world);
            storage.tryGenerateLoot(world, id);
            // Snapshot of the entity's saved data right after the first generation, compared after
            // the second attempt.
            CompoundTag saved = storage.m_187482_();
            // A second generation attempt must leave the already generated contents untouched.
            storage.tryGenerateLoot(world, id);
            check(storage.m_187482_().equals(saved), "Opening generated container rerolled owned gear");
            // Scans slots 0 through 26 and checks only the stacks that count as weapons.
            for (int slot = 0; slot < 27; ++slot) {
                ItemStack gear = storage.inventory().m_8020_(slot);
                if (GearCondition.weapon(gear)) {
                    ++found;
                    // The profile's "frame" array is read as an inclusive [minimum, maximum] range
                    // for the weapon's base condition.
                    JsonArray range = FoundWeaponCondition.profile(gear).getAsJsonArray("frame");
                    check(GearCondition.base(gear) >= range.get(0).getAsInt()
                                    && GearCondition.base(gear) <= range.get(1).getAsInt(),
                            "Generated weapon bypassed its tier condition stamping");
                    check(ModularWeaponParts.materialized(gear),
                            "Generated weapon lacks physical donor components");
                }
            }
        }
        // Keeps the per-weapon checks from passing vacuously when no chest contained a weapon.
        check(found > 0, "Generated armory loot never produced a donor weapon");
        System.out.println("MAINTENANCE_LOOT_SAMPLE service=" + service
                + " repair=" + repair + " restore=" + restore + " stampedWeapons=" + found);
        // This call is reached only after every check has passed.
        helper.m_177412_();
    }
}
