// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();
    private boolean waxed;

    public SignBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.SIGN, pos, state); }

    public SignText m_277142_() { return frontText; }
    public boolean m_277118_() { return waxed; }

    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        SignText.f_276558_.encodeStart(NbtOps.f_128958_, frontText).result().ifPresent(t -> tag.m_128365_("front_text", t));
        SignText.f_276558_.encodeStart(NbtOps.f_128958_, backText).result().ifPresent(t -> tag.m_128365_("back_text", t));
        tag.m_128379_("is_waxed", waxed);
    }

    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A text that fails to parse is dropped without a word and the old text stays; the game's
        // class also keeps the old text but logs the parse error.
        if (tag.m_128441_("front_text")) SignText.f_276558_.parse(NbtOps.f_128958_, tag.m_128423_("front_text")).result().ifPresent(t -> frontText = t);
        if (tag.m_128441_("back_text")) SignText.f_276558_.parse(NbtOps.f_128958_, tag.m_128423_("back_text")).result().ifPresent(t -> backText = t);
        waxed = tag.m_128471_("is_waxed");
    }
}
