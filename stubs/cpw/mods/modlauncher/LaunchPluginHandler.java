// Stand-in for the mod launcher: the launch plugins found by ServiceLoader, and their work on one class.
package cpw.mods.modlauncher;

import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

public class LaunchPluginHandler {
    // Private and not final, as services replace it through a trusted lookup by this name and type.
    private Map<String, ILaunchPluginService> plugins = new LinkedHashMap<>();

    LaunchPluginHandler() {
        ServiceLoader.load(ILaunchPluginService.class).forEach(plugin -> plugins.put(plugin.name(), plugin));
    }

    public List<String> names() {
        return List.copyOf(plugins.keySet());
    }

    // Hands the class to each plugin in the map's order; the bytes come back as they were unless one changed it.
    public byte[] process(Type classType, byte[] bytes) {
        boolean empty = bytes.length == 0;
        ClassNode node = new ClassNode();
        if (!empty) {
            new ClassReader(bytes).accept(node, 0);
        }
        int flags = 0;
        for (ILaunchPluginService plugin : plugins.values()) {
            for (ILaunchPluginService.Phase phase : plugin.handlesClass(classType, empty, "classloading")) {
                flags |= plugin.processClassWithFlags(phase, node, classType, "classloading");
            }
        }
        if (flags == 0) {
            return bytes;
        }
        ClassWriter writer = new ClassWriter(0);
        node.accept(writer);
        return writer.toByteArray();
    }
}
