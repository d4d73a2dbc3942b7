/*
 * A payload of the mod's own channel. Its Type names it on the wire, and codec builds the stream
 * codec of a payload from a writer and a reader over FriendlyByteBuf.
 */
package com.sx.sporeaimod.network;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(ResourceLocation id) {}

    static <T extends CustomPacketPayload> StreamCodec<FriendlyByteBuf, T> codec(
            BiConsumer<T, FriendlyByteBuf> writer, Function<FriendlyByteBuf, T> reader) {
        return new StreamCodec<>() {
            @Override
            public T decode(FriendlyByteBuf buffer) {
                return reader.apply(buffer);
            }

            @Override
            public void encode(FriendlyByteBuf buffer, T value) {
                writer.accept(value, buffer);
            }
        };
    }
}
