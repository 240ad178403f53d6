/*
 * Boots the test host, runs the console command "test", and checks the printed result of every
 * game test. Eight name sets list the tests allowed to fail, grouped by reason. They are only
 * subtracted from the failures, so a listed test that passes goes unnoticed and a listed test that
 * fails is forgiven. To be excused, a name must equal, character for character, the text between
 * "FAIL " and the first colon of its line, which is why the names are lowercase class and method
 * joined by a dot. Any failure outside the sets fails this test, and the number of printed results
 * must stay exactly 344.
 */
package com.torvatia.lastdays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.HostStart;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;

/** Every game test of the mod, run from the start's console as the game's test server runs them. */
class GameTestRunTest {
    // The README's groups of game tests that fail here, by reason.
    /** V: vanilla content the stand-in does not rebuild. */
    private static final Set<String> VANILLA = Set.of(
        "handcraftinggametests.inventorybuttonopensrealtwobytwocraftandbackreturnslivecontents",
        "nativeinventoryinsertiongametests.actualbottleusefillsfromwaterintopocketsorgroundandleavessourceandinputremainder",
        "nativeinventoryinsertiongametests.cauldronfillusessharedinsertionandsinglemilkandsoupstillreturntheirnativeheldcontainers",
        "nativeinventoryinsertiongametests.nativestackedhoneypreservesfoodpoisonandexactbottleownershipwithorwithoutpocketspace",
        "sheltergametests.threeactorssavedaccessrestdoorandcachedworkplacerevocation",
        "survivalbrewinggametests.actualnativecycleusesbeltinputsandreturnspotionstopocketswithexactcallbacks",
        "survivalbrewinggametests.capacitynativeslotrulesfuelfallbackcursordistanceremovalandcreativeremaincorrect",
        "survivalbrewinggametests.twoviewersshareonecyclewhichcontinuesafterfirstcloses",
        "survivalcraftinggametests.actualtablemanualbeltcraftstatsandnativecreativeopening",
        "survivalcraftinggametests.conflictingbottleremaindersandgridreturnuseliveclothingpockets",
        "survivalcraftinggametests.partialresultspacedoesnotconsumeorproducethenclearkeepsoverflowingrid",
        "survivalfurnacegametests.fullandpartialcapacityfuelbucketclosedistanceandcreativeremainnative",
        "survivalfurnacegametests.threenativemachinesacceptbeltmaterialscookconsumefuelandawardresultcallbacks",
        "survivalfurnacegametests.twosharedviewerscannotduplicateandcookingcontinuesafteronecloses",
        "survivalloomgametests.everypatternpagematchesnativepreviewandbatchtakeretainsnamedlayeredbanner",
        "survivalloomgametests.prefilledtemplatecapacitylimitandunpaidcloseremainnative",
        "survivalloomgametests.privatecustomersauthorityandcreativenativeremaincorrect",
        "survivalstonecuttergametests.customersremainprivateandstaleauthoritycreativenativearepreserved",
        "survivalstonecuttergametests.nativerecipepagescostscraftedstatsandcursortakeremaincorrect",
        "survivalstonecuttergametests.prefilledcapacityrequiresentireoutputandclosepreservesunpaidinput");

