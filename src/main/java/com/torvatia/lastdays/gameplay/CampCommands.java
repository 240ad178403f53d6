/*
 * Registers the /lastdays camp command tree. Through it a camp owner invites another player with a
 * rights mask, the guest accepts, and the owner can revoke a guest or list members. Player
 * arguments go through identity, which accepts a UUID, an online name or a cached name of a known
 * owner or guest. Grants live in CampData. After accept and revoke, CampAccess.enforceRest runs at
 * once so sleep rights apply without waiting for the periodic check. The whole tree requires the
 * command source to be a ServerPlayer.
 */
package com.torvatia.lastdays.gameplay;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class CampCommands {
    // Resolves a UUID, an online player name, or a cached name of a known camp owner or guest.
    private static UUID identity(CommandContext<CommandSourceStack> ctx, String argument) throws CommandSyntaxException {
        String token = StringArgumentType.getString(ctx, argument);
        try {
            // A token that parses as a UUID is used as-is, even if some player has a name that
            // looks like one.
            return UUID.fromString(token);
        } catch (IllegalArgumentException e) {
            CommandSourceStack source = ctx.getSource();
            ServerPlayer owner = source.m_81375_();
            MinecraftServer server = source.m_81377_();
            // Online players are found by name before the cache is searched, so an online player
            // is found even if they have no camp ties.
            ServerPlayer online = server.m_6846_().m_11255_(token);
            if (online != null) return online.m_20148_();
            GameProfileCache cache = server.m_129927_();
            if (cache != null) {
                // The cache search covers only camp owners and guests tied to the caller, so an
                // offline name outside that set falls through to the error. Names are compared
                // ignoring case. If two known UUIDs share a cached name, whichever the HashSet
                // yields first wins.
                CampData data = CampData.get(owner.m_284548_());
                HashSet<UUID> known = new HashSet<>(data.owners());
                known.addAll(data.relatedGuests(owner.m_20148_()));
                for (UUID uuid : known) {
                    Optional<GameProfile> profile = cache.m_11002_(uuid);
                    if (profile.isPresent() && profile.get().getName().equalsIgnoreCase(token)) return uuid;
                }
            }
            // The error points users to the UUIDs that the members listing prints for offline
            // guests.
            throw new SimpleCommandExceptionType(Component.m_237113_(
                    "Игрок должен быть в сети; для отключившегося участника можно указать UUID из /lastdays camp members.")).create();
        }
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> camp = Commands.m_82127_("camp")
                .requires(source -> source.m_81373_() instanceof ServerPlayer)
                .executes(ctx -> {
                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                            "Лагерь: invite <игрок> storage,sleep,fuel — пригласить; accept <владелец> — принять; " +
                                    "revoke <игрок> — отозвать. dismantle — отдельное право демонтажа; all — все права. " +
                                    "Права действуют на все объекты владельца."), false);
                    return 1;
                });
        camp.then(Commands.m_82127_("invite")
                .then(Commands.m_82129_("player", StringArgumentType.word())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82967_(
                                ctx.getSource().m_81377_().m_7641_(), builder))
                        .then(Commands.m_82129_("rights", StringArgumentType.greedyString())
                                .suggests((ctx, builder) -> {
                                    for (String value : new String[]{"storage,sleep,fuel", "storage", "sleep",
                                            "fuel", "dismantle", "all"}) builder.suggest(value);
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> {
                                    CommandSourceStack source = ctx.getSource();
                                    ServerPlayer owner = source.m_81375_();
                                    UUID guest = identity(ctx, "player");
                                    // An unknown right makes parse return 0. That mask is still
                                    // passed to invite, whose refusal produces the error text
                                    // below.
                                    int mask = CampAccess.parse(StringArgumentType.getString(ctx, "rights"));
                                    ServerLevel world = source.m_81377_().m_129783_();
                                    CampData data = CampData.get(world);
                                    // invite receives the current game time from the same level
                                    // that accept uses.
                                    if (!data.invite(owner.m_20148_(), guest, mask, world.m_46467_())) {
                                        source.m_81352_(Component.m_237113_(
                                                "Сначала установите лагерь и укажите другого игрока "
                                                        + "с допустимыми правами."));
                                        return 0;
                                    }
                                    // Only an online guest gets the chat notice. Its [Принять]
                                    // button runs accept with the owner's name, which identity
                                    // resolves as an online name or through the cached owner list.
                                    ServerPlayer invited = source.m_81377_().m_6846_().m_11259_(guest);
                                    if (invited != null) {
                                        invited.m_213846_(Component.m_237113_(owner.m_36316_().getName()
                                                        + " приглашает в лагерь: " + CampAccess.describe(mask) + ". ")
                                                .m_7220_(Component.m_237113_("[Принять]")
                                                        .m_130938_(style -> style.m_131140_(ChatFormatting.GREEN)
                                                                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                                                        "/lastdays camp accept " + owner.m_36316_().getName())))));
                                    }
                                    // The owner is told the invitation lasts 10 minutes and must
                                    // be accepted by the guest.
                                    source.m_288197_(() -> Component.m_237113_(
                                            "Приглашение на 10 минут: " + CampAccess.describe(mask)
                                                    + ". Игрок должен его принять."), false);
                                    return 1;
                                }))));
        camp.then(Commands.m_82127_("accept")
                .then(Commands.m_82129_("player", StringArgumentType.word())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82967_(
                                ctx.getSource().m_81377_().m_7641_(), builder))
                        .executes(ctx -> {
                            ServerPlayer guest = ctx.getSource().m_81375_();
                            ServerLevel world = ctx.getSource().m_81377_().m_129783_();
                            // Here the argument names the inviting owner, and the guest is always
                            // the player running the command.
                            boolean accepted = CampData.get(world).accept(identity(ctx, "player"),
                                    guest.m_20148_(), world.m_46467_());
                            if (!accepted) {
                                ctx.getSource().m_81352_(Component.m_237113_("Действующего приглашения нет."));
                                return 0;
                            }
                            // Runs the sleep check at once instead of waiting for the 20-tick
                            // handler.
                            CampAccess.enforceRest(guest);
                            ctx.getSource().m_288197_(() -> Component.m_237113_("Приглашение в лагерь принято."), false);
                            return 1;
                        })));
        camp.then(Commands.m_82127_("revoke")
                .then(Commands.m_82129_("member", StringArgumentType.word())
                        .executes(ctx -> {
                            ServerPlayer owner = ctx.getSource().m_81375_();
                            UUID guest = identity(ctx, "member");
                            // revoke's outcome is not checked, so the success reply below is sent
                            // even if the named player was not a guest.
                            CampData.get(owner.m_284548_()).revoke(owner.m_20148_(), guest);
                            ServerPlayer online = owner.f_8924_.m_6846_().m_11259_(guest);
                            // An online guest loses sleep use immediately. An offline guest is
                            // checked by CampAccess's login handler when they next join.
                            if (online != null) CampAccess.enforceRest(online);
                            ctx.getSource().m_288197_(() -> Component.m_237113_("Права и приглашение отозваны."), false);
                            return 1;
                        })));
        camp.then(Commands.m_82127_("members").executes(ctx -> {
            ServerPlayer owner = ctx.getSource().m_81375_();
            // guests maps each guest UUID to its rights mask, which describe turns into labels.
            Map<UUID, Integer> guests = CampData.get(owner.m_284548_()).guests(owner.m_20148_());
            if (guests.isEmpty()) ctx.getSource().m_288197_(() -> Component.m_237113_("У лагеря нет приглашённых участников."), false);
            guests.forEach((uuid, mask) -> {
                ServerPlayer online = owner.f_8924_.m_6846_().m_11259_(uuid);
                // The name comes from the online player first, then from the profile cache, and
                // falls back to the UUID string, which identity accepts.
                String name = online == null
                        ? owner.f_8924_.m_129927_() == null
                        ? uuid.toString()
                        : owner.f_8924_.m_129927_().m_11002_(uuid).map(GameProfile::getName).orElse(uuid.toString())
                        : online.m_36316_().getName();
                ctx.getSource().m_288197_(() -> Component.m_237113_(
                        name + ": " + CampAccess.describe(mask)), false);
            });
            // The command's result is the number of guests, so it is 0 when the camp has none.
            return guests.size();
        }));
        // camp is attached under the lastdays root, so every subcommand is typed as /lastdays camp
        // ....
        event.getDispatcher().register(Commands.m_82127_("lastdays").then(camp));
    }
}
