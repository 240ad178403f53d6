// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block.entity;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.BeaconMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.block.state.BlockState;

public class BeaconBlockEntity extends BlockEntity implements MenuProvider {
    public static final MobEffect[][] f_58646_ = {
            {MobEffects.f_19596_, MobEffects.f_19598_}, {MobEffects.f_19606_, MobEffects.f_19603_}, {MobEffects.f_19600_}, {MobEffects.f_19605_}};
    private MobEffect primary;
    private MobEffect secondary;

    public BeaconBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.BEACON, pos, state); }

    // Pyramid tiers of beacon-base blocks under the beacon (0 to 4).
    private int levels() {
        if (f_58857_ == null) return 0;
        int levels = 0;
        for (int tier = 1; tier <= 4; tier++) {
            int y = f_58858_.m_123342_() - tier;
            for (int x = -tier; x <= tier; x++) for (int z = -tier; z <= tier; z++)
                if (!f_58857_.m_8055_(new BlockPos(f_58858_.m_123341_() + x, y, f_58858_.m_123343_() + z)).m_204336_(BlockTags.f_13079_)) return levels;
            levels = tier;
        }
        return levels;
    }

    // The beam: one section when the pyramid stands and the sky is open above.
    public List<BeaconBeamSection> m_58702_() {
        // The beam is built on every call as one section with no colour or height. Minecraft fills
        // a list of per-colour sections during its tick and returns that list, and this stub has
        // no tick and applies no effects.
        return levels() > 0 && f_58857_.m_45527_(f_58858_.m_7494_()) ? List.of(new BeaconBeamSection()) : List.of();
    }

    private final ContainerData dataAccess = new ContainerData() {
        @Override public int m_6413_(int index) {
            return switch (index) { case 0 -> levels(); case 1 -> id(primary); case 2 -> id(secondary); default -> 0; };
        }
        @Override public void m_8050_(int index, int value) {
            if (index == 1) primary = effect(value);
            else if (index == 2) secondary = effect(value);
        }
        @Override public int m_6499_() { return 3; }
    };

    private static final Registry<MobEffect> EFFECTS = BuiltInRegistries.registry(Registries.MOB_EFFECT);
    private static int id(MobEffect effect) { return effect == null ? -1 : EFFECTS.m_7447_(effect); }
    private static MobEffect effect(int id) { return id < 0 ? null : EFFECTS.m_7942_(id); }

    @Override public Component m_5446_() { return Component.m_237115_("container.beacon"); }
    @Override public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new BeaconMenu(id, inventory, dataAccess, ContainerLevelAccess.m_39289_(f_58857_, f_58858_));
    }

    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("Primary", id(primary));
        tag.m_128405_("Secondary", id(secondary));
    }
    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Any registered effect id is accepted here, whereas Minecraft 1.20.1 keeps only effects
        // found in the beacon's own effect table and drops the rest.
        primary = effect(tag.m_128451_("Primary"));
        secondary = effect(tag.m_128451_("Secondary"));
    }

    public static final class BeaconBeamSection {}
}
