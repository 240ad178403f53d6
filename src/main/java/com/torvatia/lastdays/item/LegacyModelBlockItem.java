/*
 * Block item for tent and bonfire blocks that renders through LegacyBlockItemRenderer and, when
 * LastDaysRules is enabled, adds Russian usage hints to the tooltip. Other blocks get only the
 * base tooltip lines. A final hint about placing on ground or sand appears only when building is
 * off. That flag is read from LastDaysRules on the server and from ClientWorldSettings on the
 * client.
 */
package com.torvatia.lastdays.item;

import com.torvatia.lastdays.block.LegacyBonfireBlock;
import com.torvatia.lastdays.block.LegacyTentBlock;
import com.torvatia.lastdays.client.render.LegacyBlockItemRenderer;
import com.torvatia.lastdays.gameplay.ClientWorldSettings;
import com.torvatia.lastdays.gameplay.LastDaysRules;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class LegacyModelBlockItem extends BlockItem {
    public LegacyModelBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        super.m_7373_(stack, level, lines, flag);
        // A null level can't be checked against the rules, so only the base lines remain.
        if (level == null || !LastDaysRules.enabled(level)) {
            return;
        }
        if (m_40614_() instanceof LegacyTentBlock) {
            lines.add(Component.m_237113_("Использование — хранилище."));
            lines.add(Component.m_237113_("Присесть + использование — сон и точка возрождения."));
        } else if (m_40614_() instanceof LegacyBonfireBlock) {
            lines.add(Component.m_237113_("Добавьте топливо, затем используйте спички."));
            lines.add(Component.m_237113_("Пустая рука тушит огонь."));
            lines.add(Component.m_237113_("Грязную воду используйте на горящем костре."));
        } else {
            return;
        }
        // On the client, building counts as allowed until the server settings have arrived.
        boolean building = level.f_46443_ ?
                !ClientWorldSettings.received() || ClientWorldSettings.bool("building")
                : LastDaysRules.building(level);
        // With building disabled, the tent and bonfire hints gain one extra line; with it enabled
        // the tooltip ends after their own lines.
        if (!building) {
            lines.add(Component.m_237113_("В защищённом мире ставьте на землю или песок."));
        }
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Every custom render request for this item is answered with the shared instance from
        // LegacyBlockItemRenderer.getInstance.
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return LegacyBlockItemRenderer.getInstance();
            }
        });
    }
}
