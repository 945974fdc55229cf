// Stand-in for Forge's loader (not served by any registry here): does the loader's part for the
// dependency locators in GAME_DIR/mods. Usage: Launcher GAME_DIR [client|server]
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.moddiscovery.ModJar;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IDependencyLocator;
import net.minecraftforge.forgespi.locating.IModFile;

public final class Launcher {
    private Launcher() {}

    public static void main(String[] args) {
        try {
            Dist dist = args.length > 1 && args[1].equals("server") ? Dist.DEDICATED_SERVER : Dist.CLIENT;
            for (IModFile file : launch(Path.of(args[0]), dist))
                System.out.println(file.getFilePath() + " " + file.getModFileInfo().getMods().stream().map(IModInfo::getModId).toList());
        } catch (Exception e) {
            // The loader's crash: the launch ends with the exception and a failure status.
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Stops once the dependency locators have run: their finds are returned and printed, but never
     * loaded as mods the way Forge's loader would load them.
     */
    public static List<IModFile> launch(Path game, Dist dist) throws IOException {
        FMLPaths.GAMEDIR.path = game;
        FMLPaths.MODSDIR.path = game.resolve("mods");
        FMLLoader.dist = dist;
        Files.createDirectories(FMLPaths.MODSDIR.path);
        List<IModFile> mods = new ArrayList<>();
        List<URL> urls = new ArrayList<>();
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(FMLPaths.MODSDIR.path, "*.jar")) {
            for (Path jar : jars) {
                mods.add(ModJar.read(jar));
                urls.add(jar.toUri().toURL());
            }
        }
        // Locator services are looked up through the mod jars, which are on no other class path.
        List<IModFile> found = new ArrayList<>();
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), Launcher.class.getClassLoader())) {
            for (IDependencyLocator locator : ServiceLoader.load(IDependencyLocator.class, loader)) {
                locator.initArguments(Map.of());
                found.addAll(locator.scanMods(mods));
            }
        }
        return found;
    }
}
