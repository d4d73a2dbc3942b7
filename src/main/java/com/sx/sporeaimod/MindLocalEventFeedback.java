/*
 * Turns hive events into one gray chat line for the player who owns the affected mind. Before
 * anything is sent, the code checks that chat feedback is enabled, that the mind is still the
 * player's active, unarchived mind, and that no capture is running. A shared rules object then
 * decides whether the event is admitted and which message key it maps to. That object's per-player
 * state is cleared on server start and stop and dropped for a player on logout.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-side observer that sends a player one private feedback line for events concerning their active mind. */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindLocalEventFeedback {
    private static final MindLocalEventFeedbackRules RULES = new MindLocalEventFeedbackRules();
    private MindLocalEventFeedback() {}

    @SubscribeEvent public static void start(ServerStartedEvent e) { RULES.clear(); }
    @SubscribeEvent public static void stop(ServerStoppedEvent e) { RULES.clear(); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) RULES.remove(p.m_20148_()); }

    public static void pollHealth(ServerPlayer player, UUID mind) {
        // Skips players that are gone or no longer alive.
        if (player == null || !player.f_8924_.m_18695_() || !player.m_6084_()) return;
        // The threshold is 30% of max health, capped at 6: with a max of 20 it is 6, with 10 it is
        // 3, with 40 it stays 6.
        if (!(player.m_21223_() > Math.min(6F, player.m_21233_() * .3F)))
            onEvent(player, mind, new HiveEvent(HiveEvent.Type.PLAYER_LOW_HEALTH, player.f_8924_.m_129783_().m_46467_(), "", 0, false));
    }
    public static void onEvent(ServerPlayer player, UUID mind, HiveEvent event) {
        if (player == null || mind == null || event == null || !player.f_8924_.m_18695_() || !HiveConfig.ENABLE_CHAT.get()) return;
        // The looked-up player must be this exact instance, so a stale object left over from
        // before a relog gets nothing.
        if (player.f_8924_.m_6846_().m_11259_(player.m_20148_()) != player || AIModeRuntime.capture(player.f_8924_) != null) return;
        HiveWorldData hive = HiveWorldData.get(player.f_8924_.m_129783_());
        if (!mind.equals(hive.getActiveMind(player.m_20148_())) || MultiMindWorldData.get(player.f_8924_.m_129783_()).isArchived(mind)) return;
        // A null result means the rules suppressed this event, and no chat line is sent.
        String kind = RULES.admit(player.m_20148_(), mind, event.type(), true, player.f_8924_.m_129783_().m_46467_());
        if (kind == null) return;
        player.m_213846_(Component.m_237110_("spore_ai.local_event.message", hive.getMindName(mind), MindIdentityManager.shortId(mind),
            Component.m_237115_("spore_ai.local_event." + kind)).m_130940_(ChatFormatting.GRAY));
    }
}
