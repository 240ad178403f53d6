/*
 * A corpse mob that keeps the dead entity's belongings in a 64-slot container and mirrors some of
 * them on its body. initialize copies the deceased's appearance, position, skin and timers; the
 * caller fills the container, may call fixedEquipment, then calls finishCapture, which links each
 * displayed item to the container slot it came from. From then on every container change rebuilds
 * the synced APPEARANCE tag and the worn items, so the corpse looks like what is left in it. Each
 * server tick removes the corpse once its deadline passes, or, for an infected death, spawns an
 * InfectedEntity that carries the loot. Players can open the container, bury an emptied corpse
 * with a shovel, or break it to spill the items.
 */
package com.torvatia.lastdays.entity;

import com.torvatia.lastdays.gameplay.CorpseAppearance;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.ZombieRole;
import com.torvatia.lastdays.item.ClothingItem;
import com.torvatia.lastdays.item.EquipmentSlotType;
import com.torvatia.lastdays.menu.CorpseInventoryView;
import com.torvatia.lastdays.menu.CorpseMenu;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.MountedEquipment;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.torvatia.lastdays.registry.LDItems;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.network.NetworkHooks;

public final class CorpseEntity extends PathfinderMob {
    private static final EntityDataAccessor<String> SKIN = SynchedEntityData.m_135353_(CorpseEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Holds the loot. In fixed mode, slots below fixedExtraSlotCount are extra equipment slots,
     * the next slots follow EquipmentSlot order, and the rest take any item.
     */
    private final SimpleContainer inventory = new SimpleContainer(64) {
        @Override
        public boolean m_6542_(Player player) {
            // Opening needs both checks on the corpse, a player in the same level, and m_20280_ at
            // or below 64.0. m_6071_ calls this same check before it opens the menu.
            return CorpseEntity.this.m_6084_() && !CorpseEntity.this.m_213877_() && player.m_9236_() == CorpseEntity.this.m_9236_()
                    && player.m_20280_(CorpseEntity.this) <= 64.0;
        }

        @Override
        public boolean m_7013_(int slot, ItemStack item) {
            // Outside fixed mode, and in fixed mode at or past fixedEquipmentSize, any item is
            // allowed. With 14 extra slots, slot 25 is open to any item and slot 3 takes catalog
            // entry 3's type.
            if (!CorpseEntity.this.appearance().m_128471_("FixedEquipment") || slot >= CorpseEntity.this.fixedEquipmentSize()) return true;
            if (slot < CorpseEntity.this.fixedExtraSlotCount()) {
                EquipmentSlotType type = EquipmentSlotCatalog.entry(slot).type();
                // An extra slot takes an item if MountedEquipment accepts it for that slot type,
                // or if it is a ClothingItem with the same slot type.
                return MountedEquipment.accepts(type, item) || item.m_41720_() instanceof ClothingItem cl && cl.slotType() == type;
            }
            // Slots from fixedExtraSlotCount on map one-to-one onto EquipmentSlot values by
            // ordinal, matching nativeSlots as set in fixedEquipment.
            EquipmentSlot nativeSlot = EquipmentSlot.values()[slot - CorpseEntity.this.fixedExtraSlotCount()];
            if (nativeSlot.m_20743_() == EquipmentSlot.Type.HAND) return true;
            if (item.m_41720_() instanceof ClothingItem cl) {
                // armor slots map onto the first four extra equipment slots
                int extra = switch (nativeSlot) {
                    case HEAD -> 0; case CHEST -> 1; case LEGS -> 2; case FEET -> 3; default -> -1;
                };
                return extra >= 0 && cl.slotType() == EquipmentSlotCatalog.entry(extra).type();
            }
            // Any other item must belong in this exact slot according to Mob.m_147233_.
            return Mob.m_147233_(item) == nativeSlot;
        }

        @Override
        public void m_6596_() {
            // Before finishCapture sets visualsReady, for example while m_7378_ loads items,
            // changes do not rebuild the visuals, because nativeSlots may not be restored yet.
            super.m_6596_();
            if (CorpseEntity.this.visualsReady && !CorpseEntity.this.m_9236_().f_46443_) CorpseEntity.this.refreshVisualEquipment();
        }
    };
    /**
     * Synced tag with the look data read by CorpseAppearance, with lists Clothes and
     * NativeEquipment. Writers always store a fresh copy, never the tag they read.
     */
    private static final EntityDataAccessor<CompoundTag> APPEARANCE =
            SynchedEntityData.m_135353_(CorpseEntity.class, EntityDataSerializers.f_135042_);
    /**
     * Set for the last 200 ticks before a rise, so the world can show imminentRise.
     */
    private static final EntityDataAccessor<Boolean> RISING =
            SynchedEntityData.m_135353_(CorpseEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Per EquipmentSlot ordinal, the container slot whose item is shown in that slot, or -1 when
     * none is linked.
     */
    private int[] nativeSlots = new int[EquipmentSlot.values().length];
    private boolean visualsReady;
    /**
     * Game tick at which the corpse rises. 0 means it never rises.
     */
    private long riseAt;
    /**
     * Game tick at which the corpse and its unlooted items disappear. m_8119_ and dropPossessions
     * only use it when above 0.
     */
    private long expiresAt;

    public CompoundTag appearance() {
        return this.f_19804_.m_135370_(APPEARANCE);
    }

    /**
     * Sets the appearance on client-side copies only. The exception stops a server corpse from
     * taking a look outside the capture flow.
     */
    public void previewAppearance(CompoundTag data) {
        if (!this.m_9236_().f_46443_) throw new IllegalStateException("Preview requires client world");
        this.f_19804_.m_135381_(APPEARANCE, data.m_6426_());
    }

    public boolean imminentRise() {
        return this.f_19804_.m_135370_(RISING);
    }

    public CorpseEntity(EntityType<? extends CorpseEntity> type, Level world) {
        super(type, world);
        this.m_21557_(true);
        this.m_21530_();
        this.m_20225_(true);
        this.m_21153_(this.m_21233_());
        // Every displayed slot starts unlinked until finishCapture or fixedEquipment fills it in.
        Arrays.fill(nativeSlots, -1);
        // Passes 0.0F to m_21409_ for each EquipmentSlot. Loot leaves only through the container,
        // never through worn items.
        for (EquipmentSlot s : EquipmentSlot.values()) this.m_21409_(s, 0.0F);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 8.0).m_22268_(Attributes.f_22279_, 0.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(SKIN, "npc_friendly");
        this.f_19804_.m_135372_(APPEARANCE, new CompoundTag());
        this.f_19804_.m_135372_(RISING, false);
    }

    public String skin() {
        return this.f_19804_.m_135370_(SKIN);
    }

    /**
     * The caller fills the container after this and then calls finishCapture, which links the
     * equipment set here to container slots.
     */
    public void initialize(LivingEntity deceased, Map<EquipmentSlot, ItemStack> visual, CompoundTag appearance) {
        CompoundTag a = appearance.m_6426_();
        // Clears stale source indices so that finishCapture matches each clothing entry against
        // this corpse's own container.
        for (Tag raw : a.m_128437_("Clothes", 10)) ((CompoundTag) raw).m_128473_("SourceSlot");
        this.f_19804_.m_135381_(APPEARANCE, a);
        this.m_7678_(deceased.m_20185_(), deceased.m_20186_(), deceased.m_20189_(), deceased.m_146908_(), 0.0F);
        this.m_5618_(deceased.m_146908_());
        // Chooses the skin by the kind of entity that died: infected, bandit, trader, or friendly
        // for anything else. An infected skin makes m_8119_ spill and remove the corpse on its
        // next server tick.
        this.f_19804_.m_135381_(SKIN, deceased instanceof InfectedEntity ? "infected" : deceased instanceof HumanNpc npc && npc.kind() == HumanNpc.Kind.BANDIT
                ? "npc_bandit" : deceased instanceof HumanNpc trader && trader.kind() == HumanNpc.Kind.TRADER
                ? "npc_trader" : "npc_friendly");
        for (Tag raw : a.m_128437_("NativeEquipment", 10)) {
            CompoundTag tag = (CompoundTag) raw;
            this.m_8061_(EquipmentSlot.m_20747_(tag.m_128461_("Slot")),
                    ItemStack.m_41712_(tag.m_128469_("Item")));
        }
        // Items from the visual map override the stored native equipment. Each is shown as a new
        // stack of that item only, so its count and tag data are not kept.
        visual.forEach((slot, item) -> {
            if (!item.m_41619_()) this.m_8061_(slot, new ItemStack(item.m_41720_()));
        });
        long now = this.m_9236_().m_7654_().m_129783_().m_46467_();
        // Ticks per minute are 1200, so a 30-minute setting gives a deadline of now + 36000.
        this.expiresAt = now + LastDaysRules.bounded(this.m_9236_(), LastDaysRules.DEATH_LOOT_MINUTES, 1, 1440) * 1200L;
        // Keeps a deadline stored on the deceased, such as the one m_8119_ writes onto a risen
        // zombie, so the loot timer carries over instead of restarting.
        if (deceased.getPersistentData().m_128441_("LastDaysCorpseExpiresAt")) {
            this.expiresAt = deceased.getPersistentData().m_128454_("LastDaysCorpseExpiresAt");
        }
        // A rise follows if the deceased was infected, was last hurt by an infected entity or a
        // zombie, or has player data showing infection ticks or a zombie role.
        boolean infected = deceased instanceof InfectedEntity || deceased.m_21188_() instanceof InfectedEntity || deceased.m_21188_() instanceof Zombie
                || deceased.getCapability(LastDaysCapabilities.PLAYER_DATA).map(data -> data.infectionTicks() > 0 || data.zombieRole()).orElse(false);
        // Seconds become ticks at 20 per second, so a 60-second setting gives a rise at now +
        // 1200.
        this.riseAt = infected ? now + LastDaysRules.bounded(this.m_9236_(), LastDaysRules.CORPSE_RISE_SECONDS, 30, 3600) * 20L : 0L;
        this.m_6593_(Component.m_237110_("entity.lastdays.named_corpse", CorpseAppearance.name(a, deceased.m_5446_())));
    }

    public SimpleContainer inventory() {
        return this.inventory;
    }

    /**
     * Stored counts are clamped to at least 10 and at most the catalog size, and an absent count
     * gives 10. With a catalog of 14, a stored 4 gives 10 and a stored 50 gives 14.
     */
    public int fixedExtraSlotCount() {
        return this.appearance().m_128441_("FixedExtraSlotCount")
                ? Math.max(10, Math.min(EquipmentSlotCatalog.slotCount(),
                this.appearance().m_128451_("FixedExtraSlotCount"))) : 10;
    }

    public int fixedEquipmentSize() {
        return this.fixedExtraSlotCount() + EquipmentSlot.values().length;
    }

    /**
     * Switches the corpse to the fixed slot layout. Call it before finishCapture, which skips
     * source matching in this mode.
     */
    public void fixedEquipment() {
        CompoundTag a = this.appearance().m_6426_();
        a.m_128379_("FixedEquipment", true);
        a.m_128405_("FixedExtraSlotCount", EquipmentSlotCatalog.slotCount());
        this.f_19804_.m_135381_(APPEARANCE, a);
        // With 14 extra slots, the slot with ordinal 2 is shown from container slot 16.
        for (EquipmentSlot slot : EquipmentSlot.values()) nativeSlots[slot.ordinal()] = this.fixedExtraSlotCount() + slot.ordinal();
    }

    /**
     * Also runs at the end of m_7378_. That is where visualsReady turns true, which starts the
     * automatic visual updates.
     */
    public void finishCapture() {
        if (this.appearance().m_128471_("FixedEquipment")) {
            this.visualsReady = true;
            this.refreshVisualEquipment();
            return;
        }
        CompoundTag a = this.appearance().m_6426_();
        // Each container slot can be claimed once per pass, so two identical clothing items link
        // to two different slots.
        boolean[] owned = new boolean[this.inventory.m_6643_()];
        for (Tag raw : a.m_128437_("Clothes", 10)) {
            CompoundTag tag = (CompoundTag) raw;
            if (!tag.m_128441_("SourceSlot")) tag.m_128405_("SourceSlot", this.findSource(ItemStack.m_41712_(tag.m_128469_("Item")), owned));
        }
        this.f_19804_.m_135381_(APPEARANCE, a);
        // Clothes and native equipment claim slots independently, so one container stack can back
        // both a clothing entry and a worn item.
        Arrays.fill(owned, false);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Links that are already known, from fixedEquipment or a loaded save, are kept.
            if (nativeSlots[slot.ordinal()] >= 0) continue;
            nativeSlots[slot.ordinal()] = this.findSource(this.m_6844_(slot), owned);
        }
        this.visualsReady = true;
        this.refreshVisualEquipment();
    }

    private int findSource(ItemStack stack, boolean[] owned) {
        if (stack.m_41619_()) return -1;
        // The first pass needs a full m_150942_ match, and the second accepts any stack of the
        // same item. An exact copy wins over a merely similar one.
        for (int pass = 0; pass < 2; ++pass) {
            for (int i = 0; i < this.inventory.m_6643_(); ++i) if (!owned[i]
                    && this.inventory.m_8020_(i).m_150930_(stack.m_41720_())
                    && (pass == 1 || ItemStack.m_150942_(stack, this.inventory.m_8020_(i)))) {
                owned[i] = true;
                return i;
            }
        }
        return -1;
    }

    /**
     * A display entry stays only while its source index is inside the container and that slot
     * still holds the same item.
     */
    private boolean remains(int source, ItemStack visual) {
        return source >= 0 && source < this.inventory.m_6643_() && !visual.m_41619_()
                && this.inventory.m_8020_(source).m_150930_(visual.m_41720_());
    }

    /**
     * Drops whatever display has lost its source item, after a player takes loot out for example.
     * Only a changed tag is written back, so unchanged refreshes cause no sync.
     */
    private void refreshVisualEquipment() {
        if (this.appearance().m_128471_("FixedEquipment")) {
            this.refreshFixedEquipment();
            return;
        }
        CompoundTag a = this.appearance().m_6426_();
        ListTag clothes = a.m_128437_("Clothes", 10);
        boolean changed = false;
        // Removing from the back keeps the indices of entries not yet visited.
        for (int i = clothes.size() - 1; i >= 0; --i) {
            CompoundTag tag = clothes.m_128728_(i);
            if (!this.remains(tag.m_128451_("SourceSlot"), ItemStack.m_41712_(tag.m_128469_("Item")))) {
                clothes.remove(i);
                changed = true;
            }
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (this.m_6844_(slot).m_41619_()) continue;
            if (!this.remains(nativeSlots[slot.ordinal()], this.m_6844_(slot))) this.m_8061_(slot, ItemStack.f_41583_);
            else {
                ItemStack visual = CorpseAppearance.visualCopy(this.inventory.m_8020_(nativeSlots[slot.ordinal()]));
                // Updates a worn item when its source stack has changed but is still the same
                // item.
                if (!ItemStack.m_150942_(visual, this.m_6844_(slot))) this.m_8061_(slot, visual);
            }
        }
        // Rebuilds NativeEquipment from the worn items, so a reload through initialize or the
        // fallback in m_7378_ shows the same equipment.
        ListTag native_ = new ListTag();
        for (EquipmentSlot slot : EquipmentSlot.values()) if (!this.m_6844_(slot).m_41619_()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("Slot", slot.m_20751_());
            tag.m_128365_("Item", CorpseAppearance.visualCopy(this.m_6844_(slot)).m_41739_(new CompoundTag()));
            native_.add(tag);
        }
        if (!native_.equals(a.m_128437_("NativeEquipment", 10))) {
            a.m_128365_("NativeEquipment", native_);
            changed = true;
        }
        if (changed) this.f_19804_.m_135381_(APPEARANCE, a);
    }

    /**
     * Rebuilds both display lists from scratch out of the fixed layout, so entries never need
     * source matching.
     */
    private void refreshFixedEquipment() {
        CompoundTag a = this.appearance().m_6426_();
        ListTag clothes = new ListTag();
        ListTag native_ = new ListTag();
        for (EquipmentSlotCatalog.Entry entry : EquipmentSlotCatalog.entries()) {
            if (entry.index() >= this.fixedExtraSlotCount()) continue;
            ItemStack item = this.inventory.m_8020_(entry.index());
            if (entry.visual() && !item.m_41619_()) {
                addClothing(clothes, entry.index(), entry.index(), item);
            }
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Container slot for this EquipmentSlot, matching nativeSlots and m_7013_.
            int source = this.fixedExtraSlotCount() + slot.ordinal();
            ItemStack item = this.inventory.m_8020_(source);
            ItemStack visual = CorpseAppearance.visualCopy(item);
            // Sets the worn item even when the source is empty, so a looted slot stops showing its
            // item.
            if (!ItemStack.m_150942_(this.m_6844_(slot), visual)) this.m_8061_(slot, visual);
            if (item.m_41619_()) continue;
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("Slot", slot.m_20751_());
            tag.m_128405_("SourceSlot", source);
            tag.m_128365_("Item", visual.m_41739_(new CompoundTag()));
            native_.add(tag);
            int extra = switch (slot) {
                case HEAD -> 0; case CHEST -> 1; case LEGS -> 2; case FEET -> 3; default -> -1;
            };
            // Clothing in an armor slot also appears as clothing in extra slots 0 to 3, but only
            // when that extra slot is empty, so clothing placed there directly wins.
            if (extra >= 0 && this.inventory.m_8020_(extra).m_41619_() && item.m_41720_() instanceof ClothingItem) {
                addClothing(clothes, extra, source, item);
            }
        }
        a.m_128365_("Clothes", clothes);
        a.m_128365_("NativeEquipment", native_);
        // Compares with the current tag so that an unchanged rebuild does not resync.
        if (!a.equals(this.appearance())) this.f_19804_.m_135381_(APPEARANCE, a);
    }

    private static void addClothing(ListTag clothes, int extra, int source, ItemStack item) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("EquipmentSlot", extra);
        tag.m_128405_("SourceSlot", source);
        tag.m_128365_("Item", CorpseAppearance.visualCopy(item).m_41739_(new CompoundTag()));
        clothes.add(tag);
    }

