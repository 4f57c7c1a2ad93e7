/*
 * Shared fixtures built with ASM: a class sample/Sample whose methods and fields carry Fabric
 * @Environment annotations, and whose methods reach one another through lambda call sites. launch
 * makes a fresh Launcher, which sets Launcher.INSTANCE, and then runs each transformation
 * service's onLoad against it. read turns bytes back into a ClassNode, and members gives its
 * method names followed by its field names, in class-file order.
 */
package io.github.quaritia.connectorenvstrip;

import static org.objectweb.asm.Opcodes.*;

import cpw.mods.modlauncher.LaunchPluginHandler;
import cpw.mods.modlauncher.Launcher;
import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;

import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

// Builds the classes the tests feed to the launcher, and joins the services to a new launcher as it does.
final class Samples {
    /**
     * Serves both as the class name in the bytes and as the owner in the lambda handles, so each
     * handle points back into this class.
     */
    static final Type TYPE = Type.getObjectType("sample/Sample");
    static final IEnvironment ENV = new IEnvironment() {
    };

    /**
     * Bootstrap handle for LambdaMetafactory.metafactory with its standard descriptor, so each
     * call site looks like a lambda as javac emits it.
     */
    private static final Handle METAFACTORY = new Handle(H_INVOKESTATIC, "java/lang/invoke/LambdaMetafactory",
            "metafactory", "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;"
            + "Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)"
            + "Ljava/lang/invoke/CallSite;", false);

    static LaunchPluginHandler launch() {
        // Each call gives a new launcher and handler, so tests do not share registered plugins.
        LaunchPluginHandler handler = new Launcher().launchPlugins();
        for (ITransformationService service : ServiceLoader.load(ITransformationService.class)) {
            service.onLoad(ENV, Set.of());
        }
        return handler;
    }

    // Members: side null means no @Environment, "" one without a value; methods use the handles named after them.
    static byte[] sample(boolean mixin) {
        // COMPUTE_MAXS replaces the visitMaxs(0, 0) given in method with real sizes; no frames are
        // needed because the methods have no branches.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(V17, ACC_PUBLIC, TYPE.getInternalName(), null, "java/lang/Object", null);
        // Only this variant gets @Mixin, with false meaning class-file retention; ServerStripTest
        // expects the variant without it back unchanged.
        if (mixin) {
            cw.visitAnnotation("Lorg/spongepowered/asm/mixin/Mixin;", false).visitEnd();
        }
        // Worked chain: clientVisible uses lambda$client$0, which uses lambda$client$1, so on a
        // server ServerStripTest expects both lambdas to go with it, while plain, also used here,
        // stays.
        method(cw, "clientVisible", "CLIENT", true, "lambda$client$0", "plain");
        // Same client side but in an invisible annotation, which ServerStripTest also expects to
        // be removed.
        method(cw, "clientInvisible", "CLIENT", false);
        method(cw, "lambda$client$0", null, false, "lambda$client$1");
        method(cw, "lambda$client$1", null, false);
        method(cw, "server", "SERVER", true, "lambda$server$2");
        method(cw, "lambda$server$2", null, false);
        // An @Environment without a value, which ServerStripTest expects to be kept.
        method(cw, "noValue", "", true);
        method(cw, "plain", null, false);
        field(cw, "clientField", "CLIENT", false);
        field(cw, "plainField", null, false);
        cw.visitEnd();
        return cw.toByteArray();
    }

    static ClassNode read(byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        return node;
    }

    static List<String> members(ClassNode node) {
        return Stream.concat(node.methods.stream().map(m -> m.name), node.fields.stream().map(f -> f.name))
                .toList();
    }

    /**
     * Every method is public static void with no arguments; each name in uses adds one call site
     * creating a Runnable backed by that static method.
     */
    private static void method(ClassWriter cw, String name, String side, boolean visible, String... uses) {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC | ACC_STATIC, name, "()V", null, null);
        environment(mv::visitAnnotation, side, visible);
        mv.visitCode();
        for (String used : uses) {
            // The two ()V types are the erased and the instantiated signature of Runnable.run,
            // matching the ()V target method.
            mv.visitInvokeDynamicInsn("run", "()Ljava/lang/Runnable;", METAFACTORY, Type.getType("()V"),
                    new Handle(H_INVOKESTATIC, TYPE.getInternalName(), used, "()V", false), Type.getType("()V"));
            // Drops the Runnable so the stack is empty again before RETURN.
            mv.visitInsn(POP);
        }
        mv.visitInsn(RETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    private static void field(ClassWriter cw, String name, String side, boolean visible) {
        environment(cw.visitField(ACC_PUBLIC, name, "I", null, null)::visitAnnotation, side, visible);
    }

    /**
     * target is the visitAnnotation of a method or field visitor; visible chooses runtime-visible
     * against invisible annotations.
     */
    private static void environment(BiFunction<String, Boolean, AnnotationVisitor> target, String side, boolean visible) {
        if (side != null) {
            AnnotationVisitor av = target.apply("Lnet/fabricmc/api/Environment;", visible);
            // An empty side writes the annotation with no value element at all.
            if (!side.isEmpty()) {
                av.visitEnum("value", "Lnet/fabricmc/api/EnvType;", side);
            }
            av.visitEnd();
        }
    }
}
