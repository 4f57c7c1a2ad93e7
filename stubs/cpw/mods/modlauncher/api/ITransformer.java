// Stand-in for the mod launcher: a class transformer, of which the service gives none.
package cpw.mods.modlauncher.api;

public interface ITransformer<T> {
}
