// Stand-in for Forge's loader (not served by any registry here): only what the project calls.
package net.minecraftforge.forgespi.locating;

import java.util.List;
import java.util.Map;

public interface IDependencyLocator {
    String name();

    void initArguments(Map<String, ?> arguments);

    List<IModFile> scanMods(Iterable<IModFile> loadedMods);
}