    /**
     * Closes the corpse menu for every player who has this corpse open, before the corpse is
     * removed or emptied.
     */
    private void closeViewers() {
        if (this.m_9236_() instanceof ServerLevel level) for (ServerPlayer viewer : level.m_6907_()) {
            if (viewer.f_36096_ instanceof CorpseMenu menu && menu.corpse() == this) {
                viewer.m_6915_();
            }
        }
    }

    /**
     * Each stack is stored with its container index under Slot, so m_7378_ can put it back in the
     * same place.
     */
    private ListTag saveItems() {
        ListTag items = new ListTag();
        for (int i = 0; i < this.inventory.m_6643_(); ++i) if (!this.inventory.m_8020_(i).m_41619_()) {
            CompoundTag tag = this.inventory.m_8020_(i).m_41739_(new CompoundTag());
            tag.m_128405_("Slot", i);
            items.add(tag);
        }
        return items;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Gives no item handler, so the container is reached only through the menu.
        if (cap == ForgeCapabilities.ITEM_HANDLER) return LazyOptional.empty();
        return super.getCapability(cap, side);
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (!this.m_6084_()) return InteractionResult.PASS;
        // Burying needs sneaking with shovel_sapper in the used hand. On success the corpse is
        // removed without drops, so it is only allowed once the container reports no items.
        if (player.m_6144_() && player.m_21120_(hand).m_150930_(LDItems.ITEMS_BY_NAME.get("shovel_sapper").get())) {
            if (!this.m_9236_().f_46443_) {
                // On the server the player must pass its state checks, must not be in an active
                // zombie role, must be within m_20280_ 16.0 and must pass m_142582_ for this
                // corpse.
                if (!player.m_6084_() || player.m_5833_() || ZombieRole.active(player) || player.m_20280_(this) > 16.0
                        || !player.m_142582_(this)) {
                    return InteractionResult.FAIL;
                }
                if (!this.inventory.m_7983_()) {
                    player.m_5661_(Component.m_237115_("utility.lastdays.bury_loot"), true);
                } else if (!this.m_9236_().m_8055_(this.m_20183_().m_7495_()).m_204336_(BlockTags.f_144274_)
                        && !this.m_9236_().m_8055_(this.m_20183_().m_7495_()).m_204336_(BlockTags.f_13029_)) {
                    player.m_5661_(Component.m_237115_("utility.lastdays.bury_ground"), true);
                } else {
                    this.closeViewers();
                    this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11993_, SoundSource.PLAYERS, 0.8F, 0.8F);
                    // Uses 3 damage on the shovel, and the callback runs when the shovel breaks in
                    // that hand.
                    player.m_21120_(hand).m_41622_(3, player, p -> p.m_21190_(hand));
                    this.m_146870_();
                    player.m_5661_(Component.m_237115_("utility.lastdays.buried"), true);
                }
            }
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }
        if (player instanceof ServerPlayer sp && this.inventory.m_6542_(player)) {
            // A single view instance is given to both the server menu and the buffer writer, so
            // both sides get the same slot view.
            CorpseInventoryView access = new CorpseInventoryView(this);
            NetworkHooks.openScreen(sp, new SimpleMenuProvider((id, inventory, unused) ->
                    new CorpseMenu(id, inventory, this, access), this.m_5446_()), buf -> CorpseMenu.write(buf, this, access));
        }
        return InteractionResult.m_19078_(this.m_9236_().f_46443_);
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected void m_7324_(Entity entity) {
    }

