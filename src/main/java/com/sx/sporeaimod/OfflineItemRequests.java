/*
 * Registers the player-facing "request" command tree and sends matching chat messages to the same
 * handlers. Each command rebuilds a "request ..." text from its arguments, so commands and chat
 * share one parser per request family before the HivemindAIController call. One static
 * OfflineItemRequestRules instance holds per-player state: it is emptied on server start and stop,
 * trimmed on logout, and consulted through admit. Handlers return 1 when the controller accepts a
 * request and 0 when help is shown or the request is refused.
 */
package com.sx.sporeaimod;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class OfflineItemRequests {
    /**
     * Static, so it outlives one server session in the same process; the start and stop handlers
     * below keep one world's entries out of the next.
     */
    private static final OfflineItemRequestRules RULES = new OfflineItemRequestRules();

    private OfflineItemRequests() {
    }

    @SubscribeEvent
    public static void start(ServerStartedEvent e) {
        RULES.clear();
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        RULES.clear();
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer player) {
            // Drops the rules state held under the leaving player's id.
            RULES.remove(player.m_20148_());
        }
    }

    /**
     * Passes the player's id, the mind and the current game time to the rules, which alone decide
     * whether the request is let through. The game time is read through the same call chain that
     * ProtoProvocationSemanticBridge.drain uses.
     */
    static boolean admit(ServerPlayer player, UUID mind) {
        return RULES.admit(player.m_20148_(), mind, player.f_8924_.m_129783_().m_46467_());
    }

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        // A bare "request" only prints general help and returns 0, so the command counts as not
        // performed.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("request").executes(context -> {
            context.getSource().m_81375_()
                    .m_213846_(Component.m_237115_("spore_ai.offline_support.help"));
            return 0;
        });
        // With no id this shows item help. An id alone is sent without a count, which leaves the
        // count to the parser. An explicit count is limited by Brigadier to 1 to 64 before
        // parsing, e.g. "/request item minecraft:stone 16" becomes the text "request item
        // minecraft:stone 16".
        root.then(Commands.m_82127_("item")
                .executes(context -> itemHelp(context.getSource().m_81375_()))
                .then(Commands.m_82129_("item", ResourceLocationArgument.m_106984_())
                        .suggests((context, builder) -> SharedSuggestionProvider.m_82926_(
                                BuiltInRegistries.f_257033_.m_6566_(), builder))
                        .executes(context -> item(context.getSource().m_81375_(),
                                "request item " + ResourceLocationArgument.m_107011_(context, "item")))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 64))
                                .executes(context -> item(context.getSource().m_81375_(),
                                        "request item " + ResourceLocationArgument.m_107011_(context, "item")
                                                + " " + IntegerArgumentType.getInteger(context, "count"))))));
        // Helper requests take no arguments and go straight to requestOfflineSupport with the
        // chosen kind.
        root.then(Commands.m_82127_("helper")
                .then(Commands.m_82127_("enchanter").executes(context -> support(
                        context.getSource().m_81375_(), OfflineSupportRequestRules.Kind.ENCHANTER)))
                .then(Commands.m_82127_("sacrificer").executes(context -> support(
                        context.getSource().m_81375_(), OfflineSupportRequestRules.Kind.SACRIFICER))));
        // Suggestions list only deployable ids that CalamityDeploymentService knows as calamities,
        // and the unit branch uses the opposite filter, so each deployable id is offered under
        // exactly one branch. Suggestions do not limit input: any typed id still reaches the
        // calamity parser.
        root.then(Commands.m_82127_("calamity")
                .executes(context -> calamityHelp(context.getSource().m_81375_()))
                .then(Commands.m_82129_("id", ResourceLocationArgument.m_106984_())
                        .suggests((context, builder) -> SharedSuggestionProvider.m_82926_(
                                SporeUnitCatalog.deployableUnitIds().stream()
                                        .filter(CalamityDeploymentService::isKnownCalamityId)
                                        .map(ResourceLocation::m_135820_).toList(),
                                builder))
                        .executes(context -> calamity(context.getSource().m_81375_(),
                                "request calamity " + ResourceLocationArgument.m_107011_(context, "id")))));
        // Unit counts are bounded 1 to 8 by the argument type, tighter than the 1 to 64 used for
        // items.
        root.then(Commands.m_82127_("unit")
                .executes(context -> unitHelp(context.getSource().m_81375_()))
                .then(Commands.m_82129_("id", ResourceLocationArgument.m_106984_())
                        .suggests((context, builder) -> SharedSuggestionProvider.m_82926_(
                                SporeUnitCatalog.deployableUnitIds().stream()
                                        .filter(id -> !CalamityDeploymentService.isKnownCalamityId(id))
                                        .map(ResourceLocation::m_135820_).toList(),
                                builder))
                        .executes(context -> unit(context.getSource().m_81375_(),
                                "request unit " + ResourceLocationArgument.m_107011_(context, "id")))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 8))
                                .executes(context -> unit(context.getSource().m_81375_(),
                                        "request unit " + ResourceLocationArgument.m_107011_(context, "id")
                                                + " " + IntegerArgumentType.getInteger(context, "count"))))));
        // Eclosion needs the extra "confirm" literal; the bare form only shows help, so one word
        // cannot trigger it.
        root.then(Commands.m_82127_("eclosion")
                .executes(context -> {
                    context.getSource().m_81375_()
                            .m_213846_(Component.m_237115_("spore_ai.offline_ritual.help"));
                    return 0;
                })
                .then(Commands.m_82127_("confirm")
                        .executes(context -> HivemindAIController.confirmOfflineEclosion(
                                context.getSource().m_81375_()) ? 1 : 0)));
        // Buff levels run 1 to 5 and enchant levels 1 to 255; both share effectNode and differ
        // only in mode text, bound and suggestions.
        root.then(effectNode("buff", 5));
        root.then(effectNode("enchant", 255));
        // Recall is a support request like the helpers but sits directly under the root.
        root.then(Commands.m_82127_("recall").executes(context -> support(
                context.getSource().m_81375_(), OfflineSupportRequestRules.Kind.RECALL)));
        return root;
    }

    /**
     * Builds a subtree whose text form is "request <mode> <id> [level]". Buff suggestions come
     * from OfflineEffectRequestRules.BUFFS prefixed with the minecraft namespace, while any other
     * mode suggests every key of a built-in registry.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> effectNode(String mode, int max) {
        return Commands.m_82127_(mode)
                .executes(context -> effectHelp(context.getSource().m_81375_()))
                .then(Commands.m_82129_("id", ResourceLocationArgument.m_106984_())
                        .suggests((context, builder) -> SharedSuggestionProvider.m_82926_(
                                mode.equals("buff")
                                        ? OfflineEffectRequestRules.BUFFS.stream()
                                        .map(id -> ResourceLocation.m_135820_("minecraft:" + id)).toList()
                                        : BuiltInRegistries.f_256876_.m_6566_(), builder))
                        .executes(context -> effect(context.getSource().m_81375_(),
                                "request " + mode + " " + ResourceLocationArgument.m_107011_(context, "id")))
                        .then(Commands.m_82129_("level", IntegerArgumentType.integer(1, max))
                                .executes(context -> effect(context.getSource().m_81375_(),
                                        "request " + mode + " " + ResourceLocationArgument.m_107011_(context, "id")
                                                + " " + IntegerArgumentType.getInteger(context, "level")))));
    }

    private static int calamityHelp(ServerPlayer player) {
        player.m_213846_(Component.m_237115_("spore_ai.offline_calamity.help"));
        return 0;
    }

    private static int calamity(ServerPlayer player, String text) {
        OfflineCalamityRequestRules.Request request = OfflineCalamityRequestRules.parse(text);
        // Any parse result other than CALAMITY, including a recognised but malformed request, is
        // answered with help and 0.
        if (request.kind() != OfflineCalamityRequestRules.Kind.CALAMITY) return calamityHelp(player);
        return HivemindAIController.requestOfflineCalamity(player, request) ? 1 : 0;
    }

    private static int unitHelp(ServerPlayer player) {
        player.m_213846_(Component.m_237115_("spore_ai.offline_unit.help"));
        return 0;
    }

    private static int unit(ServerPlayer player, String text) {
        OfflineUnitRequestRules.Request request = OfflineUnitRequestRules.parse(text);
        if (request.kind() != OfflineUnitRequestRules.Kind.UNIT) return unitHelp(player);
        return HivemindAIController.requestOfflineUnit(player, request) ? 1 : 0;
    }

    private static int effectHelp(ServerPlayer player) {
        player.m_213846_(Component.m_237115_("spore_ai.offline_effect.help"));
        return 0;
    }

    private static int effect(ServerPlayer player, String text) {
        OfflineEffectRequestRules.Request request = OfflineEffectRequestRules.parse(text);
        // Effect requests have more than one valid kind (buff and enchant), so only INVALID is
        // sent to help and every other kind is forwarded.
        if (request.kind() == OfflineEffectRequestRules.Kind.INVALID) return effectHelp(player);
        return HivemindAIController.requestOfflineEffect(player, request) ? 1 : 0;
    }

    private static int support(ServerPlayer player, OfflineSupportRequestRules.Kind kind) {
        return HivemindAIController.requestOfflineSupport(player, kind) ? 1 : 0;
    }

    /**
     * Returns true when the message was taken as a request and should not go on as ordinary chat.
     * Parsers are tried in a fixed order and the first that recognises the message wins, so a text
     * that both the calamity and the unit parser could claim is treated as a calamity.
     */
    public static boolean handleChat(ServerPlayer player, String message) {
        // While AIModeRuntime.capture yields a value for this server, chat is never taken as an
        // offline request.
        if (AIModeRuntime.capture(player.f_8924_) != null) return false;
        // Eclosion confirmation is checked first so no request parser can claim it.
        if (OfflineMetamorphosisRules.isConfirmation(message)) {
            HivemindAIController.confirmOfflineEclosion(player);
            return true;
        }
        OfflineCalamityRequestRules.Request calamity = OfflineCalamityRequestRules.parse(message);
        // Testing for NONE rather than CALAMITY means a recognised but malformed calamity request
        // is still consumed here and answered with help, instead of falling through to later
        // parsers.
        if (calamity.kind() != OfflineCalamityRequestRules.Kind.NONE) {
            calamity(player, message);
            return true;
        }
        OfflineUnitRequestRules.Request unit = OfflineUnitRequestRules.parse(message);
        if (unit.kind() != OfflineUnitRequestRules.Kind.NONE) {
            unit(player, message);
            return true;
        }
        OfflineEffectRequestRules.Request effect = OfflineEffectRequestRules.parse(message);
        if (effect.kind() != OfflineEffectRequestRules.Kind.NONE) {
            effect(player, message);
            return true;
        }
        OfflineSupportRequestRules.Kind support = OfflineSupportRequestRules.parse(message);
        if (support != OfflineSupportRequestRules.Kind.NONE) {
            support(player, support);
            return true;
        }
        // Item parsing comes last; only here does an unrecognised message return false and pass
        // through as chat.
        if (OfflineItemRequestRules.parse(message).kind() == OfflineItemRequestRules.Kind.NONE) return false;
        item(player, message);
        return true;
    }

    private static int itemHelp(ServerPlayer player) {
        player.m_213846_(Component.m_237115_("spore_ai.offline_item.help"));
        return 0;
    }

    /**
     * Shared by the item command and chat: anything not parsed as ITEM shows item help, otherwise
     * the parsed id and count go to the controller.
     */
    private static int item(ServerPlayer player, String message) {
        OfflineItemRequestRules.Request request = OfflineItemRequestRules.parse(message);
        if (request.kind() != OfflineItemRequestRules.Kind.ITEM) return itemHelp(player);
        return HivemindAIController.requestOfflineItem(player, request.item(), request.count()) ? 1 : 0;
    }
}
