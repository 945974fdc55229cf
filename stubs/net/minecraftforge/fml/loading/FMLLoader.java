// Stand-in for Forge's loader (not served by any registry here): only what the project calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLLoader {
    /**
     * Starts as CLIENT in this stub until Launcher.launch sets it, whereas Forge leaves it unset
     * until its launch handler assigns the side.
     */
    static Dist dist = Dist.CLIENT;

    private FMLLoader() {}

    public static Dist getDist() { return dist; }
}
