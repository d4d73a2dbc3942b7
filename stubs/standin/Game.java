/*
 * The stand-in game (host program): loads the mod as Forge does (constructs its @Mod class and
 * registers its @Mod.EventBusSubscriber classes), runs an integrated server with one flat
 * overworld saved in the world folder given on the command line, logs in the local player who owns
 * the world and joins the client to it over the stand-in channel. It reads lines on standard input
 * (README lists them): a command, chat, or a host action such as advancing ticks or clicking a
 * widget of the current screen by its label, where it lands in the window. After each line it
 * prints the chat that line brought. Tests drive the same game through start, run and close. Its
 * classes and the mods' load through MixinClassLoader, which weaves the mods' mixins into them.
 */
package standin;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.simple.SimpleChannel;
import vazkii.patchouli.client.BookScreen;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class Game implements AutoCloseable {
    public static final GameProfile PROFILE = new GameProfile(
            UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
    private static boolean modsLoaded, clientSetUp;
    /** The key bindings the mods registered. */
    private static final List<KeyMapping> KEYS = new ArrayList<>();

    public final MinecraftServer server;
    public final ServerPlayer player;
    public final Minecraft minecraft;
    private final List<String> chat = new ArrayList<>();
    private boolean stopped;
    private int ticks;

    private Game(Path world) throws IOException {
        Path gameDir = world.toAbsolutePath().getParent();
        Files.createDirectories(world);
        FMLPaths.loadAbsolutePaths(gameDir);
        loadMods();
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, gameDir.resolve("config"));
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, gameDir.resolve("config"));
        server = new MinecraftServer(world, PROFILE);
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, world.resolve("serverconfig"));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        player = new ServerPlayer(server, server.m_129783_(), PROFILE, message -> chat.add(render(message)));
        server.m_6846_().m_11314_().add(player);
        minecraft = new Minecraft(gameDir.toFile());
        // The client is set up once per run, after the mods are loaded.
        if (!clientSetUp) {
            clientSetUp = true;
            FMLJavaModLoadingContext.get().getModEventBus().post(new FMLClientSetupEvent(minecraft));
        }
        ClientLevel level = new ClientLevel();
        minecraft.join(new ClientPacketListener(), level, new LocalPlayer(level, PROFILE));
        SimpleChannel.localPlayer = player;
        SimpleChannel.clientThread = minecraft;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        pump();
    }

    public static Game start(Path world) throws IOException {
        if (!(Game.class.getClassLoader() instanceof MixinClassLoader))
            throw new IllegalStateException("the game's classes must load through standin.MixinClassLoader");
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
                    Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                    if (subscriber != null) (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD
                            ? FMLJavaModLoadingContext.get().getModEventBus() : MinecraftForge.EVENT_BUS).register(type);
                    if (type.isAnnotationPresent(Mod.class)) mods.add(type);
                }
            }
            for (Class<?> mod : mods) mod.getDeclaredConstructor().newInstance();
            FMLJavaModLoadingContext.get().getModEventBus().post(new RegisterKeyMappingsEvent(KEYS));
            FMLJavaModLoadingContext.get().getModEventBus().post(new EntityAttributeCreationEvent(new HashMap<>()));
        } catch (ReflectiveOperationException | java.net.URISyntaxException error) {
            throw new IllegalStateException("Mod loading failed", error);
        }
    }

    /** Runs the server's and the client's queued work until neither has any left. */
    public void pump() {
        boolean ran = true;
        while (ran) {
            ran = server.runAllTasks() | minecraft.runAllTasks();
        }
    }

    /** Runs one input line and returns what it prints. */
    public List<String> run(String line) {
        int before = chat.size();
        // Config files edited by hand since the last line are read again, as Forge's file watcher does.
        ConfigTracker.INSTANCE.reloadChanged();
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        Screen screen = minecraft.f_91080_;
        switch (words[0]) {
            case "!tick" -> {
                for (int i = Integer.parseInt(rest); i > 0; i--) {
                    MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
                    server.m_129783_().tick();
                    MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
                    // The host saves the world every 6000 ticks.
                    if (++ticks % 6000 == 0) server.save();
                    pump();
                    clientTick();
                }
            }
            case "!chat" -> {
                return List.copyOf(chat);
            }
            case "!config" -> minecraft.m_91152_(ModLoadingContext.get()
                    .getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class).screenFunction().apply(minecraft, null));
            case "!click" -> {
                AbstractWidget widget = widget(screen, rest);
                int[] text = widget == null ? textAt(rest) : null;
                if (text != null) screen.m_6375_(text[0] + 1, text[1] + 1, 0);
                else if (!widget.f_93623_) return List.of("(disabled) " + rest);
                else {
                    render();
                    screen.m_6375_(widget.drawnAt[0], widget.drawnAt[1], 0);
                }
            }
            case "!type" -> {
                requireScreen(screen);
                for (int i = 0; i < 1000 && screen.m_7933_(259, 0, 0); i++) ;
                for (char c : rest.toCharArray()) screen.m_5534_(c, 0);
            }
            case "!scroll" -> {
                String[] at = rest.split("\\s+");
                requireScreen(screen).m_6050_(at.length > 2 ? Double.parseDouble(at[1]) : Minecraft.WIDTH / 2.0,
                        at.length > 2 ? Double.parseDouble(at[2]) : Minecraft.HEIGHT / 2.0, Double.parseDouble(at[0]));
            }
            case "!guide" -> minecraft.m_91152_(new BookScreen(new ResourceLocation("spore_ai", "guide"), "metamorphosis"));
            case "!key" -> {
                KEYS.get(0).click();
                clientTick();
            }
            case "!close" -> requireScreen(screen).m_7933_(256, 0, 0);
            case "!screen" -> {
                pump();
                return render();
            }
            case "!quit" -> close();
            case "!suggest" -> {
                try {
                    return server.getCommands().getDispatcher().suggest(
                            line.stripLeading().substring(9).replaceFirst("^/", ""), new CommandSourceStack(player));
                } catch (CommandSyntaxException error) {
                    return List.of(error.getMessage());
                }
            }
            case "!inventory" -> {
                return inventory();
            }
            default -> {
                if (line.startsWith("/")) server.getCommands().performPrefixedCommand(new CommandSourceStack(player), line);
                else if (!MinecraftForge.EVENT_BUS.post(new ServerChatEvent(player, line)))
                    server.m_6846_().m_11314_().forEach(p -> p.m_213846_(Component.m_237113_("<" + PROFILE.getName() + "> " + line)));
            }
        }
        pump();
        return List.copyOf(chat.subList(before, chat.size()));
    }

    /** What the player's inventory screen shows: each filled slot (the one in hand marked) and each effect. */
    private List<String> inventory() {
        List<String> lines = new ArrayList<>();
        ItemStack[] slots = player.m_150109_().f_35974_;
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot].m_41619_()) continue;
            StringBuilder text = new StringBuilder((slot == player.m_150109_().f_35977_ ? "in hand " : "slot " + slot + " ")
                    + BuiltInRegistries.f_257033_.m_7981_(slots[slot].m_41720_()) + " x" + slots[slot].m_41613_());
            slots[slot].enchantments.forEach((e, level) -> text.append(" ").append(BuiltInRegistries.f_256876_.m_7981_(e)).append(" ").append(level));
            lines.add(text.toString());
        }
        for (MobEffectInstance effect : player.m_21220_())
            lines.add("effect " + BuiltInRegistries.f_256974_.m_7981_(effect.m_19544_()) + " level "
                    + (effect.m_19564_() + 1) + " for " + effect.m_19557_() + " ticks");
        return lines.isEmpty() ? List.of("(empty)") : lines;
    }

    /** One client tick: the open screen ticks, then the client tick event's handlers run. */
    private void clientTick() {
        if (minecraft.f_91080_ != null) minecraft.f_91080_.m_86600_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        pump();
    }

    private static Screen requireScreen(Screen screen) {
        if (screen == null) throw new IllegalStateException("no screen is open");
        return screen;
    }

    /** The visible widget of the screen whose message reads label, or null. */
    private static AbstractWidget widget(Screen screen, String label) {
        return requireScreen(screen).m_6702_().stream()
                .filter(c -> c instanceof AbstractWidget w && w.f_93624_ && w.m_6035_().getString().equals(label))
                .map(AbstractWidget.class::cast).findFirst().orElse(null);
    }

    /**
     * Where the current screen draws the text that reads label, such as a control of a book page;
     * of several, the last drawn, which lies on top.
     */
    private int[] textAt(String label) {
        Pattern drawn = Pattern.compile(Pattern.quote(label) + "  @(-?\\d+),(-?\\d+) #\\p{XDigit}{6}");
        return render().stream().map(drawn::matcher).filter(Matcher::matches).reduce((first, last) -> last)
                .map(m -> new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))})
                .orElseThrow(() -> new IllegalStateException("no widget or text labelled " + label));
    }

    /** Renders the current screen and returns what it drew, under a line naming it. */
    public List<String> render() {
        Screen screen = minecraft.f_91080_;
        if (screen == null) return List.of("(no screen)");
        GuiGraphics g = new GuiGraphics(minecraft, new MultiBufferSource.BufferSource());
        screen.m_88315_(g, -1, -1, 0);
        List<String> lines = new ArrayList<>();
        lines.add("== " + screen.getClass().getSimpleName() + ": " + screen.m_96636_().getString());
        lines.addAll(g.drawn());
        return lines;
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
        server.save();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    public static void main(String[] args) throws Exception {
        if (!(Game.class.getClassLoader() instanceof MixinClassLoader)) {
            // As Forge's loader does, the game starts again in the loader that weaves the mixins.
            ClassLoader loader = new MixinClassLoader(Game.class.getClassLoader());
            Thread.currentThread().setContextClassLoader(loader);
            loader.loadClass(Game.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
            return;
        }
        if (args.length != 1) {
            System.err.println("usage: Game <world folder>");
            System.exit(2);
        }
        try (Game game = start(Path.of(args[0]))) {
            System.out.println("Loaded; playing as " + PROFILE.getName() + " in " + args[0]);
            System.out.flush();
            // Lines are read on their own thread, so that between them the main thread still runs
            // the work handed to the server and the client, as the real ones do while they wait;
            // an empty line stands for the end of input.
            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                try {
                    for (String line; (line = input.readLine()) != null; ) if (!line.isBlank()) lines.add(line);
                } catch (IOException ignored) {
                }
                lines.add("");
            }, "stdin");
            reader.setDaemon(true);
            reader.start();
            while (!game.stopped()) {
                String line = lines.poll(20, TimeUnit.MILLISECONDS);
                if (line == null) {
                    game.pump();
                    continue;
                }
                if (line.isEmpty()) break;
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
