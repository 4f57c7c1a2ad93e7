/*
 * Checks, on a dedicated server, that a full launch strips client-only members of a mixin class
 * together with the lambdas only they use, and hands a class without @Mixin back as the same
 * array.
 */
package io.github.quaritia.connectorenvstrip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cpw.mods.modlauncher.LaunchPluginHandler;

import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerStripTest {
    @BeforeAll
    static void dedicatedServer() {
        // The side is a static shared field; BeforeAll sets it once for every test in this class.
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
    }

    @Test
    void mixinLosesClientMembersAndTheirLambdas() {
        LaunchPluginHandler handler = Samples.launch();

        byte[] result = handler.process(Samples.TYPE, Samples.sample(true));

        // Removed are clientVisible, clientInvisible, both client lambdas and clientField; plain
        // stays although clientVisible used it, and so does noValue.
        assertEquals(List.of("server", "lambda$server$2", "noValue", "plain", "plainField"),
                Samples.members(Samples.read(result)));
    }

    @Test
    void plainAndEmptyClassesAreLeftAlone() {
        LaunchPluginHandler handler = Samples.launch();

        byte[] plain = Samples.sample(false);
        assertSame(plain, handler.process(Samples.TYPE, plain));
        // Passing true for isEmpty: the plugin is expected to ask for no phase when the class has
        // no bytes.
        assertTrue(new EnvironmentStripLaunchPlugin().handlesClass(Samples.TYPE, true).isEmpty());
    }
}
