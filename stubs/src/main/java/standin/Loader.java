// Stand-in for FancyModLoader: finds the mods on the class path, constructs their @Mod classes for this side and fires the loading events.
package standin;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.enchantment.Enchantment;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

public final class Loader {
    public static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";
    private static final Map<String, ModContainer> MODS = new LinkedHashMap<>();
    /** The @Mod classes constructed, in order. */
    public static final List<Class<?>> CONSTRUCTED = new ArrayList<>();
    private static Dist loaded;

    /** The side the mixin agent applied its configs for: -Dstandin.dist, CLIENT by default. */
    public static Dist dist() {
        return Dist.valueOf(System.getProperty("standin.dist", "CLIENT"));
    }

    public static Optional<ModContainer> getModContainer(String modId) {
        return Optional.ofNullable(MODS.get(modId));
    }

    /**
     * Once per JVM: constructs each mod's @Mod classes for this side with its own mod bus, fires
     * RegisterEvent, fills the data registries from data/, loads the configs from config/ under the
     * game directory, then fires RegisterPayloadHandlersEvent and, on the client,
     * RegisterKeyMappingsEvent.
     */
    public static synchronized void load(Dist dist, Path gameDir) {
        if (loaded != null) {
            if (loaded != dist) throw new IllegalStateException("Mods are already loaded for " + loaded);
            return;
        }
        if (dist != dist()) throw new IllegalStateException("The mixin agent applied " + dist() + " mixins; start with -Dstandin.dist=" + dist);
        loaded = dist;
        registerVanillaData();
        Map<ModContainer, IEventBus> buses = new LinkedHashMap<>();
        try {
            for (Path root : modRoots()) {
                for (UnmodifiableConfig mod : new TomlParser().parse(Files.readString(root.resolve(MODS_TOML))).<List<UnmodifiableConfig>>get("mods")) {
                    ModContainer container = new ModContainer(mod.get("modId"));
                    IEventBus bus = BusBuilder.builder().build();
                    MODS.put(container.getModId(), container);
                    buses.put(container, bus);
                    for (String className : modClasses(root, container.getModId(), dist)) construct(className, container, bus, dist);
                }
                // Data is read once here, at mod loading, for each mod root; the game reads data
                // packs when a world loads and again on reload.
                loadData(root);
            }
        } catch (IOException | URISyntaxException | ReflectiveOperationException e) {
            throw new IllegalStateException("Mod loading failed", e);
        }
        // One RegisterEvent per mod bus registers every entry at once; NeoForge fires one per
        // registry, each on every mod bus.
        buses.values().forEach(bus -> bus.post(new RegisterEvent()));
        // Every config type loads here from config/, server ones included, which NeoForge instead
        // loads per world from its serverconfig folder when a server starts.
        buses.forEach((container, bus) -> container.getConfigs().forEach((type, spec) -> spec.load(gameDir.resolve("config")
                .resolve(container.getModId() + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml"))));
        buses.values().forEach(bus -> bus.post(new RegisterPayloadHandlersEvent()));
        if (dist == Dist.CLIENT) buses.values().forEach(bus -> bus.post(new RegisterKeyMappingsEvent(Minecraft.KEY_MAPPINGS)));
    }

    private static List<Path> modRoots() throws IOException, URISyntaxException {
        List<Path> roots = new ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemResources(MODS_TOML))) {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException alreadyOpen) {
                    // opened by an earlier lookup
                }
            }
            roots.add(Path.of(uri).getParent().getParent());
        }
        return roots;
    }

    /** Reads the class files' annotations with ASM, so no class (a mixin least of all) is loaded to find them. */
    private static List<String> modClasses(Path root, String modId, Dist dist) throws IOException {
        List<String> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                for (AnnotationNode annotation : node.visibleAnnotations == null ? List.<AnnotationNode>of() : node.visibleAnnotations) {
                    if (!annotation.desc.equals(MOD_ANNOTATION)) continue;
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (int i = 0; i < annotation.values.size(); i += 2) values.put((String) annotation.values.get(i), annotation.values.get(i + 1));
                    boolean forSide = !(values.get("dist") instanceof List<?> sides)
                            || sides.stream().anyMatch(side -> ((String[]) side)[1].equals(dist.name()));
                    if (modId.equals(values.get("value")) && forSide) found.add(node.name.replace('/', '.'));
                }
            }
        }
        return found;
    }

    /** The constructor gets the mod bus, the container and the side in whatever order it declares them. */
    private static void construct(String className, ModContainer container, IEventBus bus, Dist dist) throws ReflectiveOperationException {
        Class<?> modClass = Class.forName(className);
        Constructor<?> constructor = modClass.getConstructors()[0];
        Object[] args = new Object[constructor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = constructor.getParameterTypes()[i];
            args[i] = type == IEventBus.class ? bus : type == ModContainer.class ? container : type == Dist.class ? dist : null;
            if (args[i] == null) throw new IllegalStateException(className + " asks for an unknown " + type.getName());
        }
        constructor.newInstance(args);
        CONSTRUCTED.add(modClass);
    }

    /**
     * Only two vanilla enchantments exist here, where the game loads all of them from its built-in
     * data pack; any other vanilla enchantment id is missing.
     */
    private static void registerVanillaData() {
        Registry<Enchantment> enchantments = RegistryAccess.GAME.registryOrThrow(Registries.ENCHANTMENT);
        enchantments.register(ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace("wind_burst")),
                new Enchantment("enchantment.minecraft.wind_burst", 3));
        enchantments.register(ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace("breach")),
                new Enchantment("enchantment.minecraft.breach", 4));
        Registry<DamageType> damageTypes = RegistryAccess.GAME.registryOrThrow(Registries.DAMAGE_TYPE);
        for (ResourceKey<DamageType> key : DamageTypes.VANILLA) damageTypes.register(key, new DamageType(key.location().path()));
    }

    /** data/<namespace>/enchantment/<name>.json and data/<namespace>/damage_type/<name>.json. */
    private static void loadData(Path root) throws IOException {
        Path data = root.resolve("data");
        if (!Files.isDirectory(data)) return;
        try (Stream<Path> files = Files.walk(data)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".json")).toList()) {
                Path relative = data.relativize(file);
                // Files in subfolders are skipped, where the game would read
                // data/ns/enchantment/a/b.json as ns:a/b.
                if (relative.getNameCount() != 3) continue;
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(relative.getName(0).toString(),
                        relative.getName(2).toString().replace(".json", ""));
                JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                switch (relative.getName(1).toString()) {
                    case "enchantment" -> RegistryAccess.GAME.<Enchantment>registryOrThrow(Registries.ENCHANTMENT).register(
                            ResourceKey.create(Registries.ENCHANTMENT, id),
                            new Enchantment(json.getAsJsonObject("description").get("translate").getAsString(), json.get("max_level").getAsInt()));
                    case "damage_type" -> RegistryAccess.GAME.<DamageType>registryOrThrow(Registries.DAMAGE_TYPE).register(
                            ResourceKey.create(Registries.DAMAGE_TYPE, id), new DamageType(json.get("message_id").getAsString()));
                    default -> {
                    }
                }
            }
        }
    }
}
