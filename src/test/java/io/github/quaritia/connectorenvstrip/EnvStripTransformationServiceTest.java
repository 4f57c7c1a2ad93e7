/*
 * Checks how the transformation service, found through ServiceLoader, places its launch plugin in
 * the launcher's ordered plugin map. With the test mixin plugin present it is expected right after
 * mixin and ahead of a and b; with mixin removed it is expected first. A launcher that is not
 * there is expected to give only a logged error, not an exception.
 */
package io.github.quaritia.connectorenvstrip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cpw.mods.modlauncher.LaunchPluginHandler;
import cpw.mods.modlauncher.Launcher;
import cpw.mods.modlauncher.api.ITransformationService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import org.junit.jupiter.api.Test;

class EnvStripTransformationServiceTest {
    @Test
    void launcherFindsServiceWhichRegistersPluginAfterMixinOnce() {
        // The handler starts with the test plugins from the class path; the expected list moves
        // mixin to the front, so the service must reorder the map, not only append to it.
        LaunchPluginHandler handler = new Launcher().launchPlugins();
        List<ITransformationService> services = ServiceLoader.load(ITransformationService.class).stream()
                .map(ServiceLoader.Provider::get).toList();
        // Exactly one transformation service is on the test class path, so get(0) below is that
        // service.
        assertEquals(List.of("connector_env_strip"), services.stream().map(ITransformationService::name).toList());

        services.get(0).onLoad(Samples.ENV, Set.of());
        // Calling onLoad a second time checks that the list still holds one entry for the plugin,
        // in the same place.
        services.get(0).onLoad(Samples.ENV, Set.of());

        assertEquals(List.of("mixin", "connector_env_strip", "a", "b"), handler.names());
    }

    @Test
    void pluginComesFirstWithoutMixin() throws ReflectiveOperationException {
        LaunchPluginHandler handler = new Launcher().launchPlugins();
        // The stub keeps its map private, so reflection is needed to drop mixin and run without
        // it.
        Field plugins = LaunchPluginHandler.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        ((Map<?, ?>) plugins.get(handler)).remove("mixin");

        new EnvStripTransformationService().onLoad(Samples.ENV, Set.of());

        assertEquals(List.of("connector_env_strip", "a", "b"), handler.names());
    }

    @Test
    void failureWithoutLauncherIsOnlyLogged() {
        // With INSTANCE cleared the service has no launcher to reach; any exception escaping
        // onLoad would fail the test.
        Launcher.INSTANCE = null;
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Captures System.err with autoflush so the log line can be read; the finally block
        // restores the stream even if onLoad throws.
        System.setErr(new PrintStream(log, true));
        try {
            new EnvStripTransformationService().onLoad(Samples.ENV, Set.of());
        } finally {
            System.setErr(err);
        }
        // The whole captured log is the failure message, so a mismatch shows what was written.
        assertTrue(log.toString().contains("ERROR ConnectorEnvStrip - Failed to register"), log.toString());
    }
}
