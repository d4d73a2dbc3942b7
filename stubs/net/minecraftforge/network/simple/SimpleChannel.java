/*
 * Stand-in for Forge (host program): a packet channel over the game's one local connection. A
 * message is written to bytes with its index, and the bytes are read back and handled on the other
 * side.
 */
package net.minecraftforge.network.simple;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class SimpleChannel {
    /** The local connection, set by the game on login: the player on the server and the client's thread. */
    public static ServerPlayer localPlayer;
    public static Executor clientThread;

    private record Message<M>(Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}

    private final List<Message<?>> messages = new ArrayList<>();

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        messages.add(index, new Message<>(type, encoder, decoder, handler));
    }

    public <M> void sendToServer(M message) {
        receive(encode(message), new NetworkEvent.Context(localPlayer, localPlayer.f_8924_));
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        if (target.target() == localPlayer) receive(encode(message), new NetworkEvent.Context(null, clientThread));
    }

    @SuppressWarnings("unchecked")
    private <M> byte[] encode(M message) {
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        for (int index = 0; index < messages.size(); index++) {
            if (messages.get(index).type() == message.getClass()) {
                buffer.m_130130_(index);
                ((Message<M>) messages.get(index)).encoder().accept(message, buffer);
                return buffer.written();
            }
        }
        throw new IllegalArgumentException("Unregistered message " + message.getClass());
    }

    private <M> void receive(byte[] bytes, NetworkEvent.Context context) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(bytes);
        @SuppressWarnings("unchecked")
        Message<M> message = (Message<M>) messages.get(buffer.m_130242_());
        message.handler().accept(message.decoder().apply(buffer), () -> context);
    }
}
