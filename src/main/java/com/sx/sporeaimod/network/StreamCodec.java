/*
 * Writes a payload to a buffer and reads it back; one per payload type.
 */
package com.sx.sporeaimod.network;

public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);
}
