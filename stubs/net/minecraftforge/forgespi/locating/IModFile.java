// Stand-in for Forge's loader (not served by any registry here): only what the project calls.
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

import net.minecraftforge.forgespi.language.IModFileInfo;

public interface IModFile {
    /** Null for a jar without mods.toml. */
    IModFileInfo getModFileInfo();

    Path getFilePath();
}
