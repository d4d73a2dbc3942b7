/* Stand-in for Minecraft (host program): what a frame draws into; here, the lines a render records. */
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
        public final List<String> drawn = new ArrayList<>();
    }
}
