// Stand-in for Fabric Loader's launcher: installed as the JVM's system class loader
// (-Djava.system.class.loader), it defines the game's and the mods' classes itself, merges the
// mods' mixins into each net.minecraft class through Mixin's transformer, and starts the mods.
// The JDK and the libraries are left to the parent loader.
package net.fabricmc.loader.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ModInitializer;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class GameClassLoader extends ClassLoader {
    private static final String[] PARENT_PACKAGES = {"java.", "javax.", "jdk.", "sun.", "com.sun.",
            "org.spongepowered.", "org.objectweb.", "com.google.", "org.slf4j.", "org.apache.", "org.junit.",
            "org.opentest4j.", "org.apiguardian.", "net.fabricmc."};

    static {
        registerAsParallelCapable();
    }

    private boolean starting;
    private volatile IMixinTransformer transformer;

    public GameClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_PACKAGES) {
            if (name.startsWith(prefix)) return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = classBytes(name);
                if (bytes == null) return super.loadClass(name, resolve);
                start();
                if (name.startsWith("net.minecraft.")) {
                    if (transformer == null) throw new IllegalStateException(name + " was loaded before Mixin started");
                    bytes = transformer.transformClassBytes(name, name, bytes);
                }
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }

    byte[] classBytes(String name) {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    boolean isClassLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    /**
     * Before the first class of our own is defined: Mixin is bootstrapped with every mod's mixin
     * configs and taken to its default phase, the transformer is made, then each mod's main
     * entrypoint runs.
     */
    private synchronized void start() {
        if (starting) return;
        starting = true;
        try {
            MixinBootstrap.init();
            List<JsonObject> mods = mods();
            for (JsonObject mod : mods) {
                // The environment field of an object entry is ignored, so client-only and
                // server-only configs load alike; Fabric Loader skips the configs meant for the
                // other side.
                for (String config : strings(mod.get("mixins"), "config")) Mixins.addConfiguration(config);
            }
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            transformer = ((MixinServiceStandIn) MixinService.getService()).createTransformer();
            for (JsonObject mod : mods) {
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                for (String entrypoint : strings(entrypoints == null ? null : entrypoints.get("main"), "value")) {
                    ((ModInitializer) Class.forName(entrypoint, true, this).getDeclaredConstructor().newInstance())
                            .onInitialize();
                }
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not start the mods", exception);
        }
    }

    private List<JsonObject> mods() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(getParent().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(new JsonParser().parse(reader).getAsJsonObject());
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return mods;
    }

    /** A JSON list's entries, each a string or an object holding the string under key. */
    private static List<String> strings(JsonElement list, String key) {
        List<String> strings = new ArrayList<>();
        if (list == null) return strings;
        for (JsonElement entry : list.getAsJsonArray()) {
            strings.add(entry.isJsonObject() ? entry.getAsJsonObject().get(key).getAsString() : entry.getAsString());
        }
        return strings;
    }
}
