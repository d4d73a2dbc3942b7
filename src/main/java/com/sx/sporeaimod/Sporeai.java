/*
 * The mod's entry point, constructed by the loader: registers the configs and the payloads, and,
 * as an event subscriber, the commands.
 */
package com.sx.sporeaimod;

import com.mojang.logging.LogUtils;
import com.sx.sporeaimod.network.PayloadRegistrar;

import net.minecraft.commands.Commands;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import org.slf4j.Logger;

@Mod("spore_ai")
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class Sporeai {
    public static final Logger LOGGER = LogUtils.getLogger();

    public Sporeai() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, GameplayPresetConfig.SPEC, "spore_ai-gameplay.toml");
        PayloadRegistrar registrar = new PayloadRegistrar();
        GameplayPresetPayloads.register(registrar);
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("sporeai").then(GameplayPresetCommands.build()));
    }
}
