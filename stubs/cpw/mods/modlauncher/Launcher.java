// Stand-in for the mod launcher: holds the launch-plugin handler; the last one made is INSTANCE.
package cpw.mods.modlauncher;

public class Launcher {
    public static Launcher INSTANCE;

    // Private, as services reach it only through a trusted lookup by this name and type.
    private final LaunchPluginHandler launchPlugins = new LaunchPluginHandler();

    public Launcher() {
        INSTANCE = this;
    }

    public LaunchPluginHandler launchPlugins() {
        return launchPlugins;
    }
}
