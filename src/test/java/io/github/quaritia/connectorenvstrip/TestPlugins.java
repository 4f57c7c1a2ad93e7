/*
 * Launch plugins that do nothing and differ only by name, so tests can check where the strip
 * plugin lands in the launcher's ordered map.
 */
package io.github.quaritia.connectorenvstrip;

import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;

import java.util.EnumSet;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

// Launch plugins that ask for no class, registered on the test class path as a, mixin and b.
public abstract class TestPlugins implements ILaunchPluginService {
    /**
     * The key under which the handler stores this plugin.
     */
    private final String name;

    TestPlugins(String name) {
        this.name = name;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public EnumSet<Phase> handlesClass(Type classType, boolean isEmpty) {
        // With no phase requested the handler never calls processClassWithFlags on these plugins.
        return EnumSet.noneOf(Phase.class);
    }

    @Override
    public int processClassWithFlags(Phase phase, ClassNode classNode, Type classType, String reason) {
        // 0 means unchanged, so these plugins add no rewrite flags.
        return 0;
    }

    public static class A extends TestPlugins {
        public A() {
            super("a");
        }
    }

    /**
     * Named mixin; the service test expects this entry at the front with the strip plugin right
     * after it.
     */
    public static class Mixin extends TestPlugins {
        public Mixin() {
            super("mixin");
        }
    }

    public static class B extends TestPlugins {
        public B() {
            super("b");
        }
    }
}
