/*
 * The hive mind's controller on the server. At the end of each server tick it polls the health
 * of every online player with an active mind, so that the mind can speak about its player's low
 * health (MindLocalEventFeedback).
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {
    private HivemindAIController() {}

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        for (ServerPlayer player : List.copyOf(event.getServer().m_6846_().m_11314_())) {
            UUID mind = MindIdentityManager.resolveActiveMind(player);
            if (mind != null) MindLocalEventFeedback.pollHealth(player, mind);
        }
    }

    /**
     * Puts the mind of a human body to sleep, where the body was last: true when the body carried a
     * known mind's id. With discardBody, the body leaves the world as well.
     */
    public static boolean enterMindGirlDormancy(HumanoidMindEntity body, boolean discardBody) {
        UUID mind = MindIdentityManager.peekMindId(body);
        if (!(body.m_9236_() instanceof ServerLevel level) || mind == null) return false;
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        if (!hive.getKnownMindIds().contains(mind)) return false;
        hive.rememberMindLocation(mind, body);
        hive.setMindGirlDormant(mind, true);
        if (discardBody) body.m_146870_();
        return true;
    }
}
