/* Stand-in for Forge (host program): the side a packet arrived on. */
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public class NetworkEvent {
    public static class Context {
        private final ServerPlayer sender;
        private final Executor thread;

        public Context(ServerPlayer sender, Executor thread) {
            this.sender = sender;
            this.thread = thread;
        }

        /** The player who sent it; null on the client. */
        public ServerPlayer getSender() { return sender; }

        /** Runs the work on the receiving side's main thread. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            return CompletableFuture.runAsync(work, thread);
        }
    }
}
