/*
 * Checks that on the client side the strip plugin leaves a mixin class untouched, both through a
 * full launch and when the plugin is called directly.
 */
package io.github.quaritia.connectorenvstrip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;

import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.tree.ClassNode;

class ClientTest {
    @Test
    void clientAsksForNoClassAndStripsNothing() {
        // The side is a static field shared with other test classes, so each test class sets the
        // one it needs.
        FMLEnvironment.dist = Dist.CLIENT;
        byte[] bytes = Samples.sample(true);

        // assertSame holds only if the handler returns the very array it was given, which the
        // handler does when every plugin reports 0 flags.
        assertSame(bytes, Samples.launch().process(Samples.TYPE, bytes));

        EnvironmentStripLaunchPlugin plugin = new EnvironmentStripLaunchPlugin();
        ClassNode node = Samples.read(bytes);
        assertTrue(plugin.handlesClass(Samples.TYPE, false).isEmpty());
        assertEquals(0, plugin.processClassWithFlags(ILaunchPluginService.Phase.BEFORE, node, Samples.TYPE, "classloading"));
        // The fresh read of the same bytes gives the reference member list, so any member removed
        // from node would show here.
        assertEquals(Samples.members(Samples.read(bytes)), Samples.members(node));
    }
}
