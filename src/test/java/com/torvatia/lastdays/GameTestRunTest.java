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
    /** The README's groups of game tests that fail here, by reason. */
    private static final Set<String> EXPECTED_FAILURES = Set.of(
        "attachmentinventorygametests.allfifteenattachmentsroundtriptaggeditemsfromoffscreenpocketsandsavedweaponmetadata",
        "caravangametests.nativejourneycargopersistenceanddelivery",
        "caravangametests.unloadedcargoreceiptisconsumedonceonreturn",
        "careandtradesgametests.lightcareamountschargesanddestroyedparts",
        "careandtradesgametests.specialistkittradeclassespricesandstock",
        "civicfurnituregametests.sourcegeometryfurniturefacesroomsandallciviclootcanbewalkedto",
        "clothingpartsgametests.clothinglegacythermalandphysicalownership",
        "clothingpartsgametests.clothingtoolkitrecoverycostsanddisassembly",
        "clothingpartsgametests.donordistributionincludesdeadandusefulparts",
        "combathelicoptergametests.finitesortiessavepauserotorsafetyandrecovery",
        "combathelicoptergametests.markedsitefinitedeploymentsavedidentityrewardsandexpiry",
        "dismantleownershipgametests.groundcallbackcannotmakeastalepayoutoverwritenewbelongings",
        "dismantleownershipgametests.pendingfirearmshotgunandcrossbowitemsreturnexactlyandcreativeretainsnativeslots",
        "dismantleownershipgametests.rejectedthirdgroundreturnrollsbackeveryearlierpartandpreservesdonortoolandpockets",
        "doggametests.strayavoidsthenfollowsfoodpetwalkstoowneranddefendsagainstactualattacker",
        "factiontaskgametests.atomicdeliveryreturntonewnpcfinitestockandtrading",
        "gearmaintenancegametests.disassemblyreturnsammoanddonorquality",
        "gearmaintenancegametests.repairthresholdsownershipandpersistence",
        "gearmaintenancegametests.structuralboundarycapitalrepairandsalvage",
        "handcraftinggametests.inventorybuttonopensrealtwobytwocraftandbackreturnslivecontents",
        "heavybossgametests.telegraphsinglestrikerecoverypausesaveandwall",
        "infectedhabitatgametests.actualhouseanddeepmetrolootreceiveinteriorgroupswithpersistedcooldown",
        "infectedhabitatgametests.ambienttypesdefaultsandgeneratedsourceprovenanceareexplicit",
        "infectedhabitatgametests.secondplayercapsownedshelterandunloadedterrainkeeptheirguards",
        "landinggametests.terrainmarkerfuelnativeradiosaveandreplay",
        "lootcategorygametests.foresthousecontainsrealhuntingstorage",
        "maintenancelootgametests.generatedlootrarityandcontainerwear",
        "metropassengerlootgametests.allnetworkvariantshavenativewalkablepassengerlootandclothing",
        "militarylocationgametests.compoundroomshaveconnectedaccessandstablecontextualloot",
        "militarylocationgametests.everyairfieldvariantbuildsallchildrenwithoutcreatorresidue",
        "militarylocationgametests.smallposthaswalkableandtargetablecrateswithoutdestruction",
        "militarysecuritygametests.nativeservertickacquiresonlyuntrustedcharacterandfires",
        "modularpartsgametests.benchtoolcostsceilingsandcancellation",
        "modularpartsgametests.detachedrecoveryandreassembly",
        "modularpartsgametests.physicalpartsownershippersistenceandfailure",
        "nativeequipmentrecoverygametests.actualarmoruseandoffhandcanberecoveredthroughthesharedmenuwithoutextracapacity",
        "nativeinventoryinsertiongametests.actualbottleusefillsfromwaterintopocketsorgroundandleavessourceandinputremainder",
        "nativeinventoryinsertiongametests.cauldronfillusessharedinsertionandsinglemilkandsoupstillreturntheirnativeheldcontainers",
        "nativeinventoryinsertiongametests.creativeretainsvanillaslotswhileadventureusesthesharedbeltandpockets",
        "nativeinventoryinsertiongametests.nativeaddandbothreturnoverloadsusepocketspreserverecoveryandkeeppartialremainders",
        "nativeinventoryinsertiongametests.nativestackedhoneypreservesfoodpoisonandexactbottleownershipwithorwithoutpocketspace",
        "npccitygametests.actualretreatfinitegroupscapsandnodeadreplacement",
        "npcgametests.gearcombatsaveandrulepause",
        "npcgametests.nativemerchantstockandpermissionrevocation",
        "npchabitatgametests.realhousepopulationusesfreefloorandretainsequippedloot",
        "npctaskinventorygametests.twocourierskeepindependentissuerstockpocketsandcontracts",
        "pairedopeningsgametests.actualsewerhatchstillclimbsanddescendsbothladderlaneswithoutjump",
        "pocketservicegametests.handdismantlingreturnsnamedattachmentsinstalledmagazineandchamberedroundtopockets",
        "pocketservicegametests.heldrepairkitcountsandconsumespocketmaterialsatomically",
        "repairkitclassgametests.calibreclassesandfinitekitcharges",
        "rescuedefencegametests.finitewavescapssavereconciliationandnativerally",
        "rescueflightgametests.descentpausesavegroupboardingcapacityandmissingtransport",
        "rescuegametests.npcinteractiontreatmentracesaveandreward",
        "residentialsupplygametests.smallhomeskeepsuppliesoutsidedoorclearanceformanyseeds",
        "sharedammoinventorygametests.bm16usespocketpackandlooseshellswhilepreservingfiniteroundsoncancel",
        "sharedammoinventorygametests.g36andglock18refillandfirepocketmagazineswithandwithoutanopenmenuwithoutrestoringspentbullets",
        "sheltergametests.protectedfootprintrulesandlegacycampmigration",
        "sheltergametests.realhousefourstagesatomiccostslimitandblockedfurniture",
        "sheltergametests.threeactorssavedaccessrestdoorandcachedworkplacerevocation",
        "storagegeometrygametests.bagbodyandtallfridgehaveactualoutlineandcollisionineveryfacing",
        "storagegeometrygametests.everysourceparthasnativecollisionwithoutfillingmodelgaps",
        "storagegeometrygametests.nativeplayerisstoppedbyupperbeamsandstaysstandingontop",
        "storagegeometrygametests.realusepacketopenstallsurfaceandretainsprivateandocclusionchecks",
        "storagegeometrygametests.uppershelfbeamcannotbeenteredaboveitsowningcell",
        "surfacepostaccessgametests.policeroomsfiregarageandtowerhavewalkableentries",
        "survivalanimalinventorygametests.allllamastrengthsandclientmissingentityhavesafeconsistentslotlayouts",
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
        "survivalsitegametests.allsitekindskeeplootmetadataacrosschunkboundariesandsaveload",
        "survivalstonecuttergametests.customersremainprivateandstaleauthoritycreativenativearepreserved",
        "survivalstonecuttergametests.nativerecipepagescostscraftedstatsandcursortakeremaincorrect",
        "survivalstonecuttergametests.prefilledcapacityrequiresentireoutputandclosepreservesunpaidinput",
        "survivorpickupgametests.deathcloseslivepocketsbeforedropsandcannotrestorethem",
        "survivorpickupgametests.doublechestpagespreserveitemsandinvalidation",
        "technicianrepairgametests.technicianpaymentbindingandpayload",
        "technicianrepairgametests.technicianpriceclassesanddestroyedboundaries",
        "vehiclegametests.narrowstreetcurbstepandsolidwallpreservecargo",
        "vehiclerestorationgametests.actualgeneratedbayssavedassignmentscapsandplaceableforgery",
        "vehiclerestorationgametests.completelyfullbelongingsdropallsalvageandpreservegarmentcontents",
        "vehiclerestorationgametests.latemissingmaterialscancelwithoutpartialcostsandclosedmenucanfinishlegalrepair",
        "vehiclerestorationgametests.partialsalvageuseslivepocketsdropsexactremainderandcanbepickedupwithouthiddenwrites",
        "vehiclerestorationgametests.repairusesoffscreenpocketmaterialsandpreservesliveeditsafterclose",
        "vehiclerestorationgametests.retiredsourcespersistwaitandusefreshentityids",
        "vehiclerestorationgametests.salvagecheckscargoprogressandpaysonce",
        "vehiclerestorationgametests.stationcanisterandpartialtankconservefuelacrosssave",
        "vehiclerestorationgametests.timedpartsrepairandconcurrentmechanicshaveonecharge",
        "villagegametests.nativevillageaccesswaterprofilesandreversechunkassembly",
        "villagegametests.villagesactuallysurviveplanningandhavegradedapproaches",
        "weaponmechanicsgametests.acrcalibreandsidehandlemechanics",
        "weaponmechanicsgametests.ak74nsharedmechanics",
        "weaponmechanicsgametests.akmcalibreandsharedmechanics",
        "weaponmechanicsgametests.aks74usharedmechanics",
        "weaponmechanicsgametests.an94calibreandtiltedmagazine",
        "weaponmechanicsgametests.bm16physicalchambersandownership",
        "weaponmechanicsgametests.compact9a91calibreandsidehandle",
        "weaponmechanicsgametests.crossbownormalinputownerandpacketdispatch",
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
        "weapontoolkitgametests.menuremovalinstallationandidentityguards"
    );

    @Test
    void everyGameTestPassesButTheNamedGroups() throws Exception {
        List<String> lines = HostStart.boot().run("test");
        String summary = lines.get(lines.size() - 1);
        Set<String> failed = new TreeSet<>();
        for (String line : lines) if (line.startsWith("FAIL ")) failed.add(line.substring(5, line.indexOf(':')));
        assertTrue(summary.matches("Game tests: \\d+ passed, " + failed.size() + " failed"), summary);
        assertEquals(344, lines.stream().filter(l -> l.startsWith("PASS ") || l.startsWith("FAIL ")).count());
        failed.removeAll(EXPECTED_FAILURES);
        assertEquals(Set.of(), failed, "game tests failing outside the README's groups");
    }
}
