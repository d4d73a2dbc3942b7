/*
 * Tells each client which mind its player has active: on login, and whenever, at the end of a
 * server tick, the player's active mind or its name differs from what was last sent to that login. The client keeps them in
 * SporeaiClient.ClientData; an empty id means no active mind. Whether the mind is dormant goes with them.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindBindingPayloads {
    /** What each login was last told; keyed by the player object, so a new login is told afresh. */
    private static final Map<ServerPlayer, Bound> SENT = new WeakHashMap<>();

    private MindBindingPayloads() {}

    public record Bound(String mindUuid, String name, boolean dormant) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Bound> TYPE = new CustomPacketPayload.Type<>(
                new ResourceLocation("spore_ai", "mind_binding"));
        public static final StreamCodec<FriendlyByteBuf, Bound> CODEC = CustomPacketPayload.codec(
                (value, buffer) -> buffer.m_130072_(value.mindUuid(), 36).m_130072_(value.name(), 128).writeBoolean(value.dormant()),
                buffer -> new Bound(buffer.m_130136_(36), buffer.m_130136_(128), buffer.readBoolean()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) event.getServer().m_6846_().m_11314_().forEach(MindBindingPayloads::sync);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    private static void sync(ServerPlayer player) {
        HiveWorldData hive = HiveWorldData.get(player.f_8924_.m_129783_());
        UUID mind = hive.getActiveMind(player.m_20148_());
        Bound bound = mind == null ? new Bound("", "", false)
                : new Bound(mind.toString(), hive.getMindName(mind), hive.isMindGirlDormant(mind));
        if (!Objects.equals(SENT.put(player, bound), bound)) PacketDistributor.sendToPlayer(player, bound);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) SENT.remove(player);
    }

    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(Bound.TYPE, Bound.CODEC, (packet, context) -> context.enqueueWork(() -> {
            SporeaiClient.ClientData.mindUuid = packet.mindUuid().isEmpty() ? null : packet.mindUuid();
            SporeaiClient.ClientData.mindName = packet.name();
            SporeaiClient.ClientData.mindDormant = packet.dormant();
        }));
    }
}
