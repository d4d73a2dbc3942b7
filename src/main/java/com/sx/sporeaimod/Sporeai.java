/*
 * The mod's entry point, constructed by the loader: registers the configs, the payloads and the
 * config reload hook, sets up the client side on a client, and, as an event subscriber, registers
 * the commands.
 */
package com.sx.sporeaimod;

import com.mojang.logging.LogUtils;
import com.sx.sporeaimod.network.PayloadRegistrar;

import net.minecraft.commands.Commands;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.RegisterCommandsEvent;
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
        PayloadRegistrar registrar = new PayloadRegistrar();
        GameplayPresetPayloads.register(registrar);
        AIModePayloads.register(registrar);
        MindPersonalityPayloads.register(registrar);
        MindBindingPayloads.register(registrar);
        ChallengeScreenPayloads.register(registrar);
        FMLJavaModLoadingContext.get().getModEventBus().addListener(EventPriority.NORMAL, false,
                ModConfigEvent.Reloading.class, AIModeRuntime::configReloaded);
        if (FMLEnvironment.dist == Dist.CLIENT) SporeaiClient.init();
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("sporeai").then(GameplayPresetCommands.build())
                .then(ChallengeCommands.build()));
    }
}
