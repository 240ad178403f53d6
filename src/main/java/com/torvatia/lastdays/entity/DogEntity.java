/*
 * Extends the wolf so that untamed dogs that are not m_21660_ avoid players unless the player
 * holds a treat, and follow a fixed list of foods. A treat fed by hand builds trust in the
 * entity's persistent data under "DogTrust" and "DogFeeder". The third feed in a row from the same
 * player tames the dog unless the Forge tame event is cancelled. Natural and chunk-generation
 * spawns depend on a game rule, and every spawn depends on a light value and the ground block. The
 * coat variant comes from the UUID hash.
 */
package com.torvatia.lastdays.entity;

import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.ZombieRole;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.torvatia.lastdays.registry.LDItems;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.registries.ForgeRegistries;

public final class DogEntity extends Wolf
{
    public DogEntity(EntityType<? extends Wolf> type,Level world){ super(type,world); }

    @Override
    protected void m_8099_(){
        super.m_8099_();
        // Untamed dogs shy away from players unless they are holding a treat
        f_21345_.m_25352_(3,new AvoidEntityGoal<>(this,Player.class,8.0F,1.1D,1.3D,
            target -> target instanceof Player player && !this.m_21824_() && !this.m_21660_()
                && !holdsTreat(player)){
            // The continue check tests the same conditions again against the goal's stored
            // f_25016_, so the dog stops avoiding a player who shows a treat partway through.
            @Override public boolean m_8045_(){
                return !DogEntity.this.m_21824_() && !DogEntity.this.m_21660_() && f_25016_ != null
                    && !DogEntity.this.holdsTreat(f_25016_) && super.m_8045_();
            }
        });
        f_21345_.m_25352_(4,new TemptGoal(this,1.0D,Ingredient.m_43929_(
            Items.f_42579_,Items.f_42580_,Items.f_42581_,Items.f_42582_,Items.f_42485_,Items.f_42486_,
            Items.f_42658_,Items.f_42659_,Items.f_42697_,Items.f_42698_,Items.f_42583_,LDItems.ITEMS_BY_NAME.get("food_preserves").get()),false){
            // Both the start and continue checks are gated, so tamed dogs drop this follow goal.
            @Override public boolean m_8036_(){ return !DogEntity.this.m_21824_() && !DogEntity.this.m_21660_() && super.m_8036_(); }
            @Override public boolean m_8045_(){ return !DogEntity.this.m_21824_() && !DogEntity.this.m_21660_() && super.m_8045_(); }
        });
    }

    /**
     * floorMod keeps the result in 0..2 even when the hash is negative, e.g. -7 gives 2.
     */
    public int coat(){ return Math.floorMod(m_20148_().hashCode(),3); }
    private boolean holdsTreat(Player player){ return m_6898_(player.m_21205_()) || m_6898_(player.m_21206_()); }
    /**
     * food_preserves counts as food on top of what super accepts, and this also drives holdsTreat
     * and the hand-feeding path.
     */
    @Override public boolean m_6898_(ItemStack stack){
        return stack.m_150930_(LDItems.ITEMS_BY_NAME.get("food_preserves").get()) || super.m_6898_(stack);
    }
    /**
     * Clamps the stored value to 0..2; a missing key reads as 0.
     */
    public int trust(){ return Math.max(0,Math.min(2,getPersistentData().m_128451_("DogTrust"))); }

    @Override
    public InteractionResult m_6071_(Player player,InteractionHand hand){
        if(!player.m_6084_() || player.m_5833_() || ZombieRole.isZombie(player)) return InteractionResult.FAIL;
        ItemStack stack = player.m_21120_(hand);
        // Tamed dogs, m_21660_ dogs and non-treat items all fall through to the wolf's own
        // interaction.
        if(this.m_21824_() || this.m_21660_() || !m_6898_(stack)) return super.m_6071_(player,hand);
        // The client reports success without changing anything; only the server consumes the item
        // and updates trust.
        if(m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if(!player.m_150110_().f_35937_) stack.m_41774_(1);
        CompoundTag data = getPersistentData();
        // Trust only builds up while the same player keeps feeding
        int trust = data.m_128403_("DogFeeder") && data.m_128342_("DogFeeder").equals(player.m_20148_()) ? trust() + 1 : 1;
        data.m_128362_("DogFeeder",player.m_20148_());
        if(trust >= 3 && !ForgeEventFactory.onAnimalTame(this,player)){
            m_21828_(player); m_21573_().m_26573_(); m_6710_(null); m_21839_(true); m_21153_(m_21233_());
            // Both keys are removed after taming, so trust data does not carry over.
            data.m_128473_("DogTrust"); data.m_128473_("DogFeeder");
            m_9236_().m_7605_(this,(byte)7);
        }else{
            // The value is capped at 2. If the tame event cancels at 3, 2 is stored, so the next
            // feed from that player tries again.
            data.m_128405_("DogTrust",Math.min(2,trust));
            m_9236_().m_7605_(this,(byte)6);
            player.m_5661_(Component.m_237110_("dog.lastdays.trust",Math.min(2,trust)),true);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public Wolf m_142606_(ServerLevel world,AgeableMob partner){
        DogEntity pup = LDEntityTypes.DOG.get().m_20615_(world);
        // Owner, tame flag and the m_30428_ value are copied only when this parent has an owner;
        // otherwise the pup stays plain.
        if(pup != null && m_21805_() != null){ pup.m_21816_(m_21805_()); pup.m_7105_(true); pup.m_30397_(m_30428_()); }
        return pup;
    }

    public static boolean canSpawn(EntityType<DogEntity> type,ServerLevelAccessor world,MobSpawnType reason,BlockPos pos,RandomSource random){
        // The STRAY_DOGS rule gates only natural and chunk-generation spawns; other spawn reasons
        // skip it.
        if((reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION)
            && !LastDaysRules.rules(world.m_6018_()).m_46207_(LastDaysRules.STRAY_DOGS)) return false;
        BlockState ground = world.m_8055_(pos.m_7495_());
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(ground.m_60734_());
        // Needs a light value above 8 at the position, and ground that matches the block tag or
        // one of two blocks, or a "lastdays" block whose path starts with "block_asphalt".
        return world.m_45524_(pos,0) > 8 && (ground.m_204336_(BlockTags.f_144274_) || ground.m_60713_(Blocks.f_49994_)
            || ground.m_60713_(Blocks.f_152481_) || (id != null && id.m_135827_().equals("lastdays")
            && id.m_135815_().startsWith("block_asphalt")));
    }
}
