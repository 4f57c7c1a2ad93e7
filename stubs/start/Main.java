// Example start, not part of the jar: does the mod launcher's part on class files, and no more.
// Usage: client|server OUT_DIR CLASS_FILE...
package start;

import cpw.mods.modlauncher.LaunchPluginHandler;
import cpw.mods.modlauncher.Launcher;
import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

public class Main {
    public static void main(String[] args) throws Exception {
        if (args.length < 3 || !Set.of("client", "server").contains(args[0])) {
            System.err.println("usage: client|server OUT_DIR CLASS_FILE...");
            System.exit(2);
        }
        FMLEnvironment.dist = args[0].equals("server") ? Dist.DEDICATED_SERVER : Dist.CLIENT;
        LaunchPluginHandler handler = new Launcher().launchPlugins();
        IEnvironment env = new IEnvironment() {
        };
        List<ITransformationService> services = ServiceLoader.load(ITransformationService.class).stream()
                .map(ServiceLoader.Provider::get).toList();
        for (ITransformationService service : services) {
            Set<String> others = new HashSet<>();
            services.forEach(other -> others.add(other.name()));
            others.remove(service.name());
            service.onLoad(env, others);
        }
        services.forEach(service -> service.initialize(env));
        System.out.println("launch plugins: " + handler.names());

        Path out = Files.createDirectories(Path.of(args[1]));
        for (int i = 2; i < args.length; i++) {
            Path file = Path.of(args[i]);
            byte[] bytes = Files.readAllBytes(file);
            byte[] result = handler.process(Type.getObjectType(new ClassReader(bytes).getClassName()), bytes);
            Files.write(out.resolve(file.getFileName()), result);
            ClassNode kept = new ClassNode();
            new ClassReader(result).accept(kept, 0);
            System.out.println(kept.name + (result != bytes ? ": rewritten" : ": unchanged")
                    + "; methods " + kept.methods.stream().map(m -> m.name).toList()
                    + "; fields " + kept.fields.stream().map(f -> f.name).toList());
        }
    }
}
