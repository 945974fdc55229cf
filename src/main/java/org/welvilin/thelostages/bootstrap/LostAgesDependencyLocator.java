/*
 * Runs during Forge mod discovery and supplies a gameplay JAR that is bundled inside this JAR,
 * after checking that the mods already found satisfy a catalog of dependencies. scanMods holds an
 * exclusive lock file under the game directory's .thelostages folder while it extracts the
 * gameplay JAR into a cache keyed by content hash. It then collects every loaded mod's id and
 * version and passes them to problems. With no problems it returns only the gameplay mod.
 * Otherwise it writes a report, then either shows a repair window and exits or aborts the launch
 * with an exception.
 */
package org.welvilin.thelostages.bootstrap;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.moddiscovery.AbstractJarFileDependencyLocator;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IModFile;
import net.minecraftforge.forgespi.locating.IModLocator;

public final class LostAgesDependencyLocator extends AbstractJarFileDependencyLocator {
    @Override public String name() { return "The Lost Ages integrated dependency installer"; }
    @Override public void initArguments(Map<String, ?> arguments) {}

    public record Installed(String id, String version, Path file) {}
    public record Problem(Dependency dependency, List<Installed> installed) {
        /**
         * With no match this gives "Missing"; otherwise it lists every detected version, so two
         * copies give something like "[1.2, 1.3]".
         */
        public String detected() { return installed.isEmpty() ? "Missing" : installed.stream().map(Installed::version).toList().toString(); }
    }

    /**
     * Catalog entries whose pack() is true are never checked. Any other entry passes only when
     * exactly one installed mod has its id and accepts() that mod's version. A duplicate id is
     * reported even if both versions fit, and zero matches give a Problem with an empty list.
     */
    static List<Problem> problems(List<Dependency> catalog, List<Installed> installed) {
        ArrayList<Problem> problems = new ArrayList<>();
        for (Dependency dep : catalog) {
            if (dep.pack()) continue;
            List<Installed> matches = installed.stream().filter(mod -> dep.id().equals(mod.id())).toList();
            if (matches.size() == 1 && dep.accepts(matches.get(0).version())) continue;
            problems.add(new Problem(dep, matches));
        }
        return problems;
    }

    static Path extractGameplay(Path cache) throws IOException {
        Files.createDirectories(cache);
        // The temporary file sits inside the cache directory, so the later move stays on one
        // filesystem and can usually be atomic.
        Path temp = Files.createTempFile(cache, "gameplay-", ".part");
        try {
            try (InputStream in = LostAgesDependencyLocator.class.getResourceAsStream("/META-INF/thelostages/gameplay.jar")) {
                if (in == null) throw new IOException("Embedded gameplay JAR is missing");
                Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
            }
            // Cached copies are named by content hash, so an existing file is reused after verification.
            String hash = Installation.hash(temp);
            Path target = cache.resolve("thelostages-" + hash + ".jar");
            // An existing cache file with the same name is reused rather than replaced. A hash
            // mismatch aborts instead of overwriting.
            if (Files.exists(target)) {
                if (!Installation.hash(target).equals(hash)) throw new IOException("Cached gameplay JAR is corrupt: " + target);
            } else {
                try { Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE); }
                catch (AtomicMoveNotSupportedException e) { Files.move(temp, target); }
            }
            return target;
        } finally {
            // This removes the temporary copy when the target already existed or a step failed.
            // After a successful move the file is gone, so nothing is deleted.
            Files.deleteIfExists(temp);
        }
    }

    @Override public List<IModFile> scanMods(Iterable<IModFile> loadedMods) {
        Path game = FMLPaths.GAMEDIR.get();
        Path state = game.resolve(".thelostages");
        try {
            Files.createDirectories(state);
            // tryLock does not wait. It returns null when another process holds the lock, which is
            // turned into a failure below.
            try (var channel = FileChannel.open(state.resolve("dependency-manager.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock lock = channel.tryLock()) {
                if (lock == null) throw new IOException("Another Lost Ages launch is checking/installing dependencies. Close it first.");
                IModLocator.ModFileOrException result = createMod(extractGameplay(state.resolve("cache")));
                if (result.ex() != null) throw result.ex();
                IModFile gameplay = result.file();
                if (gameplay == null) throw new IOException("Forge could not read the embedded gameplay mod");

                ArrayList<Installed> installed = new ArrayList<>();
                ArrayList<IModFile> allFiles = new ArrayList<>();
                for (IModFile file : loadedMods) {
                    IModFileInfo fileInfo = file.getModFileInfo();
                    // Files without mod file info are left out of both the version list and the
                    // file list given to the window.
                    if (fileInfo == null) continue;
                    allFiles.add(file);
                    for (IModInfo mod : fileInfo.getMods()) {
                        // Each mod inside a multi-mod file is recorded with that file's path.
                        installed.add(new Installed(mod.getModId(), mod.getVersion().toString(), file.getFilePath()));
                    }
                }
                List<Dependency> catalog = Dependency.catalog();
                List<Problem> problems = problems(catalog, installed);
                if (!problems.isEmpty()) {
                    String instructions = problems.stream()
                        .map(p -> p.dependency().name() + " " + p.dependency().range() + " (detected: " + p.detected() + ") " + p.dependency().page())
                        .collect(Collectors.joining("\n"));
                    // The report is overwritten on each failing launch.
                    Files.writeString(state.resolve("missing-dependencies.txt"), instructions + "\nInstall into " + FMLPaths.MODSDIR.get() + " and restart.\n");
                    if (shouldOpenWindow(FMLLoader.getDist().isClient(), GraphicsEnvironment::isHeadless)) {
                        ManagerWindow.showAndWait(game, FMLPaths.MODSDIR.get(), problems, catalog, allFiles);
                        // After the window closes, the process ends with status 0, so the
                        // exception below is reached only on a dedicated server or a headless
                        // client.
                        System.exit(0);
                    }
                    throw new IllegalStateException("The Lost Ages requires a restart after dependency repair.\n" + instructions + "\nDetails: " + state.resolve("missing-dependencies.txt"));
                }
                return List.of(gameplay);
            }
        } catch (IOException e) {
            // I/O failures, including a held lock or a corrupt cache file, surface as
            // IllegalStateException.
            throw new IllegalStateException("The Lost Ages dependency bootstrap failed: " + e.getMessage(), e);
        }
    }

    /**
     * Because of short-circuiting, the headless check is evaluated only on a client.
     */
    static boolean shouldOpenWindow(boolean client, BooleanSupplier headless) {
        return client && !headless.getAsBoolean();
    }
}
