/*
 * Removes client-only members from mixin classes before they are loaded, but only on a dedicated
 * server. The launcher first asks handlesClass whether to visit a class, then calls
 * processClassWithFlags with its ClassNode. That method leaves alone any class without a @Mixin
 * annotation. For the rest, it deletes each method or field whose @Environment side is CLIENT, and
 * also deletes every lambda body such a method reaches. It returns a rewrite flag only if
 * something was removed.
 */
package io.github.quaritia.connectorenvstrip;

import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On a dedicated server, strips members annotated with Fabric's {@code @Environment(CLIENT)} from mixin classes,
 * together with the lambda bodies those members reference.
 *
 * <p>Both visible and invisible annotations are checked, for methods and fields alike.
 */
public class EnvironmentStripLaunchPlugin implements ILaunchPluginService {
    /**
     * The transformation service keys the launcher's plugin map by this name, and skips
     * registration when the key is already present.
     */
    public static final String NAME = "connector_env_strip";

    private static final Logger LOGGER = LoggerFactory.getLogger("ConnectorEnvStrip");

    private static final String MIXIN_ANNOTATION = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String ENVIRONMENT_ANNOTATION = "Lnet/fabricmc/api/Environment;";
    private static final String LAMBDA_PREFIX = "lambda$";

    /**
     * The holder class delays reading FMLEnvironment.dist until VALUE is first used, which happens
     * in the first handlesClass or processClassWithFlags call.
     */
    private static final class Active {
        static final boolean VALUE = FMLEnvironment.dist == Dist.DEDICATED_SERVER;
    }

    private static final String STRIP_SIDE = "CLIENT";

    private static final EnumSet<ILaunchPluginService.Phase> HANDLE = EnumSet.of(ILaunchPluginService.Phase.BEFORE);
    private static final EnumSet<ILaunchPluginService.Phase> SKIP = EnumSet.noneOf(ILaunchPluginService.Phase.class);

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public EnumSet<ILaunchPluginService.Phase> handlesClass(Type classType, boolean isEmpty) {
        // Asks to run in the BEFORE phase only on a dedicated server and only for classes that
        // have bytes; in every other case it asks for no phase.
        return Active.VALUE && !isEmpty ? HANDLE : SKIP;
    }

    @Override
    public EnumSet<ILaunchPluginService.Phase> handlesClass(Type classType, boolean isEmpty, String reason) {
        return handlesClass(classType, isEmpty);
    }

    @Override
    public int processClassWithFlags(ILaunchPluginService.Phase phase, ClassNode classNode, Type classType, String reason) {
        // Classes without @Mixin, in either visible or invisible annotations, are returned
        // untouched with no flags.
        if (!Active.VALUE || !isMixin(classNode)) {
            return 0;
        }

        boolean changed = false;

        // Methods are gathered first and removed after the loop, because collectLambdas streams
        // classNode.methods and removing inside this loop would break that iteration. A lambda may
        // be listed twice, and removeAll still handles that.
        List<MethodNode> toRemove = new ArrayList<>();
        for (MethodNode method : classNode.methods) {
            if (strips(method.visibleAnnotations) || strips(method.invisibleAnnotations)) {
                toRemove.add(method);
                toRemove.addAll(collectLambdas(classNode, method));
            }
        }
        if (!toRemove.isEmpty()) {
            classNode.methods.removeAll(toRemove);
            changed = true;
        }

        // Fields are removed through the iterator so the list can change while it is being walked.
        Iterator<FieldNode> it = classNode.fields.iterator();
        while (it.hasNext()) {
            FieldNode field = it.next();
            if (strips(field.visibleAnnotations) || strips(field.invisibleAnnotations)) {
                it.remove();
                changed = true;
            }
        }

        if (changed) {
            LOGGER.debug("Stripped @Environment({}) members from mixin {}", STRIP_SIDE, classNode.name);
        }
        // Zero tells the launcher the class needs no rewrite.
        return changed ? ComputeFlags.SIMPLE_REWRITE : 0;
    }

    private static boolean isMixin(ClassNode node) {
        return hasMixin(node.visibleAnnotations) || hasMixin(node.invisibleAnnotations);
    }

    private static boolean hasMixin(List<AnnotationNode> annotations) {
        if (annotations != null) {
            for (AnnotationNode annotation : annotations) {
                if (MIXIN_ANNOTATION.equals(annotation.desc)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean strips(List<AnnotationNode> annotations) {
        if (annotations == null) {
            return false;
        }
        for (AnnotationNode annotation : annotations) {
            if (ENVIRONMENT_ANNOTATION.equals(annotation.desc)) {
                // An @Environment annotation with no readable value gives null and does not cause
                // stripping.
                String side = readSide(annotation);
                if (STRIP_SIDE.equals(side)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Annotation values alternate name/value; an enum value is stored as {descriptor, constant name}.
    private static String readSide(AnnotationNode annotation) {
        if (annotation.values == null) {
            return null;
        }
        // The bound i + 1 < size skips a trailing name that has no value. For values ["value",
        // {descriptor, "CLIENT"}], i = 0 matches and "CLIENT" is returned.
        for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
            if ("value".equals(annotation.values.get(i))) {
                Object value = annotation.values.get(i + 1);
                if (value instanceof String[] enumRef && enumRef.length == 2) {
                    return enumRef[1];
                }
            }
        }
        return null;
    }

    // Finds the synthetic lambda methods of this class referenced by the given method, recursively.
    private static List<MethodNode> collectLambdas(ClassNode cls, MethodNode method) {
        List<MethodNode> found = new ArrayList<>();
        for (AbstractInsnNode insn : method.instructions) {
            if (insn instanceof InvokeDynamicInsnNode indy) {
                // Only handles owned by this class whose names start with lambda$ count, so method
                // references to other classes are kept.
                for (Object bsmArg : indy.bsmArgs) {
                    if (bsmArg instanceof Handle handle
                            && handle.getOwner().equals(cls.name)
                            && handle.getName().startsWith(LAMBDA_PREFIX)) {
                        // A method is matched on both name and descriptor, and only the first
                        // match is taken.
                        cls.methods.stream()
                                .filter(m -> m.name.equals(handle.getName()) && m.desc.equals(handle.getDesc()))
                                .findFirst()
                                .ifPresent(m -> {
                                    found.add(m);
                                    // Lambdas nested inside a matched lambda are collected too, so
                                    // their bodies are removed along with it.
                                    found.addAll(collectLambdas(cls, m));
                                });
                    }
                }
            }
        }
        return found;
    }
}
