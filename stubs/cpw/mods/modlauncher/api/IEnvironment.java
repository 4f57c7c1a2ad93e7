// Stand-in for the mod launcher: the launcher's environment, which the service is handed and does not read.
package cpw.mods.modlauncher.api;

public interface IEnvironment {
}
