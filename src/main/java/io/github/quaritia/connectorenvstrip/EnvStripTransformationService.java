package io.github.quaritia.connectorenvstrip;

import cpw.mods.modlauncher.LaunchPluginHandler;
import cpw.mods.modlauncher.Launcher;
import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Unsafe;

/**
 * Service-layer shim: registers {@link EnvironmentStripLaunchPlugin} in the launcher's launch-plugin map.
 *
 * <p>The plugin is inserted directly into the map of the launcher's {@link LaunchPluginHandler}, reached through
 * {@link VarHandle}s from a trusted {@link MethodHandles.Lookup} recovered via {@link Unsafe}. Any failure is logged
 * but never fatal.
 */
public class EnvStripTransformationService implements ITransformationService {
    private static final Logger LOGGER = LoggerFactory.getLogger("ConnectorEnvStrip");

    @Override
    public String name() {
        return "connector_env_strip";
    }

    @Override
    public void initialize(IEnvironment environment) {
    }

    @Override
    public void onLoad(IEnvironment env, Set<String> otherServices) {
        try {
            MethodHandles.Lookup trusted = trustedLookup();
            VarHandle launchPluginsHandle = trusted.findVarHandle(Launcher.class, "launchPlugins",
                    LaunchPluginHandler.class);
            VarHandle pluginsHandle = trusted.findVarHandle(LaunchPluginHandler.class, "plugins", Map.class);

            LaunchPluginHandler handler = (LaunchPluginHandler) launchPluginsHandle.get(Launcher.INSTANCE);
            @SuppressWarnings("unchecked") Map<String, ILaunchPluginService> plugins = (Map<String, ILaunchPluginService>) pluginsHandle.get(handler);

            ILaunchPluginService plugin = new EnvironmentStripLaunchPlugin();
            // When a plugin with this name is already present, the map is left as it is, so the
            // plugin is never registered twice.
            if (plugins.containsKey(plugin.name())) {
                return;
            }

            // Rebuild the map in a fixed order: mixin (if present) first, then our plugin directly after it, then
            // the remaining plugins in their original order.
            LinkedHashMap<String, ILaunchPluginService> ordered = new LinkedHashMap<>(plugins);
            LinkedHashMap<String, ILaunchPluginService> rebuilt = new LinkedHashMap<>();
            // Removing mixin here keeps putAll from adding it a second time.
            ILaunchPluginService mixin = ordered.remove("mixin");
            if (mixin != null) rebuilt.put("mixin", mixin);
            rebuilt.put(plugin.name(), plugin);
            rebuilt.putAll(ordered);
            // A new map replaces the field rather than the existing map being edited.
            // LinkedHashMap iteration follows insertion order, so this order is the one the
            // handler sees.
            pluginsHandle.set(handler, rebuilt);

            LOGGER.info("Registered '{}' launch plugin ({} plugins total)", plugin.name(), rebuilt.size());
        } catch (Throwable t) {
            LOGGER.error("Failed to register the env-strip launch plugin; server may still crash on client-only mixin members", t);
        }
    }

    @Override
    public List<? extends ITransformer<?>> transformers() {
        return List.of();
    }

    private static MethodHandles.Lookup trustedLookup() throws ReflectiveOperationException {
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        Field implLookup = MethodHandles.Lookup.class.getDeclaredField("IMPL_LOOKUP");
        Object base = unsafe.staticFieldBase(implLookup);
        long offset = unsafe.staticFieldOffset(implLookup);
        // IMPL_LOOKUP is read from its raw static-field offset, which skips the access check on
        // that private field. The resulting lookup can reach the private launcher fields below.
        return (MethodHandles.Lookup) unsafe.getObject(base, offset);
    }
}
