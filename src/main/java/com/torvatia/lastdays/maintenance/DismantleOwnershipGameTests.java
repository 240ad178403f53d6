/*
 * Runs game tests that call GearMaintenanceItem.complete for a fake player holding the disassembly
 * tool in the main hand and a weapon in the off hand, then check where the weapon's stored
 * magazine-state stacks end up: in the open menu, the inventory, garment pockets, or as item
 * entities carrying the player's UUID as "Thrower". The helpers build the player with the
 * InventoryClothingItem that has the most storageSlots, and can fill its pockets so that outputs
 * have to go on the ground. ReturnGuard is registered on the Forge event bus around a single
 * complete call, so it can disturb the player while drops join the level. Each test unregisters it
 * in a finally block so that later passes and tests are not affected.
 */
package com.torvatia.lastdays.maintenance;

import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.gameplay.GameTestEntityChunks;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.ItemStackInventory;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class DismantleOwnershipGameTests {
    /**
     * Throwing IllegalStateException with the message is how a check fails the surrounding game
     * test.
     */
    private static void require(boolean ok,String why){ if(!ok) throw new IllegalStateException(why); }
    private static ItemStack item(String id){ return new ItemStack((ItemLike)LDItems.ITEMS_BY_NAME.get(id).get()); }
    /**
     * The "DismantleOwned" string makes otherwise identical stacks distinct, so the later
     * tag-sensitive comparisons only pass if that exact stack, with its marker, was returned.
     */
    private static ItemStack serial(ItemStack stack,String marker){ stack.m_41784_().m_128359_("DismantleOwned",marker); return stack; }
    /**
     * A random UUID per call lets belongs() ignore drops left by players from earlier loop passes.
     * When full is true, every pocket cell gets a 64-stack, so dismantle outputs cannot fit in the
     * garment.
     */
    private static FakePlayer player(GameTestHelper h,boolean full,boolean creative){
        var p=new FakePlayer(h.m_177100_(),new GameProfile(UUID.randomUUID(),"DismantleOwner"));
        p.m_143403_(creative?GameType.CREATIVE:GameType.SURVIVAL);
        p.m_146884_(Vec3.m_82539_(h.m_177449_(new BlockPos(2,2,2))));
        var clothing=(InventoryClothingItem)LDItems.ITEMS_BY_NAME.values().stream().map(v->v.get()).filter(i->i instanceof InventoryClothingItem).max(Comparator.comparingInt(i->((InventoryClothingItem)i).storageSlots())).orElseThrow();
        var garment=new ItemStack(clothing); var pockets=new ItemStackInventory(garment,clothing.storageSlots());
        if(full) for(int i=0;i<pockets.m_6643_();i++) pockets.m_6836_(i,new ItemStack(Items.f_41905_,64));
        p.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new)
            .setExtraStack(EquipmentSlotCatalog.firstSlotOfType(clothing.slotType()),garment);
        p.m_20260_(true);
        return p;
    }
    /**
     * finish() casts the main-hand item to GearMaintenanceItem, so this must run before it.
     * Inventory indices 1 to 5 are filled here, and hidden() relies on that. The returned menu is
     * also installed as the player's f_36096_, so the payout sees it as the open menu.
     */
    private static ExtraInventoryMenu hold(FakePlayer p,ItemStack gun){
        p.m_21008_(InteractionHand.MAIN_HAND,item("tool_gear_disassembly"));
        p.m_21008_(InteractionHand.OFF_HAND,gun);
        for(int i=1;i<6;i++) p.m_150109_().m_6836_(i,new ItemStack(Items.f_41905_,64));
        var menu=new ExtraInventoryMenu(93,p.m_150109_()); p.f_36096_=menu; return menu;
    }
    /**
     * The entity is serialised into a fresh tag and its "Thrower" UUID is compared with the
     * player's. An entity without that key never belongs.
     */
    private static boolean belongs(ItemEntity entity,FakePlayer player){
        CompoundTag tag=new CompoundTag(); entity.m_7380_(tag);
        return tag.m_128403_("Thrower") && player.m_20148_().equals(tag.m_128342_("Thrower"));
    }
    /**
     * Only owned item entities inside the player's bounding box grown by 5 are counted, so
     * unrelated drops in the structure are ignored.
     */
    private static List<ItemEntity> drops(FakePlayer p){
        return p.m_284548_().m_6443_(ItemEntity.class,p.m_20191_().m_82400_(5),entity->belongs(entity,p));
    }
    private static boolean finish(FakePlayer p,ItemStack gun){
        return ((GearMaintenanceItem)p.m_21205_().m_41720_()).complete(p,p.m_21205_(),gun);
    }
    /**
     * Indices 6 to 35 start empty and hold() never touches them, so anything found there was
     * written by the dismantle.
     */
    private static void hidden(FakePlayer p){
        for(int i=6;i<36;i++) require(p.m_150109_().m_8020_(i).m_41619_(),"Dismantle wrote hidden survival slot "+i);
    }
    /**
     * Sums the counts of stacks that match wanted under m_150942_, first across f_35974_ and then
     * across the pockets of every equipped InventoryClothingItem. The result is compared with the
     * expected count to catch both loss and duplication.
     */
    private static int savedCount(FakePlayer p,ItemStack wanted){
        int count=0;
        for(var stack:p.m_150109_().f_35974_)
            if(ItemStack.m_150942_(stack,wanted)) count+=stack.m_41613_();
        var data=p.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new);
        for(int i=0;i<LastDaysPlayerData.EQUIPMENT_SLOT_COUNT;i++){
            var garment=data.getExtraStack(i);
            if(!(garment.m_41720_() instanceof InventoryClothingItem item)) continue;
            var pockets=new ItemStackInventory(garment,item.storageSlots());
            for(int cell=0;cell<pockets.m_6643_();cell++){
                var stack=pockets.m_8020_(cell);
                if(ItemStack.m_150942_(stack,wanted)) count+=stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Each pass uses a fresh player with empty pockets, so every output should be placed without
     * any ground drop. The "creative" pass dismantles weapon_ak74m in creative mode.
     */
    @GameTest(m_177046_="weapon_test_empty",m_177042_=300,m_177043_="lastdays_dismantle_pending_owners")
    public static void pendingFirearmShotgunAndCrossbowItemsReturnExactlyAndCreativeRetainsNativeSlots(GameTestHelper h){
        GameTestEntityChunks.run(h,h.m_177449_(new BlockPos(2,2,2)),()->{
        for(String id:new String[]{"weapon_ak74m","weapon_bm16","weapon_crossbow","creative"}){
            boolean creative=id.equals("creative"); var p=player(h,false,creative);
            var gun=item(creative?"weapon_ak74m":id); var state=WeaponMagazineState.edit(gun);
            var expected=new ArrayList<ItemStack>();
            // weapon_bm16 stores a marked 2-slug reserve and a marked single extracted shell. The
            // crossbow stores two marked arrows. Other weapons get five ammo_ak74m stacks, one
            // under each state key and marked with that key.
            if(id.equals("weapon_bm16")){
                expected.add(serial(new ItemStack((ItemLike)LDItems.ITEMS_BY_NAME.get("bullet_slug").get(),2),"reserved-shells"));
                expected.add(serial(new ItemStack((ItemLike)LDItems.ITEMS_BY_NAME.get("bullet_slug").get()),"extracted-live-shell"));
                WeaponMagazineState.put(state,"ShellReserved",expected.get(0));
                WeaponMagazineState.put(state,"ShellExtracted",expected.get(1));
            } else if(id.equals("weapon_crossbow")){
                expected.add(serial(new ItemStack(Items.f_42412_),"reserved-arrow"));
                expected.add(serial(new ItemStack(Items.f_42412_),"loaded-arrow"));
                WeaponMagazineState.put(state,"ArrowReserved",expected.get(0));
                WeaponMagazineState.put(state,"ArrowLoaded",expected.get(1));
            } else {
                for(String key:new String[]{"Magazine","Reserved","Incoming","Detached","Ejected"}){
                    // Each magazine's m_41721_ value is set to m_41776_()-3, so the returned stack
                    // must keep that value as well as its marker.
                    var mag=serial(item("ammo_ak74m"),key); mag.m_41721_(mag.m_41776_()-3); expected.add(mag);
                    WeaponMagazineState.put(state,key,mag);
                }
            }
            var menu=hold(p,gun); var tool=p.m_21205_();
            require(finish(p,gun)&&gun.m_41619_(),"Pending owners blocked valid disassembly: "+id);
            // In survival, each expected stack must be findable through the menu installed by
            // hold().
            if(!creative) for(var wanted:expected) require(!menu.findFirstAvailable(s->ItemStack.m_150942_(s,wanted)).m_41619_(),"Live pocket omitted returned item");
            // Creative requires inventory index 6 to be filled, an index hold() left empty.
            if(creative) require(!p.m_150109_().m_8020_(6).m_41619_(),"Creative result missed native inventory capacity");
            else { require(tool.m_41773_()==1,"Tool wear differs"); hidden(p); }
            // After m_6915_, savedCount must equal each stack's own count. For example, the bm16
            // reserve must total exactly 2 across the inventory and pockets.
            p.m_6915_();
            for(var wanted:expected)
                require(savedCount(p,wanted)==wanted.m_41613_(),"Pending item lost/duplicated/NBT changed after close: "+id+" "+wanted);
            require(drops(p).isEmpty(),"Unexpected ground duplicate with available capacity");
        }
        h.m_177412_();
        });
    }

    /**
     * Exactly one behaviour is chosen by the constructor used, and count counts owned item
     * entities joining the level. On the first join, replaceMenu swaps in a new
     * ExtraInventoryMenu, mode switches the game mode, and stale writes Items.f_42415_ into
     * inventory index 1. With all three off, as in ReturnGuard(p,false), the third join is
     * cancelled instead.
     */
    public static final class ReturnGuard {
        final FakePlayer player; final boolean stale; final GameType mode; final boolean replaceMenu; int count;
        ReturnGuard(FakePlayer player,boolean stale){ this.player=player; this.stale=stale; this.mode=null; this.replaceMenu=false; }
        ReturnGuard(FakePlayer player,GameType mode){ this.player=player; this.stale=false; this.mode=mode; this.replaceMenu=false; }
        ReturnGuard(FakePlayer player){ this.player=player; this.stale=false; this.mode=null; this.replaceMenu=true; }
        @SubscribeEvent
        public void join(EntityJoinLevelEvent event){
            if(event.getEntity() instanceof ItemEntity entity&&belongs(entity,player)){
                count++;
                if(replaceMenu&&count==1) player.f_36096_=new ExtraInventoryMenu(101,player.m_150109_());
                else if(mode!=null&&count==1) player.m_143403_(mode);
                else if(stale&&count==1) player.m_150109_().m_6836_(1,new ItemStack(Items.f_42415_));
                else if(mode==null&&!stale&&!replaceMenu&&count==3) event.setCanceled(true);
            }
        }
    }

    /**
     * Full pockets force the outputs onto the ground, where the guard rejects the third spawn.
     * complete must then return false with the weapon equal to its copy, tool m_41773_ still 0, no
     * owned drops left, and saved player data unchanged.
     */
    @GameTest(m_177046_="weapon_test_empty",m_177042_=300,m_177043_="lastdays_dismantle_rejected_ground")
    public static void rejectedThirdGroundReturnRollsBackEveryEarlierPartAndPreservesDonorToolAndPockets(GameTestHelper h){
        GameTestEntityChunks.run(h,h.m_177449_(new BlockPos(2,2,2)),()->{
        var p=player(h,true,false); var gun=item("weapon_ak74m"); var mag=serial(item("ammo_ak74m"),"pending-rejected");
        WeaponMagazineState.put(WeaponMagazineState.edit(gun),"Reserved",mag);
        hold(p,gun); var before=gun.m_41777_(); var tool=p.m_21205_(); var data=p.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new).save();
        var guard=new ReturnGuard(p,false); MinecraftForge.EVENT_BUS.register(guard);
        try{ require(!finish(p,gun),"Rejected ground payout consumed weapon"); }
        finally{ MinecraftForge.EVENT_BUS.unregister(guard); }
        require(guard.count==3&&ItemStack.m_41728_(before,gun)&&tool.m_41773_()==0&&drops(p).isEmpty(),
            "Rejected payout left partial world rewards or consumed donor/tool");
        require(data.equals(p.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new).save()),
            "Rejected payout changed pockets");
        // Without the guard the same call must succeed exactly once, leaving exactly one ground
        // entity equal to the marked magazine.
        require(finish(p,gun)&&gun.m_41619_()&&tool.m_41773_()==1,"Retry did not dismantle once");
        var pending=drops(p).stream().filter(e->ItemStack.m_41728_(mag,e.m_32055_())).toList();
        // The remaining drops are removed so they cannot be counted by later tests.
        require(pending.size()==1,"Retry lost/duplicated pending magazine"); hidden(p); p.m_6915_(); drops(p).forEach(Entity::m_146870_); h.m_177412_();
        });
    }

    /**
     * In the replaceMenu pass the menu is closed with m_6915_ before the guard is registered, and
     * the guard then installs a new menu on the first drop. In the other pass the guard changes
     * inventory index 1 instead. Both passes must be rejected, leaving the callback's change in
     * place.
     */
    @GameTest(m_177046_="weapon_test_empty",m_177042_=300,m_177043_="lastdays_dismantle_stale_receipt")
    public static void groundCallbackCannotMakeAStalePayoutOverwriteNewBelongings(GameTestHelper h){
        GameTestEntityChunks.run(h,h.m_177449_(new BlockPos(2,2,2)),()->{
        for(boolean replaceMenu:new boolean[]{false,true}){
            var p=player(h,true,false); var gun=item("weapon_bm16"); hold(p,gun);
            if(replaceMenu) p.m_6915_();
            var before=gun.m_41777_(); var tool=p.m_21205_();
            var guard=replaceMenu?new ReturnGuard(p):new ReturnGuard(p,true); MinecraftForge.EVENT_BUS.register(guard);
            try{ require(!finish(p,gun),"Stale inventory/menu payout committed"); } finally{ MinecraftForge.EVENT_BUS.unregister(guard); }
            require(ItemStack.m_41728_(before,gun)&&tool.m_41773_()==0&&drops(p).isEmpty(),
                "Stale payout consumed donor/tool or left partial drops");
            require(replaceMenu?p.f_36096_ instanceof ExtraInventoryMenu:p.m_150109_().m_8020_(1).m_150930_(Items.f_42415_),
                "Payout overwrote callback inventory/menu");
            hidden(p); p.m_6915_();
        }
        h.m_177412_();
        });
    }

    @GameTest(m_177046_="weapon_test_empty",m_177042_=300,m_177043_="lastdays_dismantle_changed_mode")
    public static void modeChangeDuringGroundReturnCancelsInsteadOfUsingTheWrongInventoryLayout(GameTestHelper h){
        GameTestEntityChunks.run(h,h.m_177449_(new BlockPos(2,2,2)),()->{
        // Switching to creative or spectator on the first drop must make complete return false
        // with nothing spent and no drops left behind.
        for(var mode:new GameType[]{GameType.CREATIVE,GameType.SPECTATOR}){
            var p=player(h,true,false); var gun=item("weapon_ak74m"); hold(p,gun); var before=gun.m_41777_(); var tool=p.m_21205_();
            var guard=new ReturnGuard(p,mode); MinecraftForge.EVENT_BUS.register(guard);
            try{ require(!finish(p,gun),"Mode-changing payout committed old inventory layout"); } finally{ MinecraftForge.EVENT_BUS.unregister(guard); }
            require(ItemStack.m_41728_(before,gun)&&tool.m_41773_()==0&&drops(p).isEmpty(),
                "Mode-changing payout spent donor/tool or left partial drops");
            p.m_6915_();
        }
        h.m_177412_();
        });
    }
}
