/*
 * Stand-in for the part of Forge's loader (host program) that weaves the mods' mixins: a class
 * loader that defines the game's classes itself (Minecraft, Forge, the mods, the stand-in game and
 * the tests), read from its parent's class path, each first handed to the served Mixin library's
 * transformer. On its first class it starts the library with its Service and adds the mixin
 * configs that the class path's manifests name under MixinConfigs, as Forge reads them from a
 * mod's jar. The game's main starts itself through this loader; tests run with it as the system
 * class loader (pom.xml), so a test and the game it starts see the same woven classes.
 */
package standin;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.mixin.transformer.throwables.IllegalClassLoadError;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

public class MixinClassLoader extends ClassLoader {
    private static final List<String> GAME = List.of("net.minecraft.", "net.minecraftforge.", "com.mojang.",
            "com.Harbinger.", "com.sx.", "standin.", "vazkii.");
    private static MixinClassLoader instance;
    private static IMixinTransformer transformer;
    /** Moves the library on to a later phase of the game's start. */
    private static IConsumer<MixinEnvironment.Phase> phases;

    public MixinClassLoader(ClassLoader parent) {
        super(parent);
    }

    private static boolean game(String name) {
        return GAME.stream().anyMatch(name::startsWith) && !name.startsWith(MixinClassLoader.class.getName());
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!game(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type != null) return type;
            byte[] bytes = bytes(name);
            if (bytes == null) throw new ClassNotFoundException(name);
            if (instance == null) start();
            try {
                if (transformer != null) bytes = transformer.transformClassBytes(name, name, bytes);
            } catch (IllegalClassLoadError mixinClass) {
                throw new ClassNotFoundException(name, mixinClass);
            }
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    private byte[] bytes(String name) {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /** Starts the Mixin library with this loader's service and adds the configs the manifests name. */
    private void start() {
        instance = this;
        System.setProperty("mixin.service", Service.class.getName());
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        try {
            for (URL url : Collections.list(getParent().getResources("META-INF/MANIFEST.MF"))) {
                try (InputStream in = url.openStream()) {
                    String configs = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                    if (configs == null) continue;
                    for (String config : configs.split(",")) {
                        LoggerFactory.getLogger("mixin").info("Mixin config {} from {}", config.trim(), url);
                        Mixins.addConfiguration(config.trim());
                    }
                }
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        phases.accept(MixinEnvironment.Phase.DEFAULT);
    }

    /**
     * The Mixin service of the stand-in game: classes and their bytes come from the loader, global
     * properties are kept in a map, and each mixin applied is logged.
     */
    public static final class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider,
            IMixinAuditTrail, IGlobalPropertyService {
        private record Key(String name) implements IPropertyKey {}

        private static final Map<IPropertyKey, Object> PROPERTIES = new HashMap<>();

        @Override
        public String getName() { return "Stand-in game"; }
        @Override
        public boolean isValid() { return true; }
        @Override
        public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> phaseConsumer) {
            phases = phaseConsumer;
        }

        @Override
        public void offer(IMixinInternal internal) {
            super.offer(internal);
            if (internal instanceof IMixinTransformerFactory factory) transformer = factory.createTransformer();
        }

        @Override
        public IClassProvider getClassProvider() { return this; }
        @Override
        public IClassBytecodeProvider getBytecodeProvider() { return this; }
        @Override
        public ITransformerProvider getTransformerProvider() { return null; }
        @Override
        public IClassTracker getClassTracker() { return null; }
        @Override
        public IMixinAuditTrail getAuditTrail() { return this; }
        @Override
        public Collection<String> getPlatformAgents() { return List.of(); }
        @Override
        public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
        @Override
        public InputStream getResourceAsStream(String name) { return instance.getResourceAsStream(name); }

        @Override
        protected ILogger createLogger(String name) {
            org.slf4j.Logger logger = LoggerFactory.getLogger(name);
            return new LoggerAdapterAbstract(name) {
                public String getType() { return "slf4j"; }
                public void catching(Level level, Throwable thrown) { log(level, "Catching", thrown); }
                public void log(Level level, String message, Object... params) {
                    // slf4j has no FATAL level, so FATAL is logged as ERROR. Mixin's other levels
                    // (ERROR, WARN, INFO, DEBUG, TRACE) carry the same names in slf4j, so valueOf
                    // finds them directly.
                    logger.atLevel(org.slf4j.event.Level.valueOf(level == Level.FATAL ? "ERROR" : level.name()))
                            .log(message, params);
                }
                public void log(Level level, String message, Throwable thrown) { log(level, message, (Object) thrown); }
                public <T extends Throwable> T throwing(T thrown) { log(Level.WARN, "Throwing", thrown); return thrown; }
            };
        }

        @Override
        public URL[] getClassPath() { return new URL[0]; }
        @Override
        public Class<?> findClass(String name) throws ClassNotFoundException { return instance.loadClass(name); }
        @Override
        public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
            return Class.forName(name, initialize, instance);
        }
        @Override
        public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
            return Class.forName(name, initialize, Service.class.getClassLoader());
        }

        @Override
        public ClassNode getClassNode(String name) throws ClassNotFoundException { return getClassNode(name, true); }
        @Override
        public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException {
            return getClassNode(name, runTransformers, 0);
        }
        /**
         * The runTransformers argument is ignored here, and so are flags beyond what ClassReader
         * does with them: the node is always parsed from the class file's bytes as read from the
         * parent, before any mixin is applied. Mixin's bytecode provider interface lets a service
         * run its transformers first when that argument is true.
         */
        @Override
        public ClassNode getClassNode(String name, boolean runTransformers, int flags) throws ClassNotFoundException {
            byte[] bytes = instance.bytes(name.replace('/', '.'));
            if (bytes == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(bytes).accept(node, flags);
            return node;
        }

        @Override
        public void onApply(String className, String mixinName) {
            LoggerFactory.getLogger("mixin").info("Applied {} to {}", mixinName, className);
        }
        @Override
        public void onPostProcess(String className) {}
        @Override
        public void onGenerate(String className, String generatorName) {}

        @Override
        public IPropertyKey resolveKey(String name) { return new Key(name); }
        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key) { return (T) PROPERTIES.get(key); }
        @Override
        public void setProperty(IPropertyKey key, Object value) { PROPERTIES.put(key, value); }
        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key, T defaultValue) { return (T) PROPERTIES.getOrDefault(key, defaultValue); }
        @Override
        public String getPropertyString(IPropertyKey key, String defaultValue) {
            Object value = PROPERTIES.get(key);
            return value == null ? defaultValue : value.toString();
        }
    }
}
