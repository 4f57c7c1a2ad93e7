// Stand-in for the mod launcher: a service the launcher finds through ServiceLoader.
package cpw.mods.modlauncher.api;

import java.util.List;
import java.util.Set;

public interface ITransformationService {
    String name();

    void initialize(IEnvironment environment);

    void onLoad(IEnvironment env, Set<String> otherServices);

    List<? extends ITransformer<?>> transformers();
}
