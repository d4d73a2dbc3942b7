/*
 * The mod's client side, set up by Sporeai on a client: what the client knows of its player's
 * mind, the key that opens the mind monitor, and the config screen the host opens from its mod
 * list, the game-settings menu with the full settings behind it.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.lwjgl.glfw.GLFW;

public final class SporeaiClient {
    static final KeyMapping MONITOR_KEY = new KeyMapping("key.spore_ai.monitor", GLFW.GLFW_KEY_M, "key.categories.spore_ai");

    /** The player's active mind as the server last told it; mindUuid is null when there is none. */
    public static final class ClientData {
        public static volatile String mindUuid;
        public static volatile String mindName = "";
        public static volatile boolean mindDormant;
        /** The newest AI profile snapshot and change result the server sent, per mind id (client thread). */
        static final Map<String, MindAIProfilePayloads.SyncMindAIProfilePayload> MIND_AI_PROFILES = new HashMap<>();
        static final Map<String, MindAIProfilePayloads.MindAIProfileResultPayload> MIND_AI_PROFILE_RESULTS = new HashMap<>();

        private ClientData() {}

        public static MindAIProfilePayloads.SyncMindAIProfilePayload mindAIProfile(String mindUuid) {
            return MIND_AI_PROFILES.get(mindUuid);
        }

        public static MindAIProfilePayloads.MindAIProfileResultPayload mindAIProfileResult(String mindUuid) {
            return MIND_AI_PROFILE_RESULTS.get(mindUuid);
        }

        public static void clearMindAIProfileResult(String mindUuid) {
            MIND_AI_PROFILE_RESULTS.remove(mindUuid);
        }
    }

    private SporeaiClient() {}

    static void init() {
        ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory(
                        (minecraft, parent) -> new GameplaySettingsScreen(parent, AIConfigurationSectionScreen::new)));
        FMLJavaModLoadingContext.get().getModEventBus().addListener(EventPriority.NORMAL, false,
                RegisterKeyMappingsEvent.class, event -> event.register(MONITOR_KEY));
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ClientTickEvent.class, event -> {
            Minecraft minecraft = Minecraft.m_91087_();
            if (event.phase == TickEvent.Phase.END && MONITOR_KEY.m_90859_() && minecraft.f_91080_ == null)
                minecraft.m_91152_(new MindMonitorScreen());
        });
    }
}
