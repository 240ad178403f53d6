/*
 * Checks how a stray dog is tamed and who can command it afterwards. The owner and a guest take
 * turns feeding the dog, and the test reads its tame state and trust along the way. Tame and sit
 * state are then checked as the guest and the owner each interact with the dog. The `finally`
 * block discards the dog.
 */
package com.torvatia.lastdays.entity;

import static com.torvatia.lastdays.TestPlayers.interact;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.LifeRules;
import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.registry.LDEntityTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class DogTest {
    @Test
    void threeFeedsFromOneHandTameAStrayThatThenObeysOnlyItsOwner() throws Exception {
        ServerPlayer owner = TestPlayers.join("DogOwner", 500, 1500), guest = TestPlayers.join("DogGuest", 502, 1500);
        DogEntity dog = LDEntityTypes.DOG.get().m_20615_(owner.m_284548_());
        try (LifeRules rules = new LifeRules()) {
            dog.m_7678_(501.5, 64, 1501.5, 0, 0);
            owner.m_284548_().m_7967_(dog);
            owner.m_21008_(InteractionHand.MAIN_HAND, TestPlayers.item("food_preserves"));
            // The owner holds 4 preserves: one for the first feed and three more for the run of
            // three in a row.
            owner.m_21205_().m_41764_(4);
            guest.m_21008_(InteractionHand.MAIN_HAND, TestPlayers.item("food_preserves"));
            interact(owner, dog);
            interact(guest, dog);
            interact(owner, dog);
            // Owner, guest, owner: the guest's feed broke the run, so the dog is still not tame.
            assertFalse(dog.m_21824_(), "feeds from two hands added up to a tame");
            // Trust is 1 after that sequence, so the guest's feed reset the count and only the
            // owner's last feed counts.
            assertEquals(1, dog.trust());
            interact(owner, dog);
            assertFalse(dog.m_21824_());
            interact(owner, dog);
            // The owner's third feed in a row tames the dog and makes the owner its owner.
            assertTrue(dog.m_21830_(owner), "three feeds in a row did not tame the stray");
            // Once tamed, the dog is ordered to sit.
            assertTrue(dog.m_21827_());
            // All 4 preserves have been used, so every feed consumed one.
            assertTrue(owner.m_21205_().m_41619_(), "food was not eaten");
            guest.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            interact(guest, dog);
            // A stranger's interaction with an empty hand leaves the sit order unchanged.
            assertTrue(dog.m_21827_(), "a stranger commanded the dog");
            interact(owner, dog);
            // The owner's interaction clears the sit order, so the dog follows.
            assertFalse(dog.m_21827_(), "the owner could not call the dog to follow");
        } finally {
            dog.m_146870_();
        }
    }
}
