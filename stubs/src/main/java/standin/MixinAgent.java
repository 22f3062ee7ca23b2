// Java agent standing in for the game launcher: applies the mods' Mixin configs to the application's classes.
package standin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.List;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.util.Constants;

public final class MixinAgent {
    private static final String[] SKIPPED = {
        "java/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/asm/", "com/google/", "standin/"
    };
    private static final ThreadLocal<Boolean> BUSY = ThreadLocal.withInitial(() -> false);
    static String side;

    public static void premain(String args, Instrumentation inst) throws IOException {
        side = switch (System.getProperty("standin.dist", "CLIENT")) {
            case "CLIENT" -> Constants.SIDE_CLIENT;
            case "DEDICATED_SERVER" -> Constants.SIDE_SERVER;
            default -> throw new IllegalArgumentException("standin.dist must be CLIENT or DEDICATED_SERVER");
        };
        System.setProperty("mixin.service", MixinService.class.getName());
        MixinBootstrap.init();
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                Config toml = new TomlParser().parse(reader);
                for (Config mixin : toml.<List<Config>>getOrElse("mixins", List.of())) {
                    Mixins.addConfiguration(mixin.<String>get("config"));
                }
            }
        }
        MixinPlatformAgent.phases.accept(Phase.DEFAULT);
        IMixinTransformer transformer = MixinService.transformerFactory.createTransformer();
        // Classes are changed by a ClassFileTransformer as the system class loader loads them,
        // where the game's launcher transforms them in its own class loader; a class loaded before
        // this transformer is added stays unmixed.
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader classLoader, String name, Class<?> redefined,
                    ProtectionDomain domain, byte[] bytes) {
                if (classLoader != loader || name == null || skipped(name) || BUSY.get()) {
                    return null;
                }
                BUSY.set(true);
                try {
                    String className = name.replace('/', '.');
                    return transformer.transformClassBytes(className, className, bytes);
                } catch (Throwable t) {
                    System.err.println("Mixin failed to transform " + name);
                    t.printStackTrace();
                    return null;
                } finally {
                    BUSY.set(false);
                }
            }
        });
    }

    private static boolean skipped(String name) {
        for (String prefix : SKIPPED) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
