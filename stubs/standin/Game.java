/*
 * The stand-in game (host program): loads the mod as Forge does (constructs its @Mod class and
 * registers its @Mod.EventBusSubscriber classes), runs an integrated server with one flat
 * overworld saved in the world folder given on the command line, logs in the local player who owns
 * the world and joins the client to it over the stand-in channel. It reads lines on standard input:
 * "/..." runs a command as the player, "!tick N" advances N ticks, "!chat" prints the whole chat,
 * "!quit" (or the end of input) stops; any other line is chat. After each line it prints the chat
 * that line brought. Tests drive the same game through start, run and close.
 */
package standin;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.network.simple.SimpleChannel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Stream;

public final class Game implements AutoCloseable {
    public static final GameProfile PROFILE = new GameProfile(
            UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
    private static boolean modsLoaded;

    public final MinecraftServer server;
    public final ServerPlayer player;
    private final Queue<Runnable> clientTasks = new ConcurrentLinkedQueue<>();
    private final List<String> chat = new ArrayList<>();
    private boolean stopped;

    private Game(Path world) throws IOException {
        Path gameDir = world.toAbsolutePath().getParent();
        Files.createDirectories(world);
        loadMods();
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, gameDir.resolve("config"));
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, gameDir.resolve("config"));
        server = new MinecraftServer(world, PROFILE);
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, world.resolve("serverconfig"));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        player = new ServerPlayer(server, server.m_129783_(), PROFILE, message -> chat.add(render(message)));
        server.m_6846_().m_11314_().add(player);
        SimpleChannel.localPlayer = player;
        SimpleChannel.clientThread = clientTasks::add;
        pump();
    }

    public static Game start(Path world) throws IOException {
        return new Game(world);
    }

    /** Constructs the mod once per run, as the loader does, and registers its event subscribers. */
    private static synchronized void loadMods() throws IOException {
        if (modsLoaded) return;
        modsLoaded = true;
        ClassLoader loader = Game.class.getClassLoader();
        try {
            URI toml = loader.getResource("META-INF/mods.toml").toURI();
            Path root = toml.getScheme().equals("jar")
                    ? FileSystems.newFileSystem(toml, Map.of()).getPath("/") : Path.of(toml).getParent().getParent();
            List<Class<?>> mods = new ArrayList<>();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    String name = root.relativize(file).toString();
                    if (!name.endsWith(".class")) continue;
                    Class<?> type;
                    try {
                        type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                    } catch (LinkageError | ClassNotFoundException notLoadable) {
                        continue;
                    }
                    if (type.isAnnotationPresent(Mod.EventBusSubscriber.class)) MinecraftForge.EVENT_BUS.register(type);
                    if (type.isAnnotationPresent(Mod.class)) mods.add(type);
                }
            }
            for (Class<?> mod : mods) mod.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | java.net.URISyntaxException error) {
            throw new IllegalStateException("Mod loading failed", error);
        }
    }

    /** Runs the server's and the client's queued work until neither has any left. */
    private void pump() {
        boolean ran = true;
        while (ran) {
            ran = server.runAllTasks();
            for (Runnable task; (task = clientTasks.poll()) != null; ran = true) task.run();
        }
    }

    /** Runs one input line and returns what it prints. */
    public List<String> run(String line) {
        int before = chat.size();
        String[] words = line.trim().split("\\s+", 2);
        switch (words[0]) {
            case "!tick" -> {
                for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                    server.m_129783_().tick();
                    pump();
                }
            }
            case "!chat" -> {
                return List.copyOf(chat);
            }
            case "!quit" -> close();
            default -> {
                if (line.startsWith("/")) server.getCommands().performPrefixedCommand(new CommandSourceStack(player), line);
                else player.m_213846_(Component.m_237113_("<" + PROFILE.getName() + "> " + line));
            }
        }
        pump();
        return List.copyOf(chat.subList(before, chat.size()));
    }

    /** A chat line: its text, then its colour and click command where it has them. */
    static String render(Component message) {
        Style style = message.m_7383_();
        return message.getString()
                + (style.color() == null ? "" : "  {" + style.color().name().toLowerCase() + "}")
                + (style.clickEvent() == null ? "" : "  {click: " + style.clickEvent().value() + "}");
    }

    public boolean stopped() {
        return stopped;
    }

    @Override
    public void close() {
        if (stopped) return;
        stopped = true;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.m_6846_().m_11314_().remove(player);
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        pump();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: Game <world folder>");
            System.exit(2);
        }
        try (Game game = start(Path.of(args[0]))) {
            System.out.println("Loaded; playing as " + PROFILE.getName() + " in " + args[0]);
            System.out.flush();
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; !game.stopped() && (line = input.readLine()) != null; ) {
                if (line.isBlank()) continue;
                try {
                    game.run(line).forEach(System.out::println);
                } catch (RuntimeException error) {
                    System.out.println("error: " + error);
                }
                System.out.flush();
            }
        } catch (UncheckedIOException error) {
            throw error.getCause();
        }
    }
}
