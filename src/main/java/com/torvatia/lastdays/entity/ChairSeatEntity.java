/*
 * An invisible seat entity for a "block_chair" block. It is spawned centred on the chair 0.65
 * above its base, accepts one passenger, and on the server removes itself as soon as it has no
 * passenger or the block at chairPos changes. isOccupied lets callers test whether a given chair
 * already has someone seated, and chairPos is saved as three ints.
 */
package com.torvatia.lastdays.entity;

import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.NetworkHooks;

public final class ChairSeatEntity extends Entity {
    /**
     * Holds f_121853_ until the positional constructor or m_7378_ sets it.
     */
    private BlockPos chairPos = BlockPos.f_121853_;

    public ChairSeatEntity(EntityType<? extends ChairSeatEntity> entityType, Level level) {
        super((EntityType)entityType, level);
        f_19794_ = true;
    }

    public ChairSeatEntity(Level level, BlockPos chairPos) {
        this((EntityType) LDEntityTypes.CHAIR_SEAT.get(), level);
        this.chairPos = chairPos;
        m_6034_((double)chairPos.m_123341_() + 0.5, (double)chairPos.m_123342_() + 0.65, (double)chairPos.m_123343_() + 0.5);
    }

    /**
     * Searches the chair's block box grown by 0.25 and counts only seats bound to exactly this pos
     * that carry a passenger, so an empty seat about to be removed does not block the chair.
     */
    public static boolean isOccupied(Level level, BlockPos pos) {
        AABB bounds = new AABB(pos).m_82400_(0.25);
        return !level.m_6443_(ChairSeatEntity.class, bounds, seat -> seat.chairPos.equals(pos) && !seat.m_20197_().isEmpty()).isEmpty();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            return;
        }
        // A seat whose rider has not been added by its first server tick is removed, so the rider
        // must be attached right after spawning.
        if (this.m_20197_().isEmpty() || !this.m_9236_().m_8055_(this.chairPos).m_60713_(LDBlocks.BLOCKS_BY_NAME.get("block_chair").get())) {
            this.m_146870_();
        }
    }

    /**
     * Accepts a passenger only while the seat is empty, which limits it to one rider.
     */
    protected boolean m_7310_(Entity passenger) {
        return this.m_20197_().isEmpty();
    }

    public double m_6048_() {
        return 0.0;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    protected void m_8097_() {
    }

    protected void m_7378_(CompoundTag tag) {
        this.chairPos = new BlockPos(tag.m_128451_("ChairX"), tag.m_128451_("ChairY"), tag.m_128451_("ChairZ"));
    }

    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("ChairX", this.chairPos.m_123341_());
        tag.m_128405_("ChairY", this.chairPos.m_123342_());
        tag.m_128405_("ChairZ", this.chairPos.m_123343_());
    }

    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge's spawning packet is used so that clients can create this mod-registered entity
        // type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
