// Stand-in for Forge's loader (not served by any registry here): only what the project calls.
package net.minecraftforge.fml.loading.moddiscovery;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import net.minecraftforge.forgespi.locating.IDependencyLocator;
import net.minecraftforge.forgespi.locating.IModLocator;

public abstract class AbstractJarFileDependencyLocator implements IDependencyLocator {
    /**
     * Only path[0] is read and any further paths are ignored, whereas Forge joins all the given
     * paths into one mod file.
     */
    protected IModLocator.ModFileOrException createMod(Path... path) {
        try {
            return new IModLocator.ModFileOrException(ModJar.read(path[0]), null);
        } catch (IOException e) {
            return new IModLocator.ModFileOrException(null, new UncheckedIOException(e));
        } catch (RuntimeException e) {
            return new IModLocator.ModFileOrException(null, e);
        }
    }
}
