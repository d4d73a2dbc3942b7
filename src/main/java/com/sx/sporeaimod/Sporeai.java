/*
 * The mod's entry point, constructed by the loader: registers the configs, the payloads and the
 * config reload hook, sets up the client side on a client, and, as an event subscriber, registers
 * the commands and hands chat to the offline requests (a message they take is not broadcast).
 */
package com.sx.sporeaimod;

import com.mojang.logging.LogUtils;
import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;

import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import org.slf4j.Logger;

@Mod("spore_ai")
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class Sporeai {
    public static final Logger LOGGER = LogUtils.getLogger();

    public Sporeai() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, GameplayPresetConfig.SPEC, "spore_ai-gameplay.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, HiveConfig.SPEC, "spore_ai-common.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, MultiMindConfig.SPEC, "spore_ai-multi-mind.toml");
        PayloadRegistrar registrar = new PayloadRegistrar();
        GameplayPresetPayloads.register(registrar);
        AIModePayloads.register(registrar);
        MindPersonalityPayloads.register(registrar);
        MindBindingPayloads.register(registrar);
        AIConnectionPayloads.register(registrar);
        TokenUsagePayloads.register(registrar);
        MindMemoryPayloads.register(registrar);
        MindHistoryPayloads.register(registrar);
        MindCompactionPayloads.register(registrar);
        registerMindAIProfile(registrar);
        MetamorphosisProgressPayloads.register(registrar);
        ChallengeScreenPayloads.register(registrar);
        ActionDiagnosticPayloads.register(registrar);
        FMLJavaModLoadingContext.get().getModEventBus().addListener(EventPriority.NORMAL, false,
                ModConfigEvent.Reloading.class, AIModeRuntime::configReloaded);
        HumanoidMindEntity.register(FMLJavaModLoadingContext.get().getModEventBus());
        if (FMLEnvironment.dist == Dist.CLIENT) SporeaiClient.init();
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("sporeai").then(GameplayPresetCommands.build())
                .then(ChallengeCommands.build()));
        event.getDispatcher().register(OfflineItemRequests.build());
    }

    @SubscribeEvent
    public static void chat(ServerChatEvent event) {
        if (OfflineItemRequests.handleChat(event.getPlayer(), event.getRawText())) event.setCanceled(true);
    }

    /**
     * The mind AI profile payloads, which have no register method of their own: a request is
     * answered with the mind's snapshot when the player may see it; a change with its result, then
     * the snapshot the player may see afterwards. The client keeps the newest of each per mind.
     */
    private static void registerMindAIProfile(PayloadRegistrar registrar) {
        registrar.playToServer(MindAIProfilePayloads.RequestMindAIProfilePayload.TYPE,
                MindAIProfilePayloads.RequestMindAIProfilePayload.STREAM_CODEC, (payload, context) -> context.enqueueWork(() -> {
                    UUID mind = uuid(payload.mindUuid());
                    if (context.player() instanceof ServerPlayer player && mind != null) send(player,
                            MindAIProfilePayloads.fromSnapshot(MindAIProfileSelectionService.snapshot(player, mind)));
                }));
        registrar.playToServer(MindAIProfilePayloads.SetMindAIProfilePayload.TYPE,
                MindAIProfilePayloads.SetMindAIProfilePayload.STREAM_CODEC, (payload, context) -> context.enqueueWork(() -> {
                    if (!(context.player() instanceof ServerPlayer player)) return;
                    MindAIProfileMutationResult result = MindAIProfileSelectionService.mutateSelection(player,
                            uuid(payload.mindUuid()), payload.providerProfileId(), payload.requestProfileId(),
                            payload.expectedRevision());
                    send(player, new MindAIProfilePayloads.MindAIProfileResultPayload(payload.mindUuid(),
                            result.reason() == MindAIProfileMutationResult.Reason.OK, result.reason().name()));
                    send(player, MindAIProfilePayloads.fromSnapshot(result.snapshot()));
                }));
        registrar.playToClient(MindAIProfilePayloads.SyncMindAIProfilePayload.TYPE,
                MindAIProfilePayloads.SyncMindAIProfilePayload.STREAM_CODEC, (payload, context) -> context.enqueueWork(
                        () -> SporeaiClient.ClientData.MIND_AI_PROFILES.put(payload.mindUuid(), payload)));
        registrar.playToClient(MindAIProfilePayloads.MindAIProfileResultPayload.TYPE,
                MindAIProfilePayloads.MindAIProfileResultPayload.STREAM_CODEC, (payload, context) -> context.enqueueWork(
                        () -> SporeaiClient.ClientData.MIND_AI_PROFILE_RESULTS.put(payload.mindUuid(), payload)));
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (payload != null) PacketDistributor.sendToPlayer(player, payload);
    }

    private static UUID uuid(String text) {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }
}
