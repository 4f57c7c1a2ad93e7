// Stand-in for the mod launcher: a launch plugin, which edits each class before it is loaded.
package cpw.mods.modlauncher.serviceapi;

import java.util.EnumSet;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

public interface ILaunchPluginService {
    String name();

    enum Phase { BEFORE, AFTER }

    EnumSet<Phase> handlesClass(Type classType, boolean isEmpty);

    default EnumSet<Phase> handlesClass(Type classType, boolean isEmpty, String reason) {
        return handlesClass(classType, isEmpty);
    }

    // Returns 0 when the class was not changed, else the ComputeFlags its rewrite needs.
    int processClassWithFlags(Phase phase, ClassNode classNode, Type classType, String reason);

    final class ComputeFlags {
        // Write the node back as it is, computing neither maxima nor frames.
        public static final int SIMPLE_REWRITE = 1;
    }
}