    @Override
    protected void m_6138_() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Everything below runs only on the server for a corpse passing m_6084_. Each branch that
        // removes the corpse returns at once.
        if (!(this.m_9236_() instanceof ServerLevel level) || !this.m_6084_()) return;
        long now = level.m_7654_().m_129783_().m_46467_();
        if (this.skin().equals("infected")) {
            this.closeViewers();
            // Infected corpses never keep loot. Their items are spilled on the first tick after
            // initialize sets the skin.
            this.dropPossessions();
            this.m_146870_();
            return;
        }
        if (this.expiresAt > 0L && now >= this.expiresAt) {
            this.closeViewers();
            // At the deadline the unlooted items are cleared, not dropped, so they are lost with
            // the corpse.
            this.inventory.m_6211_();
            this.m_146870_();
            return;
        }
        // A rise needs a scheduled riseAt plus the enabled rules, the corpse reanimation rule and
        // the infected rule. Turning any of these off clears RISING and pauses the rise.
        boolean reanimates = this.riseAt > 0L && LastDaysRules.enabled(level)
                && LastDaysRules.rules(level).m_46207_(LastDaysRules.CORPSE_REANIMATION)
                && LastDaysRules.rules(level).m_46207_(LastDaysRules.INFECTED);
        if (!reanimates) this.f_19804_.m_135381_(RISING, false);
        if (reanimates && this.riseAt - now <= 200L && !this.imminentRise()) {
            this.f_19804_.m_135381_(RISING, true);
            // Makes the warning last at least 200 ticks. With a riseAt of now + 50 when the
            // warning starts, the rise moves to now + 200.
            this.riseAt = Math.max(this.riseAt, now + 200L);
            level.m_5594_(null, this.m_20183_(), SoundEvents.f_12598_, SoundSource.HOSTILE, 0.45F, 0.75F);
        }
        if (reanimates && now >= this.riseAt) {
            // Pushed forward before the spawn attempt, so a failed spawn is tried again 200 ticks
            // later instead of on every tick.
            this.riseAt = now + 200L;
            InfectedEntity zombie = LDEntityTypes.INFECTED.get().m_20615_(level);
            if (zombie == null) return;
            zombie.m_7678_(this.m_20185_(), this.m_20186_(), this.m_20189_(), this.m_146908_(), 0.0F);
            // No spawn happens if m_45786_ fails for the zombie or its box is outside the world
            // border. The corpse stays and tries again later.
            if (!level.m_45786_(zombie) || !level.m_6857_().m_61935_(zombie.m_20191_())) return;
            // The zombie carries the loot, the look and the original deadline in its persistent
            // data, so nothing is lost when the corpse goes.
            zombie.getPersistentData().m_128365_("LastDaysCorpseLoot", this.saveItems());
            zombie.setCorpseAppearance(this.appearance());
            zombie.getPersistentData().m_128356_("LastDaysCorpseExpiresAt", this.expiresAt);
            zombie.m_6593_(CorpseAppearance.name(this.appearance(), this.m_5446_()));
            zombie.m_21530_();
            // The corpse is emptied and removed only if adding the zombie succeeded, so the loot
            // is never both kept and handed on.
            if (level.m_7967_(zombie)) {
                this.closeViewers();
                this.inventory.m_6211_();
                this.m_146870_();
            }
        }
    }

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean hitByPlayer) {
        // Drops go through dropPossessions, which tags the items and sets their lifespan, not
        // through the default drop path.
        this.dropPossessions();
    }

    @Override
    protected void m_5907_() {
    }

    @Override
    public boolean m_6573_(Player player) {
        return false;
    }

    @Override
    protected void m_6668_(DamageSource source) {
        // Viewers are closed first, so no open menu points at a dead corpse while its items are
        // spilled.
        this.closeViewers();
        super.m_6668_(source);
        if (!this.inventory.m_7983_()) this.dropPossessions();
    }

    private void dropPossessions() {
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        // Spilled items keep the corpse's deadline, or get now + 36000 (30 minutes) when no
        // deadline is set.
        long now = level.m_7654_().m_129783_().m_46467_(), deadline = this.expiresAt > 0L ? this.expiresAt : now + 36000L;
        for (int i = 0; i < this.inventory.m_6643_(); ++i) {
            // m_8016_ takes the stack out of the container, so the same items are never spilled
            // twice.
            ItemStack stack = this.inventory.m_8016_(i);
            if (stack.m_41619_()) continue;
            // All items in one spill get different batch ids but share the same expiry tick.
            stack.m_41784_().m_128362_("LastDaysDeathBatch", UUID.randomUUID());
            stack.m_41784_().m_128356_("LastDaysDeathExpires", deadline);
            ItemEntity entity = new ItemEntity(level, this.m_20185_(), this.m_20186_() + 0.2, this.m_20189_(), stack);
            // Lifespan is the time left before the deadline, clamped to 1 through 1728000 ticks,
            // which is 1440 minutes at 1200 ticks per minute. A past deadline gives 1.
            entity.lifespan = (int) Math.max(1L, Math.min(1728000L, deadline - now));
            entity.m_32060_();
            level.m_7967_(entity);
        }
        // One change notice after the loop updates the display once for all removed items.
        this.inventory.m_6596_();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Version 2 marks the slot-indexed item format that m_7378_ checks for.
        tag.m_128405_("CorpseDataVersion", 2);
        tag.m_128365_("CorpseItems", this.saveItems());
        tag.m_128365_("CorpseAppearance", this.appearance().m_6426_());
        tag.m_128385_("CorpseNativeSlots", this.nativeSlots);
        tag.m_128356_("RiseAt", this.riseAt);
        tag.m_128356_("ExpiresAt", this.expiresAt);
        tag.m_128359_("CorpseSkin", this.skin());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Stops the container's change hook from rebuilding visuals while items are loaded before
        // nativeSlots are restored. finishCapture turns it back on.
        this.visualsReady = false;
        this.inventory.m_6211_();
        ListTag items = tag.m_128437_("CorpseItems", 10);
        if (tag.m_128451_("CorpseDataVersion") >= 2) {
            for (Tag raw : items) {
                CompoundTag item = (CompoundTag) raw;
                int slot = item.m_128451_("Slot");
                // Saved slot indices outside the 64-slot container are skipped.
                if (slot >= 0 && slot < this.inventory.m_6643_()) {
                    this.inventory.m_6836_(slot, ItemStack.m_41712_(item));
                }
            }
        } else this.inventory.m_7797_(items);
        CompoundTag a = tag.m_128469_("CorpseAppearance").m_6426_();
        // An older save with no appearance gets one built from its skin and an empty clothing
        // list, so the display code always finds a tag.
        if (a.m_128456_()) {
            a.m_128359_("BaseSkin", tag.m_128461_("CorpseSkin"));
            a.m_128365_("Clothes", new ListTag());
        }
        this.f_19804_.m_135381_(APPEARANCE, a);
        int[] saved = tag.m_128465_("CorpseNativeSlots");
        // The saved links are used only if they have one entry per EquipmentSlot. Otherwise all
        // are reset to -1 so finishCapture matches them again.
        if (saved.length == this.nativeSlots.length) this.nativeSlots = saved;
        else Arrays.fill(this.nativeSlots, -1);
        this.riseAt = tag.m_128454_("RiseAt");
        this.expiresAt = tag.m_128454_("ExpiresAt");
        if (tag.m_128441_("CorpseSkin")) this.f_19804_.m_135381_(SKIN, tag.m_128461_("CorpseSkin"));
        this.m_21557_(true);
        // Relinks any missing sources and rebuilds the display from the loaded container.
        this.finishCapture();
    }
}