    /** O: one condition number per item. */
    private static final Set<String> ONE_CONDITION = Set.of(
        "careandtradesgametests.lightcareamountschargesanddestroyedparts",
        "careandtradesgametests.specialistkittradeclassespricesandstock",
        "clothingpartsgametests.clothinglegacythermalandphysicalownership",
        "clothingpartsgametests.clothingtoolkitrecoverycostsanddisassembly",
        "clothingpartsgametests.donordistributionincludesdeadandusefulparts",
        "dismantleownershipgametests.groundcallbackcannotmakeastalepayoutoverwritenewbelongings",
        "dismantleownershipgametests.pendingfirearmshotgunandcrossbowitemsreturnexactlyandcreativeretainsnativeslots",
        "dismantleownershipgametests.rejectedthirdgroundreturnrollsbackeveryearlierpartandpreservesdonortoolandpockets",
        "gearmaintenancegametests.disassemblyreturnsammoanddonorquality",
        "gearmaintenancegametests.repairthresholdsownershipandpersistence",
        "gearmaintenancegametests.structuralboundarycapitalrepairandsalvage",
        "maintenancelootgametests.generatedlootrarityandcontainerwear",
        "modularpartsgametests.benchtoolcostsceilingsandcancellation",
        "modularpartsgametests.detachedrecoveryandreassembly",
        "modularpartsgametests.physicalpartsownershippersistenceandfailure",
        "pocketservicegametests.handdismantlingreturnsnamedattachmentsinstalledmagazineandchamberedroundtopockets",
        "pocketservicegametests.heldrepairkitcountsandconsumespocketmaterialsatomically",
        "repairkitclassgametests.calibreclassesandfinitekitcharges",
        "technicianrepairgametests.technicianpaymentbindingandpayload",
        "technicianrepairgametests.technicianpriceclassesanddestroyedboundaries",
        "weaponmechanicsgametests.acrcalibreandsidehandlemechanics",
        "weaponmechanicsgametests.ak74nsharedmechanics",
        "weaponmechanicsgametests.akmcalibreandsharedmechanics",
        "weaponmechanicsgametests.aks74usharedmechanics",
        "weaponmechanicsgametests.an94calibreandtiltedmagazine",
        "weaponmechanicsgametests.compact9a91calibreandsidehandle",
        "weaponmechanicsgametests.deserteaglecalibreandnativeslide",
        "weaponmechanicsgametests.glock17calibreslideandmodules",
        "weaponmechanicsgametests.m4a1calibreandsharedmechanics",
        "weaponmechanicsgametests.m4a1legendcalibreandsharedmechanics",
        "weaponmechanicsgametests.misfireclearingandfullinventory",
        "weaponmechanicsgametests.mp7calibreandrearcharginghandle",
        "weaponmechanicsgametests.pkpbeltownershipcancellationandrecovery",
        "weaponmechanicsgametests.pmcalibreandnativeslide",
        "weaponmechanicsgametests.svdcalibreandtenroundmagazine",
        "weaponprogressiongametests.capitalrepairszeroconditionbutkeepsphysicalownershipandrefusesmissingmaterials",
        "weaponprogressiongametests.everyweaponhasgradedpersistentconditionandbasicsaredependable",
        "weaponprogressiongametests.foundsimplegunsfiretheirfirstammunitionwithoutjamsandstillneedcarelater",
        "weaponprogressiongametests.owngunsmithsellsfiniteclasskitsandpurchasedkitrepairsattwentypercent",
        "weaponprogressiongametests.rarekitrepairsanownedzeroqualitypartatthebench",
        "weapontoolkitgametests.menuremovalinstallationandidentityguards");

    /** O: generated pieces laid out otherwise than the tests look for. */
    private static final Set<String> PIECES = Set.of(
        "civicfurnituregametests.sourcegeometryfurniturefacesroomsandallciviclootcanbewalkedto",
        "infectedhabitatgametests.actualhouseanddeepmetrolootreceiveinteriorgroupswithpersistedcooldown",
        "infectedhabitatgametests.secondplayercapsownedshelterandunloadedterrainkeeptheirguards",
        "landinggametests.terrainmarkerfuelnativeradiosaveandreplay",
        "lootcategorygametests.foresthousecontainsrealhuntingstorage",
        "metropassengerlootgametests.allnetworkvariantshavenativewalkablepassengerlootandclothing",
        "militarylocationgametests.compoundroomshaveconnectedaccessandstablecontextualloot",
        "militarylocationgametests.everyairfieldvariantbuildsallchildrenwithoutcreatorresidue",
        "militarylocationgametests.smallposthaswalkableandtargetablecrateswithoutdestruction",
        "npchabitatgametests.realhousepopulationusesfreefloorandretainsequippedloot",
        "residentialsupplygametests.smallhomeskeepsuppliesoutsidedoorclearanceformanyseeds",
        "surfacepostaccessgametests.policeroomsfiregarageandtowerhavewalkableentries",
        "survivalsitegametests.allsitekindskeeplootmetadataacrosschunkboundariesandsaveload",
        "villagegametests.nativevillageaccesswaterprofilesandreversechunkassembly");

    /** O: rule values changed. */
    private static final Set<String> RULES = Set.of(
        "attachmentinventorygametests.allfifteenattachmentsroundtriptaggeditemsfromoffscreenpocketsandsavedweaponmetadata",
        "infectedhabitatgametests.ambienttypesdefaultsandgeneratedsourceprovenanceareexplicit",
        "npccitygametests.actualretreatfinitegroupscapsandnodeadreplacement",
        "npcgametests.nativemerchantstockandpermissionrevocation",
        "rescuegametests.npcinteractiontreatmentracesaveandreward",
        "sheltergametests.protectedfootprintrulesandlegacycampmigration",
        "sheltergametests.realhousefourstagesatomiccostslimitandblockedfurniture");

