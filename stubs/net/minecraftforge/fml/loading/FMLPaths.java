// Stand-in for Forge's loader (not served by any registry here): only what the project calls.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR, MODSDIR;

    Path path;

    /**
     * Returns the path exactly as Launcher.launch set it, which may be relative; Forge's FMLPaths
     * stores absolute, normalized paths.
     */
    public Path get() { return path; }
}
