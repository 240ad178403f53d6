/*
 * Writes up to four lines of text onto a sign's front in black and marks it waxed, by editing a
 * tag taken from the sign and handing it back.
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;

public final class StructureNotice {
    private StructureNotice() {
    }

    public static void initialize(SignBlockEntity sign, String... lines) {
        // There are exactly four slots: lines past the fourth are dropped, and missing ones use
        // Component.m_237119_().
        Component[] messages = new Component[4];
        for (int index = 0; index < messages.length; index++) {
            messages[index] = index < lines.length ? Component.m_237113_(lines[index]) : Component.m_237119_();
        }
        // The same array serves as both message arguments of SignText.
        SignText text = new SignText(messages, messages, DyeColor.BLACK, false);
        CompoundTag data = sign.m_187482_();
        // Only front_text is written. orElseThrow fails the call if the codec cannot encode the
        // text.
        data.m_128365_("front_text", SignText.f_276558_.encodeStart(NbtOps.f_128958_, text).result().orElseThrow());
        data.m_128379_("is_waxed", true);
        // Passing the edited tag back applies both fields to the sign before m_6596_ is called.
        sign.m_142466_(data);
        sign.m_6596_();
    }
}