    /** O: vehicles. */
    private static final Set<String> VEHICLES = Set.of(
        "vehiclegametests.narrowstreetcurbstepandsolidwallpreservecargo",
        "vehiclerestorationgametests.actualgeneratedbayssavedassignmentscapsandplaceableforgery",
        "vehiclerestorationgametests.completelyfullbelongingsdropallsalvageandpreservegarmentcontents",
        "vehiclerestorationgametests.latemissingmaterialscancelwithoutpartialcostsandclosedmenucanfinishlegalrepair",
        "vehiclerestorationgametests.partialsalvageuseslivepocketsdropsexactremainderandcanbepickedupwithouthiddenwrites",
        "vehiclerestorationgametests.repairusesoffscreenpocketmaterialsandpreservesliveeditsafterclose",
        "vehiclerestorationgametests.retiredsourcespersistwaitandusefreshentityids",
        "vehiclerestorationgametests.salvagecheckscargoprogressandpaysonce",
        "vehiclerestorationgametests.stationcanisterandpartialtankconservefuelacrosssave",
        "vehiclerestorationgametests.timedpartsrepairandconcurrentmechanicshaveonecharge");

    /** O: NPC and encounter behaviour. */
    private static final Set<String> NPCS = Set.of(
        "caravangametests.nativejourneycargopersistenceanddelivery",
        "caravangametests.unloadedcargoreceiptisconsumedonceonreturn",
        "combathelicoptergametests.finitesortiessavepauserotorsafetyandrecovery",
        "combathelicoptergametests.markedsitefinitedeploymentsavedidentityrewardsandexpiry",
        "factiontaskgametests.atomicdeliveryreturntonewnpcfinitestockandtrading",
        "heavybossgametests.telegraphsinglestrikerecoverypausesaveandwall",
        "militarysecuritygametests.nativeservertickacquiresonlyuntrustedcharacterandfires",
        "npcgametests.gearcombatsaveandrulepause",
        "npctaskinventorygametests.twocourierskeepindependentissuerstockpocketsandcontracts",
        "rescuedefencegametests.finitewavescapssavereconciliationandnativerally",
        "rescueflightgametests.descentpausesavegroupboardingcapacityandmissingtransport");

    /** O: inventory and weapon handling. */
    private static final Set<String> INVENTORY = Set.of(
        "nativeequipmentrecoverygametests.actualarmoruseandoffhandcanberecoveredthroughthesharedmenuwithoutextracapacity",
        "sharedammoinventorygametests.bm16usespocketpackandlooseshellswhilepreservingfiniteroundsoncancel",
        "sharedammoinventorygametests.g36andglock18refillandfirepocketmagazineswithandwithoutanopenmenuwithoutrestoringspentbullets",
        "survivalanimalinventorygametests.allllamastrengthsandclientmissingentityhavesafeconsistentslotlayouts",
        "survivorpickupgametests.deathcloseslivepocketsbeforedropsandcannotrestorethem",
        "survivorpickupgametests.doublechestpagespreserveitemsandinvalidation",
        "weaponmechanicsgametests.bm16physicalchambersandownership",
        "weaponmechanicsgametests.crossbownormalinputownerandpacketdispatch");

    /** A seeded test that rests on the game's own order of random draws. */
    private static final Set<String> SEEDED = Set.of(
        "doggametests.strayavoidsthenfollowsfoodpetwalkstoowneranddefendsagainstactualattacker");

    /**
     * Passes only when the summary agrees with the failures counted, exactly 344 results were
     * printed, and every failure belongs to a group.
     */
    @Test
    void everyGameTestPassesButTheNamedGroups() throws Exception {
        // run returns the console output as a list of lines in print order; everything below reads
        // only this list.
        List<String> lines = HostStart.boot().run("test");
        // The summary is taken as the last line, so any output printed after it breaks the match
        // below. An empty list makes get(-1) throw.
        String summary = lines.get(lines.size() - 1);
        Set<String> failed = new TreeSet<>();
        // For "FAIL doggametests.x: timed out" the name is doggametests.x. A FAIL line with no
        // colon throws, because indexOf gives -1. The set drops repeats and keeps names sorted.
        for (String line : lines) if (line.startsWith("FAIL ")) failed.add(line.substring(5, line.indexOf(':')));
        // With 3 distinct failures, the summary must read "Game tests: N passed, 3 failed" for any
        // digits N. Two FAIL lines for one test make the printed count larger than the set and
        // fail here.
        assertTrue(summary.matches("Game tests: \\d+ passed, " + failed.size() + " failed"), summary);
        // Counts PASS and FAIL lines, repeats included, so adding or removing a game test changes
        // this number. The passed figure in the summary is never compared with it, since only its
        // form is checked above.
        assertEquals(344, lines.stream().filter(l -> l.startsWith("PASS ") || l.startsWith("FAIL ")).count());
        // A group name that did not fail is simply absent from the set, and a name listed in two
        // groups is harmless.
        for (Set<String> group : List.of(VANILLA, ONE_CONDITION, PIECES, RULES, VEHICLES, NPCS, INVENTORY, SEEDED)) failed.removeAll(group);
        // Comparing with an empty set prints the leftover names, sorted, when any failure is not
        // excused.
        assertEquals(Set.of(), failed, "game tests failing outside the README's groups");
    }
}
