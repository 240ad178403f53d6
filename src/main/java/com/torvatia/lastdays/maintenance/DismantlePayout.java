/*
 * Places dismantle outputs and then spends one donor and wears the tool, or returns false with
 * none of that applied. Placement is planned first without writing anything: players who use
 * pockets get a ReceiptPlan from the open SharedInventoryMenu's personal inventory or from a
 * throwaway menu, and other players get a simulated copy of the 36 inventory slots. Leftovers are
 * spawned as owned item entities. Because each spawn fires join callbacks that may change the
 * player, every captured reference and snapshot is checked again afterwards, and only then is the
 * plan written. The finally block removes all spawned entities unless commit reached the end.
 */
package com.torvatia.lastdays.maintenance;

import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.SharedInventoryMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

final class DismantlePayout {
    private DismantlePayout(){}
    static boolean commit(ServerPlayer p,ItemStack tool,ItemStack donor,List<ItemStack> outputs){
        var toolBefore=tool.m_41777_(); var donorBefore=donor.m_41777_(); var main=p.m_21205_(); var off=p.m_21206_();
        var mainBefore=main.m_41777_(); var offBefore=off.m_41777_(); AbstractContainerMenu menu=p.f_36096_;
        var dropped=new ArrayList<ItemEntity>(); var expected=new ArrayList<ItemStack>(); boolean committed=false;
        boolean sharedInventory=SurvivorInventory.usesPockets(p); ExtraInventoryMenu.ReceiptPlan shared=null;
        List<ItemStack> creativeBefore=null,creativeAfter=null, overflow;
        if(sharedInventory){
            // With no SharedInventoryMenu open, a menu with id -1 is built over the player's
            // inventory only to compute the plan.
            var inventory=p.f_36096_ instanceof SharedInventoryMenu open?open.personalInventory():new ExtraInventoryMenu(-1,p.m_150109_());
            shared=inventory.planReceipt(outputs);
            // A null plan means the outputs cannot be placed, so this returns before anything is
            // spawned.
            if(shared==null) return false;
            overflow=shared.overflow();
        } else {
            creativeBefore=new ArrayList<>(); creativeAfter=new ArrayList<>(); overflow=new ArrayList<>();
            // creativeBefore detects outside changes later, while creativeAfter receives the
            // simulated insertion.
            for(int i=0;i<36;i++){ creativeBefore.add(p.m_150109_().m_8020_(i).m_41777_()); creativeAfter.add(p.m_150109_().m_8020_(i).m_41777_()); }
            for(var output:outputs){ var left=output.m_41777_(); insert(creativeAfter,left); if(!left.m_41619_()) overflow.add(left); }
        }
        try{
        for(var stack:overflow){
            var entity=new ItemEntity(p.m_284548_(),p.m_20185_(),p.m_20188_()-0.3D,p.m_20189_(),stack.m_41777_());
            // The player's UUID set here is what the tests read back as "Thrower".
            entity.m_32052_(p.m_20148_()); entity.m_32060_();
            entity.m_20256_(p.m_20154_().m_82490_(0.12D).m_82520_(0.0D,0.05D,0.0D));
            boolean accepted=p.m_284548_().m_7967_(entity);
            // The entity is recorded before the acceptance check, so the finally block removes it
            // even when this spawn is the one that fails.
            dropped.add(entity); expected.add(stack.m_41777_());
            if(!accepted||entity.m_213877_()||!ItemStack.m_41728_(stack,entity.m_32055_())) return false;
        }
        // Anything that changed while the drops were spawned cancels the payout
        if(!p.m_6084_()||p.m_9232_()||p.m_5833_()||!p.m_6144_()||p.m_20142_()||p.f_36096_!=menu
                ||SurvivorInventory.usesPockets(p)!=sharedInventory||p.m_21205_()!=main||p.m_21206_()!=off
                ||!ItemStack.m_41728_(mainBefore,main)||!ItemStack.m_41728_(offBefore,off)
                ||!ItemStack.m_41728_(toolBefore,tool)||!ItemStack.m_41728_(donorBefore,donor)) return false;
        // Every earlier drop must still be present and still hold exactly the stack it was spawned
        // with.
        for(int i=0;i<dropped.size();i++) if(dropped.get(i).m_213877_()||!ItemStack.m_41728_(expected.get(i),dropped.get(i).m_32055_())) return false;
        if(shared==null){
            // Any slot that differs from its snapshot aborts the payout. After that, only the
            // slots the simulation changed are written.
            for(int i=0;i<36;i++) if(!ItemStack.m_41728_(creativeBefore.get(i),p.m_150109_().m_8020_(i))) return false;
            for(int i=0;i<36;i++) if(!ItemStack.m_41728_(creativeBefore.get(i),creativeAfter.get(i))) p.m_150109_().m_6836_(i,creativeAfter.get(i).m_41777_());
        } else if(!shared.inventory().commit()) return false;
        // Reached only after every check has passed. Setting committed keeps the drops in the
        // world.
        donor.m_41774_(1); tool.m_41622_(1,p,user->user.m_21190_(InteractionHand.MAIN_HAND)); committed=true; return true;
        } finally { if(!committed) dropped.forEach(Entity::m_146870_); }
    }
    /**
     * Simulates insertion in two passes. The first pass tops up non-empty stacks that match left,
     * up to m_41741_; Math.max keeps an over-full target from giving a negative amount. The second
     * pass splits the rest into empty slots in order. For example, 70 left with m_41741_ 64 and
     * slots [60, empty, empty] adds 4 to the first slot, then puts 64 in the second slot and 2 in
     * the third.
     */
    private static void insert(List<ItemStack> slots,ItemStack left){
        for(var target:slots){
            if(left.m_41619_()) return;
            if(target.m_41619_()||!ItemStack.m_150942_(target,left)) continue;
            int n=Math.min(left.m_41613_(),Math.max(0,target.m_41741_()-target.m_41613_()));
            target.m_41769_(n); left.m_41774_(n);
        }
        for(int i=0;i<slots.size()&&!left.m_41619_();i++) if(slots.get(i).m_41619_()) slots.set(i,left.m_41620_(Math.min(left.m_41613_(),left.m_41741_())));
    }
}
