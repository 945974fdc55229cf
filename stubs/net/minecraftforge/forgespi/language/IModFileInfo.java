// Stand-in for Forge's loader (not served by any registry here): only what the project calls.
package net.minecraftforge.forgespi.language;

import java.util.List;

public interface IModFileInfo {
    List<IModInfo> getMods();
}
